package app.clinic.auth;

import app.clinic.audit.AuditDao;
import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;
import app.clinic.setting.SettingDao;

import io.quarkus.runtime.StartupEvent;
import io.quarkus.scheduler.Scheduled;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Observes;
import jakarta.ws.rs.core.NewCookie;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.microprofile.config.ConfigProvider;
import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;

/**
 * Registered devices: a second lock besides the password. A device asks to be registered,
 * the staff approve it as a staff device, a front-desk tablet or someone's personal device,
 * and while the clinic restricts access to registered devices only active ones pass.
 *
 * <p>The device cookie's secret is stored only as a hash. The table the cookie is checked
 * against is cached in memory and refreshed with {@link #reload}.</p>
 */
@ApplicationScoped
public class DeviceService {

	/** Name of the device cookie. */
	public static final String COOKIE = "clinic_device";

	/** Device kinds. Public since the registration flow and the cookie logic need to tell
	 *  them apart. */
	public static final String STAFF = "staff";
	/** A front-desk tablet: approving it creates the device's own account. */
	public static final String FRONTDESK = "frontdesk";
	/** A person's own device: only that person may log in on it ({@link Device#allows}). */
	public static final String PERSONAL = "personal";
	/** How long a pending request is remembered before it is deleted. */
	static final Duration PENDING_FOR = Duration.ofMinutes(30);
	/** Ceiling on requests waiting for approval, so the list cannot be flooded. */
	static final int MAX_PENDING = 20;
	/** Ceiling on waiting requests from one source address. */
	static final int MAX_PENDING_PER_ADDRESS = 3;
	/**
	 * One shared SecureRandom draws the pairing codes.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private final Jdbi jdbi;
	private final boolean trustLocalhost;

	/** A registered device. {@code userId} is the device's own account for front-desk
	 *  tablets and the owner's account for {@link #PERSONAL} ones; {@code username} rides
	 *  along so the gate can check who is logging in here. */
	public record Device(long id, String uuid, String name, String status, String kind,
			Long userId, String username) {
		public boolean active() {
			return "active".equals(status);
		}

		public boolean frontDesk() {
			// A pending or revoked tablet is never treated as front desk, whatever its kind.
			return active() && FRONTDESK.equals(kind);
		}

		/** May the given account log in HERE? Other devices admit everyone; a person's own
		 *  device admits that person and nobody else. */
		public boolean allows(String loginUsername) {
			// Non-personal kinds admit any login. A personal device with no owner username in the
			// cache admits nobody; otherwise the login name is stripped and compared ignoring
			// case.
			return !PERSONAL.equals(kind) || username != null
					&& username.equalsIgnoreCase(loginUsername == null ? "" : loginUsername.strip());
		}
	}

	/** Everything the approval screen needs: what the device asked with, and who decided. */
	public record DeviceView(String uuid, String name, String status, String kind, String owner,
			String pairingCode, String requestedAt, String requestedIp, String userAgent,
			String approvedAt, String approvedBy, String lastSeenAt, String lastIp, boolean thisDevice) {}

	/** secret-hash → device, for every device that has not been revoked (pending too). */
	private final Map<String, Device> bySecretHash = new ConcurrentHashMap<>();
	/** device id → {time, address} of its latest request. Written on the hot path,
	 *  flushed once a minute. */
	private final Map<Long, String[]> seen = new ConcurrentHashMap<>();
	/**
	 * Starts as true so the restriction holds until the first reload reads the setting.
	 */
	private volatile boolean onlyRegistered = true;
	/** Whether any account exists yet. Refreshed with {@link #reload}. */
	private volatile boolean setupDone;

	DeviceService(Jdbi jdbi,
			@ConfigProperty(name = "clinic.edition", defaultValue = "portable") String edition,
			@ConfigProperty(name = "clinic.devices.trust-localhost") Optional<Boolean> trustLocalhost) {
		this.jdbi = jdbi;
		// Unless configured, a loopback browser is trusted in every edition but the server one.
		this.trustLocalhost = trustLocalhost.orElse(!"server".equals(edition));
	}

