package app.clinic.auth;

import app.clinic.platform.ApiException;
import app.clinic.platform.QrCodes;
import app.clinic.setting.SettingDao;

import io.vertx.core.http.HttpServerRequest;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.CookieParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Context;

import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.eclipse.microprofile.config.ConfigProvider;
import org.jdbi.v3.core.Jdbi;

/** Device approvals for the staff. See {@link DeviceService} for the model. */
@Path("/api/devices")
@RolesAllowed("doctor")
public class DeviceResource {

	private final DeviceService devices;
	private final CurrentUser currentUser;
	private final Jdbi jdbi;

	DeviceResource(DeviceService devices, CurrentUser currentUser, Jdbi jdbi) {
		this.jdbi = jdbi;
		this.devices = devices;
		this.currentUser = currentUser;
	}

	/** The device list plus whether the clinic restricts to registered devices. */
	@GET
	public Devices list(@CookieParam(DeviceService.COOKIE) String secret) {
		return new Devices(devices.onlyRegistered(), devices.list(secret));
	}

	/** The addresses the clinic's computer can be reached at, each with a QR code for
	 *  phones to scan when registering a device. */
	@GET
	@Path("/address")
	public List<Address> addresses(@Context HttpServerRequest request) {
		// The port only builds the addresses guessed from the network adapters; 8080 is used when
		// quarkus.http.port is not set.
		int port = ConfigProvider.getConfig().getOptionalValue("quarkus.http.port", Integer.class).orElse(8080);
		// LinkedHashMap keeps insertion order; putIfAbsent keeps the first label for each URL.
		var urls = new LinkedHashMap<String, String>();
		// The configured card link comes first.
		var cardLink = jdbi.withExtension(SettingDao.class, d -> d.get("patient.card-link")).orElse(null);
		if (cardLink != null && !cardLink.isBlank()) {
			// Trailing slashes are trimmed and exactly one is added, so "host//" and "host/"
			// become one key, in the same form usedAddress returns.
			urls.put(cardLink.strip().replaceAll("/+$", "") + "/", "Card link address (Clinic settings → Clinic)");
		}
		// The address this request came in on is known to be reachable.
		String used = usedAddress(request);
		if (used != null) {
			urls.putIfAbsent(used, "The address you are using now");
		}
		// Only guess from the network when the used address is not already a host name.
		boolean named = used != null && !used.matches("https?://[0-9.]+(:\\d+)?/");
		try {
			// Inside a container the interfaces only show the container's own addresses,
			// so there the used address is the whole answer.
			List<NetworkInterface> adapters = named || Files.exists(java.nio.file.Path.of("/.dockerenv")) ? List.of()
					: Collections.list(NetworkInterface.getNetworkInterfaces());
			// Skip adapters that tunnel elsewhere (VPNs, point-to-point links) and the
			// container and hypervisor bridges: a phone on the clinic network cannot reach them.
			for (var ni : adapters) {
				String name = ni.getName();
				if (!ni.isUp() || ni.isLoopback() || ni.isVirtual() || ni.isPointToPoint()
						|| name.matches("(utun|tun|tap|ppp|ipsec|docker|br-|veth|vboxnet|vmnet|bridge|awdl|llw|anpi).*")) {
					continue;
				}
				for (var address : Collections.list(ni.getInetAddresses())) {
					// Only IPv4 site-local addresses are offered.
					if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
						urls.putIfAbsent("http://" + address.getHostAddress() + ":" + port + "/",
								ni.getDisplayName());
					}
				}
			}
		} catch (SocketException e) {
			// The interfaces cannot be read: offer what was found so far.
		}
		// Each URL gets its own QR code, in the order the map was filled.
		return urls.entrySet().stream()
				.map(e -> new Address(e.getKey(), e.getValue(), QrCodes.svg(e.getKey()))).toList();
	}

	/** The address a request arrived on, as the URL worth offering back (or null when the
	 *  headers said nothing usable or it was localhost, which no phone reaches). */
	private static String usedAddress(HttpServerRequest request) {
		// Behind a proxy the forwarded headers carry the address the visitor actually typed.
		String host = request.getHeader("X-Forwarded-Host") != null
				? request.getHeader("X-Forwarded-Host") : request.getHeader("Host");
		// The host may hold only letters, digits, dots and hyphens with an optional port of one to
		// five digits; anything else, such as a bracketed IPv6 address, gives null.
		if (host == null || !host.matches("[A-Za-z0-9.-]+(:\\d{1,5})?")
				|| host.matches("(localhost|127\\..*)(:\\d+)?")) return null;
		// https when the proxy reports it or when the connection itself is TLS.
		String scheme = "https".equalsIgnoreCase(request.getHeader("X-Forwarded-Proto"))
				|| request.isSSL() ? "https" : "http";
		return scheme + "://" + host.toLowerCase(Locale.ROOT) + "/";
	}

	/** An address with its label and a QR code for it as SVG. */
	public record Address(String url, String label, String qrSvg) {}

	/**
	 * The names of the requests waiting for approval - names only. Names can collide,
	 * which is why approval goes by UUID from {@link #list}.
	 */
	@GET
	@Path("/pending")
	@RolesAllowed({"doctor", "assistant"})
	public Pending pending() {
		// Assistants may call this too, which is why no uuid or other detail is returned.
		return new Pending(devices.pendingNames());
	}

	@POST
	@Path("/{uuid}/approve")
	public void approve(@PathParam("uuid") String uuid, Approval in) {
		// A missing body passes all nulls; the service then rejects the null kind as invalid.
		devices.approve(uuid, in == null ? null : in.kind(), in == null ? null : in.name(),
				in == null ? null : in.owner(), currentUser.id());
	}

	/**
	 * Revoke (or reject, while still pending). The caller's device cookie is passed along
	 * so that a device cannot revoke itself.
	 */
	@POST
	@Path("/{uuid}/revoke")
	public void revoke(@PathParam("uuid") String uuid, @CookieParam(DeviceService.COOKIE) String secret) {
		devices.revoke(uuid, secret, currentUser.id());
	}

	/** Turn the restriction on or off. Turning it on from a device that is not itself
	 *  registered would lock it out - except from the clinic computer, where the
	 *  localhost admission still stands. */
	@PUT
	@Path("/restriction")
	public void restrict(Restriction in,
			@CookieParam(DeviceService.COOKIE) String secret, @Context HttpServerRequest request) {
		// A missing body means turning the restriction off.
		boolean on = in != null && in.onlyRegistered();
		String address = request.remoteAddress() == null ? "" : request.remoteAddress().host();
		// A pending device resolves by its cookie but is not active, so it does not count as
		// registered here.
		boolean registered = devices.bySecret(secret).map(DeviceService.Device::active).orElse(false)
				|| (devices.trustLocalhost() && DeviceGate.loopback(address));
		// Switching off is never refused; only switching on is checked.
		if (on && !registered) {
			throw ApiException.badRequest("This device is not registered, so it would be locked out. Register it first (open /register-device on it) or switch this on at the clinic computer.");
		}
		devices.setOnlyRegistered(on, currentUser.id());
	}

	/** Approval choices: {@code kind} is staff, frontdesk or personal; {@code owner} is the
	 *  uuid of the account a personal device belongs to. */
	public record Approval(String kind, String name, String owner) {}

	/** The names of the waiting requests - see {@link #pending()}. */
	public record Pending(List<String> names) {}

	public record Restriction(boolean onlyRegistered) {}

	public record Devices(boolean onlyRegistered, List<DeviceService.DeviceView> devices) {}
}
