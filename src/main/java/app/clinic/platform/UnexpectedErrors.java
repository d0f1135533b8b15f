/*
 * Maps a fixed set of runtime and library failures to a 500 response with a JSON body. Each
 * failure gets a short error number, which is logged with the request method, the path and a
 * description of the exception, so a user's report can be matched to one log entry.
 */
package app.clinic.platform;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Response;

import java.io.UncheckedIOException;
import java.time.DateTimeException;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.jboss.logging.Logger;
import org.jboss.resteasy.reactive.server.ServerExceptionMapper;
import org.jdbi.v3.core.JdbiException;

/**
 * Turns an unexpected failure outside {@link ApiException} into a JSON answer carrying a short
 * error number, which is also logged with the request and the failure.
 */
public class UnexpectedErrors {

    private static final Logger LOG = Logger.getLogger(UnexpectedErrors.class);

    /**
     * Only the listed types and their subclasses are mapped here.
     */
    @ServerExceptionMapper({JdbiException.class, UncheckedIOException.class,
            IllegalStateException.class, IllegalArgumentException.class, NullPointerException.class,
            ClassCastException.class, IndexOutOfBoundsException.class, ArithmeticException.class,
            UnsupportedOperationException.class, DateTimeException.class,
            NoSuchElementException.class, ConcurrentModificationException.class})
    public Response unexpected(Exception e, ContainerRequestContext request) {
        // The first eight characters of a random UUID's text form are its first hex group, for
        // example 3f2a9c01. That is short enough to read out, though not guaranteed unique.
        var id = UUID.randomUUID().toString().substring(0, 8);
        LOG.errorf("Request failed, error %s: %s /%s\n%s", id, request.getMethod(),
                request.getUriInfo().getPath().replaceFirst("^/", ""), SafeLog.describe(e));
        // The body carries only the generic message and the number; the exception text goes to the
        // log alone.
        return Response.serverError().type("application/json")
                .entity(Map.of("error", "Something went wrong (error " + id + "). "
                        + "Please try again; if it keeps happening, tell support and mention this error number."))
                .build();
    }
}