	void onStart(@Observes StartupEvent event) {
		reload();
	}

	/** Rebuilds the device cache and re-reads the restriction setting and whether setup is done. */
	public synchronized void reload() {
		jdbi.useHandle(h -> {
			// Built aside and merged rather than clearing the cache, so lock-free bySecret calls
			// during a reload keep finding every device that stays; retainAll drops hashes that
			// are gone or revoked.
			var fresh = new HashMap<String, Device>();
			// user_id is the account the device serves: its own for a front-desk tablet,
			// its owner's for a personal one.
			h.createQuery("SELECT d.id, d.uuid, d.name, d.status, d.kind, d.user_id, u.username, d.secret_hash\n"
							+ "FROM device d LEFT JOIN user_account u ON u.id = d.user_id WHERE d.status <> 'revoked'")
					.map((rs, cx) -> Map.entry(rs.getString(8), new Device(rs.getLong(1), rs.getString(2),
							rs.getString(3), rs.getString(4), rs.getString(5),
							rs.getObject(6) == null ? null : rs.getLong(6), rs.getString(7))))
					.forEach(e -> fresh.put(e.getKey(), e.getValue()));
			bySecretHash.keySet().retainAll(fresh.keySet());
			bySecretHash.putAll(fresh);

			var settings = h.attach(SettingDao.class).all();
			// Only the exact value "false" switches the restriction off; a missing setting or any
			// other value keeps it on.
			onlyRegistered = !"false".equals(settings.get("devices.only-registered"));
			setupDone = h.createQuery("SELECT count(*) FROM user_account").mapTo(Integer.class).one() > 0;
		});
	}

	public boolean onlyRegistered() {
		return onlyRegistered;
	}

	public boolean setupDone() {
		return setupDone;
	}

	public boolean trustLocalhost() {
		return trustLocalhost;
	}

	/** The registered device behind a cookie value, if any. Lock-free: this runs on every
	 *  logged-in request. Pending devices resolve too, so the caller can tell waiting
	 *  from refused. */
	public Optional<Device> bySecret(String cookie) {
		// A null or blank cookie never reaches the hash lookup.
		return cookie == null || cookie.isBlank() ? Optional.empty()
				: Optional.ofNullable(bySecretHash.get(Secrets.sha256(cookie)));
	}

	void seen(Device device, String address) {
		// Only the latest time and address per device are kept until the next flush.
		seen.put(device.id(), new String[]{Clock.now(), address});
	}

	/**
	 * The first flush runs one minute after start, then every minute.
	 */
	@Scheduled(every = "1m", delayed = "1m")
	void writeLastSeen() {
		if (seen.isEmpty()) return;
		// The snapshot is written to the database while new sightings keep landing in seen; only
		// the sightings in the snapshot are removed, so a newer one waits for the next flush.
		var batch = Map.copyOf(seen);
		batch.forEach(seen::remove);
		jdbi.useHandle(h -> batch.forEach((id, t) -> h.execute(
				"UPDATE device SET last_seen_at = ?, last_ip = ? WHERE id = ?", t[0], t[1], id)));
	}

