package app.clinic.platform;

import io.quarkus.vertx.http.runtime.filters.Filters;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Observes;

/**
 * Cache-Control for the paths that must not be served stale: {@code no-store}
 * for the API, {@code /c/} links, device setup and the files Weasis fetches, {@code no-cache} for the
 * other pages. {@code /assets/} is left alone.
 */
@ApplicationScoped
public class CacheHeaders {

    /** Registered as a route filter with priority 10. */
    void register(@Observes Filters filters) {
        filters.register(rc -> {
            var path = rc.normalizedPath();
            if (path.startsWith("/api/") || path.startsWith("/c/")
                    || path.startsWith("/register-device") || path.startsWith("/phone-setup/")
                    || path.startsWith("/weasis/")) {
                // Runs just before headers go out, so it overrides Cache-Control set by the
                // handler.
                rc.addHeadersEndHandler(v ->
                        rc.response().headers().set("Cache-Control", "no-store"));
            } else if (!path.startsWith("/assets/")) {
                rc.addHeadersEndHandler(v ->
                        rc.response().headers().set("Cache-Control", "no-cache"));
            }
            // /assets/ keeps whatever caching headers it already has.
            rc.next();
        }, 10);
    }
}
