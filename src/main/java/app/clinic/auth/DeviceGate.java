package app.clinic.auth;

import io.vertx.core.http.Cookie;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Observes;

import java.net.InetAddress;

/**
 * Runs first on every request and decides whether this device may open the
 * app at all: a registered device always may, this computer (loopback) may
 * when it is trusted, and everyone else only when the app is not locked down.
 * The registration page and a few other paths stay reachable regardless.
 */
@ApplicationScoped
public class DeviceGate {

    public static final String DEVICE = "clinic.device";

    static final String REGISTER_PAGE = "/register-device";
    private final DeviceService devices;

    DeviceGate(DeviceService devices) {
        this.devices = devices;
    }

    /** Installed ahead of the other routes. */
    void install(@Observes Router router) {
        // A negative order runs this before the ordinary routes, so a blocked device reaches
        // neither pages nor API.
        router.route().order(-10_000).handler(this::check);
    }

    void check(RoutingContext ctx) {
        String address = address(ctx);

        // A registered device is welcome even on an open LAN.
        Cookie cookie = ctx.request().getCookie(DeviceService.COOKIE);
        DeviceService.Device device = cookie == null ? null
                : devices.bySecret(cookie.getValue()).orElse(null);
        // An inactive registered device falls through to the same rules as an unknown one.
        if (device != null && device.active()) {
            ctx.put(DEVICE, device);
            // Last-seen is recorded on every request from a registered device.
            devices.seen(device, address);
            ctx.next();
            return;
        }

        // Loopback counts only when localhost is trusted.
        boolean thisComputer = devices.trustLocalhost() && loopback(address);
        boolean open = devices.setupDone()
                ? !devices.onlyRegistered()      // after setup: open unless only registered devices may connect
                : !devices.trustLocalhost();     // before setup: open unless only this computer may set up

        String path = ctx.normalizedPath();
        // Registration, health, phone setup and viewer paths stay reachable, or an unregistered
        // device could never register itself.
        if (!thisComputer && !open
                && !path.equals(REGISTER_PAGE) && !path.startsWith(REGISTER_PAGE + "/")
                && !path.startsWith("/q/health") && !path.startsWith("/phone-setup/")
                // In-browser DICOM viewer files.
                && !path.startsWith("/weasis/")) {
            // API callers get a JSON 403 they can show. Page requests are redirected to
            // registration with a 303.
            if (path.startsWith("/api/")) {
                ctx.response().setStatusCode(403)
                        .putHeader("Content-Type", "application/json")
                        .end("{\"error\":\"This device is not registered. Open ClinicNest in the browser to register it.\"}");
            } else {
                ctx.response().setStatusCode(303).putHeader("Location", REGISTER_PAGE).end();
            }
            return;
        }
        ctx.next();
    }

    /** The peer address, or empty when unknown. */
    public static String address(RoutingContext ctx) {
        // An empty result is never treated as loopback.
        return ctx.request().remoteAddress() == null ? "" : ctx.request().remoteAddress().host();
    }

    public static boolean loopback(String address) {
        try {
            // The isEmpty check must come first, because InetAddress.getByName("") returns a
            // loopback address.
            return !address.isEmpty() && InetAddress.getByName(address).isLoopbackAddress();
        } catch (Exception e) {
            // Any lookup failure counts as not loopback.
            return false;
        }
    }
}