	/** Ask for this device to be approved. Returns the random secret the device keeps;
	 *  only its hash is stored, together with a six-digit pairing code for the list. */
	public String request(String name, String requestedIp, String userAgent) {
		String clean = cleanName(name);
		String now = Clock.now();
		String secret = Secrets.newSessionToken();
		// Zero-padded to six digits, e.g. 4217 becomes "004217".
		String code = String.format("%06d", RANDOM.nextInt(1_000_000));
		jdbi.useTransaction(h -> {
			// Expired requests are deleted before counting, so they use up neither cap.
			h.execute("DELETE FROM device WHERE status = 'pending' AND requested_at < ?",
					Instant.now().minus(PENDING_FOR).toString());
			int pending = h.createQuery("SELECT count(*) FROM device WHERE status = 'pending'")
					.mapTo(Integer.class).one();
			int fromHere = h.createQuery("SELECT count(*) FROM device WHERE status = 'pending' AND requested_ip = :ip")
					.bind("ip", requestedIp).mapTo(Integer.class).one();
			// Caps: 20 waiting requests in all, 3 from one address. Throwing rolls the transaction
			// back, so nothing is inserted.
			if (pending >= MAX_PENDING || fromHere >= MAX_PENDING_PER_ADDRESS) {
				throw ApiException.badRequest("Too many devices are waiting for approval. Please ask at the reception.");
			}
			h.createUpdate("""
							INSERT INTO device (uuid, name, status, secret_hash, pairing_code, requested_at, requested_ip, user_agent)
							VALUES (:uuid, :name, 'pending', :hash, :code, :now, :ip, :ua)""")
					.bind("uuid", UUID.randomUUID().toString()).bind("name", clean)
					.bind("hash", Secrets.sha256(secret)).bind("code", code)
					.bind("now", now).bind("ip", requestedIp).bind("ua", shorten(userAgent)).execute();
		});
		// Reloaded so the new secret resolves at once and the device can see that it is waiting.
		reload();
		// The plain secret exists only here; afterwards only its hash is kept.
		return secret;
	}

	/** Registers a staff device directly, approved on the spot by the given user, and
	 *  records it in the audit log. Returns the device's secret. */
	public String registerStaff(String name, String ip, String userAgent, Long userId, String via) {
		String secret = Secrets.newSessionToken();
		String uuid = UUID.randomUUID().toString();
		String now = Clock.now();
		jdbi.useTransaction(h -> {
			h.createUpdate("""
							INSERT INTO device (uuid, name, status, kind, secret_hash, requested_at, requested_ip, user_agent,
							                    approved_at, approved_by)
							VALUES (:uuid, :name, 'active', 'staff', :hash, :now, :ip, :ua, :now, :by)""")
					.bind("uuid", uuid).bind("name", cleanName(name)).bind("hash", Secrets.sha256(secret))
					.bind("now", now).bind("ip", ip).bind("ua", shorten(userAgent)).bind("by", userId).execute();
			h.attach(AuditDao.class).log(now, userId, "device_registered", "device", uuid,
					"{\"reason\":\"" + via + "\"}");
		});
		reload();
		return secret;
	}

	/**
	 * All devices, pending first, then active, then revoked. Expired pending requests are
	 * deleted first; the caller's own device is marked.
	 */
	public List<DeviceView> list(String currentCookie) {
		// Stored hashes are SHA-256 digests, so without a cookie no row is marked as this device.
		String mine = currentCookie == null ? "" : Secrets.sha256(currentCookie);
		if (jdbi.withHandle(h -> h.execute("DELETE FROM device WHERE status = 'pending' AND requested_at < ?",
				Instant.now().minus(PENDING_FOR).toString())) > 0) {
			reload(); // the expired one held a cookie; it must stop resolving
		}
		return jdbi.withHandle(h -> h.createQuery("""
						SELECT d.*, u.display_name AS approver, o.display_name AS owner FROM device d
						LEFT JOIN user_account u ON u.id = d.approved_by
						LEFT JOIN user_account o ON o.id = d.user_id AND d.kind = 'personal'
						ORDER BY CASE d.status WHEN 'pending' THEN 0 WHEN 'active' THEN 1 ELSE 2 END, d.requested_at DESC""")
				.map((rs, cx) -> new DeviceView(rs.getString("uuid"), rs.getString("name"), rs.getString("status"),
						rs.getString("kind"), rs.getString("owner"),
						rs.getString("pairing_code"), rs.getString("requested_at"), rs.getString("requested_ip"),
						rs.getString("user_agent"), rs.getString("approved_at"), rs.getString("approver"),
						rs.getString("last_seen_at"), rs.getString("last_ip"),
						mine.equals(rs.getString("secret_hash")))).list());
	}

