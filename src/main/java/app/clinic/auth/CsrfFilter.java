package app.clinic.auth;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Response;

import java.util.Map;
import java.util.Set;

import org.jboss.resteasy.reactive.server.ServerRequestFilter;

/**
 * Every mutating API call from our own page carries a custom header. A
 * cross-site form cannot set one, and a cross-origin fetch cannot attach one
 * without a CORS preflight. Requests to the API that change state and lack
 * the header are refused.
 */
public class CsrfFilter {

    public static final String HEADER = "X-Clinic";
    private static final Set<String> SAFE_METHODS = Set.of("GET", "HEAD", "OPTIONS");

    /**
     * Pre-matching, so it also covers /api paths that match no resource.
     */
    @ServerRequestFilter(preMatching = true)
    public Response check(ContainerRequestContext request) {
        if (SAFE_METHODS.contains(request.getMethod())
                || !request.getUriInfo().getPath().startsWith("/api/")) {
            // Returning null lets the request continue.
            return null;
        }
        // Only presence is checked; any value, even an empty one, passes.
        if (request.getHeaderString(HEADER) == null) {
            return Response.status(Response.Status.FORBIDDEN).type("application/json")
                    .entity(Map.of("error", "Missing " + HEADER + " header")).build();
        }
        return null;
    }
}
