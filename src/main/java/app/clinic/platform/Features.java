package app.clinic.platform;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

/**
 * What was built into this image, read from {@code clinic-features.properties}
 * (a comma-separated {@code features} list). {@link #check} hides
 * {@code /api/master/*} and {@code /api/ai/*} when their feature is missing.
 */
@ApplicationScoped
public class Features {

    /** Feature name for coded master data. */
    public static final String MASTER_DATA = "master-data";

    /** Feature name for the AI endpoints. */
    public static final String AI = "ai";

    private final List<String> built;

    Features() {
        var file = new java.util.Properties();
        try (var in = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream("clinic-features.properties")) {
            // A missing file means no features, so master-data and AI endpoints answer 404.
            if (in != null) {
                file.load(in);
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        // Trimmed, blanks dropped and duplicates removed: " ai, ,ai" gives [ai].
        this.built = java.util.Arrays.stream(file.getProperty("features", "").split(","))
                .map(String::trim).filter(f -> !f.isEmpty()).distinct().toList();
    }

    public List<String> built() {
        return built;
    }

    public boolean has(String feature) {
        return built.contains(feature);
    }

    /**
     * Before routing: endpoints of a feature not built answer 404, like a path
     * that never existed.
     */
    @org.jboss.resteasy.reactive.server.ServerRequestFilter(preMatching = true)
    public jakarta.ws.rs.core.Response check(ContainerRequestContext request) {
        var path = request.getUriInfo().getPath();
        if (path.startsWith("/api/master/") && !has(MASTER_DATA)
                || path.startsWith("/api/ai/") && !has(AI)) {
            return jakarta.ws.rs.core.Response.status(jakarta.ws.rs.core.Response.Status.NOT_FOUND)
                    .type(MediaType.APPLICATION_JSON)
                    .entity(java.util.Map.of("error", "Not part of this edition")).build();
        }
        // null lets the request continue to normal routing.
        return null;
    }
}