	/** The names of the pending requests that have not expired, newest first - nothing else. */
	public List<String> pendingNames() {
		// Reads only: expired rows are filtered out by time here, not deleted.
		return jdbi.withHandle(h -> h.createQuery(
						"SELECT name FROM device WHERE status = 'pending' AND requested_at >= :since ORDER BY requested_at DESC")
				.bind("since", Instant.now().minus(PENDING_FOR).toString()).mapTo(String.class).list());
	}

	/**
	 * Approve a pending request by UUID, with the kind and name the approver chose.
	 * A front-desk tablet gets an account of its own; a personal device is bound to the
	 * active person account given as owner; a staff device carries no account.
	 */
	public void approve(String uuid, String kind, String label, String owner, long byUser) {
		// Checked before the transaction, so a missing or unknown kind touches nothing.
		if (!STAFF.equals(kind) && !FRONTDESK.equals(kind) && !PERSONAL.equals(kind)) {
			throw ApiException.invalid("kind", "Choose staff device, personal device or front-desk tablet.");
		}
		String name = cleanName(label);
		String now = Clock.now();
		jdbi.useTransaction(h -> {
			// Only a pending row qualifies: a second approval, or one after the row was deleted,
			// gets the not-found error.
			Long id = h.createQuery("SELECT id FROM device WHERE uuid = :uuid AND status = 'pending'")
					.bind("uuid", uuid).mapTo(Long.class).findOne()
					.orElseThrow(() -> ApiException.notFound("This request has expired or was already handled."));
			// Front desk gets a new account created in this same transaction, so a failed approval
			// leaves none behind. Personal needs an active person account as owner. Staff stores
			// no account.
			Long userId = FRONTDESK.equals(kind) ? Long.valueOf(createDeviceUser(h, name, now, byUser))
					: PERSONAL.equals(kind)
							? h.createQuery("SELECT id FROM user_account WHERE uuid = :uuid AND active = 1 AND account_type = 'person'")
									.bind("uuid", owner == null ? "" : owner).mapTo(Long.class).findOne()
									.orElseThrow(() -> ApiException.invalid("owner", "Choose whose device it is."))
							: null;
			// Approved rows no longer carry a pairing code.
			h.createUpdate("""
									UPDATE device SET status = 'active', kind = :kind, name = :name, user_id = :user, pairing_code = NULL,
									                  approved_at = :now, approved_by = :by WHERE id = :id""")
					.bind("kind", kind).bind("name", name).bind("user", userId)
					.bind("now", now).bind("by", byUser).bind("id", id).execute();
			h.attach(AuditDao.class).log(now, byUser, "device_approved", "device", uuid, "{\"kind\":\"" + kind + "\"}");
		});
		// Reloaded so the device's cookie resolves as active, with its new kind and account.
		reload();
	}

	/** The account a front-desk tablet works under: an assistant of type 'device' with a
	 *  random password nobody knows, named after the device and with a username built from
	 *  its uuid. */
	private static long createDeviceUser(Handle h, String deviceName, String now, long by) {
		String uuid = UUID.randomUUID().toString();
		// The username is "device-" plus the first eight characters of the uuid, e.g.
		// "device-3f2a9c1e". The hashed token is never kept, so no known password matches this
		// account.
		return h.createUpdate("""
								INSERT INTO user_account (uuid, username, display_name, role, password_hash, active, account_type,
								                          created_at, created_by)
								VALUES (:uuid, :username, :name, 'assistant', :hash, 1, 'device', :now, :by)""")
				.bind("uuid", uuid).bind("username", "device-" + uuid.substring(0, 8))
				.bind("name", deviceName).bind("hash", Secrets.hash(Secrets.newSessionToken()))
				.bind("now", now).bind("by", by)
				.executeAndReturnGeneratedKeys("id").mapTo(Long.class).one();
	}

