/*
 * Serves the registration page for browsers whose device is not yet known. GET picks a page state:
 * a redirect home for an active device or a trusted loopback caller, otherwise not-set-up, waiting
 * (with the stored pairing code) or ask. POST submits a new request and sets the device cookie,
 * and POST /recovery registers the device as staff at once when the typed recovery code matches
 * the stored hash. Every page goes through html, and the two static throttles are shared by every
 * instance, keyed by remote address.
 */
package app.clinic.auth;

import app.clinic.audit.AuditDao;
import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;
import app.clinic.platform.Throttle;
import app.clinic.setting.SettingDao;

import io.quarkus.qute.Location;
import io.quarkus.qute.Template;
import io.vertx.core.http.HttpServerRequest;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.CookieParam;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.Map;

import org.jdbi.v3.core.Jdbi;

/** {@code GET/POST /register-device} + the recovery-code page. Public: the device is not known yet.
 *  Requests and recovery tries are rate-limited per remote address. */
@Path("/register-device")
@PermitAll
public class RegisterDeviceResource {

    private static final int REQUEST_LIMIT = 10;
    /**
     * 10 * 60 * 1000 = 600,000 ms, the ten minutes quoted in both 429 messages.
     */
    private static final long WINDOW_MS = 10 * 60 * 1000L;
    private static final Throttle REQUESTS = new Throttle(REQUEST_LIMIT, WINDOW_MS);
    /**
     * Recovery gets five tries per window against ten for requests, since each try checks a
     * secret.
     */
    private static final Throttle RECOVERY = new Throttle(5, WINDOW_MS);

    private final DeviceService devices;
    private final Jdbi jdbi;
    private final Template page;

    RegisterDeviceResource(DeviceService devices, Jdbi jdbi, @Location("device.html") Template page) {
        this.devices = devices;
        this.jdbi = jdbi;
        this.page = page;
    }

    @GET
    public Response show(@CookieParam(DeviceService.COOKIE) String token, @Context HttpServerRequest req) {
        var device = devices.bySecret(token).orElse(null);
        // && binds tighter than ||, so a trusted loopback caller is redirected even with no device
        // cookie or an inactive device.
        if (device != null && device.active() || allowedAnyway(req)) {
            return Response.seeOther(URI.create("/")).build();
        }
        if (!devices.setupDone()) {
            return html(200, "not-set-up", null, null);
        }
        if (device != null) {
            // A pending request's pairing code is stored, so the waiting page can show it again.
            String code = jdbi.withHandle(h -> h.createQuery("SELECT pairing_code FROM device WHERE uuid = :u")
                    .bind("u", device.uuid()).mapTo(String.class).findOne().orElse(""));
            // Only a six-character code counts as a live request; when the query finds no row, the
            // "" fallback fails this check. It is shown split in two, e.g. "ABC123" becomes "ABC
            // 123".
            if (code.length() == 6) {
                return html(200, "waiting", device.name(), code.substring(0, 3) + " " + code.substring(3));
            }
            // No pairing code left: the earlier request lapsed.
            devices.reload();
            return html(200, "ask", null, "Your earlier request was not approved in time. Please ask again.");
        }
        return html(200, "ask", null, null);
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response request(@FormParam("name") String name, @Context HttpServerRequest req,
            @HeaderParam(HttpHeaders.USER_AGENT) String ua) {
        // The address is read before the setup check but is only used once setup is done.
        String ip = address(req);
        if (!devices.setupDone()) {
            return html(409, "not-set-up", null, null);
        }
        // The throttle runs after the setup check, so calls made before setup use up no quota.
        if (!REQUESTS.allow(ip)) {
            return html(429, "ask", null, "Too many requests from this device. Try again in 10 minutes.");
        }
        try {
            String token = devices.request(name, ip, ua);
            // 303 back to the page, which then shows the waiting state.
            return Response.seeOther(URI.create("/register-device")).cookie(DeviceService.cookie(token)).build();
        } catch (ApiException e) {
            // Validation failures from the device service are shown on the ask page with status
            // 400.
            return html(400, "ask", null, e.getMessage());
        }
    }

    @POST
    @Path("/recovery")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response recovery(@FormParam("name") String name, @FormParam("code") String code,
            @Context HttpServerRequest req, @HeaderParam(HttpHeaders.USER_AGENT) String ua) {
        String ip = address(req);
        if (!devices.setupDone()) {
            return html(409, "not-set-up", null, null);
        }
        if (!RECOVERY.allow(ip)) {
            return html(429, "ask", null, "Too many tries. Try again in 10 minutes.");
        }
        // Normalise to the printed shape before comparing: uppercase, separators stripped,
        // then regrouped in blocks of four joined by dashes.
        String flat = code == null ? "" : code.toUpperCase().replaceAll("[^A-Z0-9]", "");
        // The lookahead stops a dash after the final group. Example: "ab-cd 12 34-ef" flattens to
        // "ABCD1234EF", then becomes "ABCD-1234-EF".
        String typed = flat.replaceAll("(.{4})(?!$)", "$1-");
        String hash = jdbi.withExtension(SettingDao.class, d -> d.get("security.recovery-code-hash")).orElse(null);
        if (!Secrets.matches(typed, hash)) {
            // Only failed tries are audited, with the caller's address and no user.
            jdbi.useExtension(AuditDao.class, d -> d.log(Clock.now(), null, "device_recovery_failed", "device",
                    null, "{\"ip\":\"" + ip + "\"}"));
            return html(401, "ask", null, "Wrong recovery code.");
        }
        try {
            // A matching code registers the device as staff straight away, noting "recovery code"
            // as its source, and sends the browser home with the new cookie.
            String token = devices.registerStaff(name, ip, ua, null, "recovery code");
            return Response.seeOther(URI.create("/")).cookie(DeviceService.cookie(token)).build();
        } catch (ApiException e) {
            return html(400, "ask", null, e.getMessage());
        }
    }

    private boolean allowedAnyway(HttpServerRequest req) {
        // Loopback requests pass when localhost is trusted.
        return devices.trustLocalhost() && DeviceGate.loopback(address(req));
    }

    private static String address(HttpServerRequest req) {
        // With no remote address the result is "", so all such callers share one throttle key.
        return req.remoteAddress() == null ? "" : req.remoteAddress().host();
    }

    private Response html(int status, String state, String name, String detail) {
        // Settings are read for the clinic name only after setup; before that the default name is
        // used.
        String clinic = devices.setupDone()
                ? jdbi.withExtension(SettingDao.class, d -> d.get("clinic.name")).orElse("ClinicNest")
                : "ClinicNest";
        String body = page.data(Map.of("clinic", clinic, "state", state, "name", name == null ? "" : name,
                "detail", detail == null ? "" : detail)).render();
        // no-store keeps pairing codes and error pages out of caches, and the other two headers
        // block framing and referrer leaks.
        return Response.status(status).type(MediaType.TEXT_HTML_TYPE.withCharset("utf-8")).entity(body)
                .header(HttpHeaders.CACHE_CONTROL, "no-store")
                .header("Referrer-Policy", "no-referrer")
                .header("X-Frame-Options", "DENY")
                .build();
    }
}