	/**
	 * Revoke an approved device, or reject a pending one. Refuses the device the request
	 * came from. A front-desk tablet's account is deactivated with it.
	 */
	public void revoke(String uuid, String currentCookie, long byUser) {
		String now = Clock.now();
		jdbi.useTransaction(h -> {
			// user_id is selected only for front-desk tablets, so revoking a personal device never
			// deactivates its owner's account.
			var row = h.createQuery("SELECT id, status, CASE WHEN kind = 'frontdesk' THEN user_id END, secret_hash FROM device WHERE uuid = :uuid")
					.bind("uuid", uuid)
					.map((rs, cx) -> new Object[]{rs.getLong(1), rs.getString(2), rs.getObject(3), rs.getString(4)}).findOne()
					.orElseThrow(() -> ApiException.notFound("Device not found."));
			// Compared by hash, since only the hash is stored.
			if (currentCookie != null && Secrets.sha256(currentCookie).equals(row[3])) {
				throw ApiException.badRequest("This is the device you are using. Remove it from another device or the clinic PC.");
			}
			// A rejected request is deleted outright; only the rejection is audited.
			if ("pending".equals(row[1])) {
				// A rejected request leaves no device row behind, so its secret stops resolving
				// after the reload.
				h.execute("DELETE FROM device WHERE id = ?", row[0]);
				h.attach(AuditDao.class).log(now, byUser, "device_rejected", "device", uuid, null);
				return;
			}
			h.execute("UPDATE device SET status = 'revoked', revoked_at = ?, revoked_by = ? WHERE id = ?", now, byUser, row[0]);
			if (row[2] != null) {
				// The tablet's own account is deactivated in the same transaction as the device.
				h.execute("UPDATE user_account SET active = 0, updated_at = ?, updated_by = ? WHERE id = ?", now, byUser, ((Number) row[2]).longValue());
			}
			h.attach(AuditDao.class).log(now, byUser, "device_revoked", "device", uuid, null);
		});
		// Reloaded so the revoked or deleted device's cookie no longer resolves.
		reload();
	}

	/** Turns the registered-devices restriction on or off; a missing setting counts as on. */
	public void setOnlyRegistered(boolean on, long byUser) {
		String now = Clock.now();
		jdbi.useTransaction(h -> {
			// Stored as "true" or "false", the form reload reads back.
			h.attach(SettingDao.class).put("devices.only-registered", Boolean.toString(on), now, byUser);
			h.attach(AuditDao.class).log(now, byUser, on ? "devices_restricted" : "devices_unrestricted",
					"setting", "devices.only-registered", null);
		});
		reload();
	}

	/** The device cookie: HTTP-only, SameSite=Lax, kept for ten years; an empty secret
	 *  deletes it. Secure only when clinic.secure-cookie is set. */
	public static NewCookie cookie(String secret) {
		boolean secure = ConfigProvider.getConfig()
				.getOptionalValue("clinic.secure-cookie", Boolean.class).orElse(false);
		return new NewCookie.Builder(COOKIE).value(secret).path("/").secure(secure)
				.httpOnly(true).sameSite(NewCookie.SameSite.LAX)
				.maxAge(secret.isEmpty() ? 0 : 10 * 365 * 24 * 3600).build();
	}

	static String cleanName(String name) {
		// Whitespace runs collapse to one space, e.g. "  Front   desk\n" becomes "Front desk".
		String n = name == null ? "" : name.strip().replaceAll("\\s+", " ");
		if (n.isEmpty()) {
			throw ApiException.invalid("name", "Give the device a name, e.g. Reception laptop.");
		}
		// Names are cut to 60 characters after cleaning.
		return n.length() > 60 ? n.substring(0, 60) : n;
	}

	private static String shorten(String s) {
		// User agents are cut to 300 characters; null stays null.
		return s == null ? null : (s.length() > 300 ? s.substring(0, 300) : s);
	}
}
