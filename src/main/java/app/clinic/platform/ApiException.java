package app.clinic.platform;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A failure the caller should see: an HTTP status and a small JSON body, with the
 * response pre-built in the constructor.
 */
public class ApiException extends WebApplicationException {

    private final Map<String, String> fields;

    public ApiException(Response.Status status, String message) {
        this(status, message, Map.of());
    }

    /** A validation failure carrying the field → problem map. */
    private ApiException(Response.Status status, String message, Map<String, String> fields) {
        this(status, message, fields, null);
    }

    /** The full shape — {@code code} is a machine word (e.g. "stale"); {@code error} stays for humans. */
    private ApiException(Response.Status status, String message, Map<String, String> fields,
            String code) {
        // The response is fixed here, so the status and body go wherever the exception is thrown.
        super(message, Response.status(status)
                .type(MediaType.APPLICATION_JSON)
                .entity(body(message, fields, code))
                .build());
        this.fields = fields;
    }

    private static Map<String, Object> body(
            String message, Map<String, String> fields, String code) {
        // "error" is always present. "code" appears only when given, and "fields" only when not
        // empty.
        var m = new LinkedHashMap<String, Object>();
        m.put("error", message);
        if (code != null) {
            m.put("code", code);
        }
        if (!fields.isEmpty()) {
            m.put("fields", fields);
        }
        return m;
    }

    public static ApiException badRequest(String message) {
        return new ApiException(Response.Status.BAD_REQUEST, message);
    }

    /** One field problem: the message is both the whole error and the field's mark. */
    public static ApiException invalid(String field, String message) {
        return new ApiException(Response.Status.BAD_REQUEST, message, Map.of(field, message));
    }

    public static ApiException invalid(Map<String, String> fields) {
        var problems = new LinkedHashMap<>(fields);
        // The map must not be empty, or next() throws. Its first entry's message becomes the
        // top-level error, and the copy keeps the insertion order.
        return new ApiException(Response.Status.BAD_REQUEST, problems.values().iterator().next(), problems);
    }

    public static ApiException conflict(String message) {
        return new ApiException(Response.Status.CONFLICT, message);
    }

    /** A conflict that belongs to one field. */
    public static ApiException conflict(String field, String message) {
        return new ApiException(Response.Status.CONFLICT, message, Map.of(field, message));
    }

    /**
     * A record changed since the caller read it: a conflict marked with the
     * code "stale", distinct from a plain conflict.
     */
    public static ApiException stale(String message) {
        // Same 409 status as conflict, but the "code" of "stale" lets clients tell a changed
        // record from other conflicts.
        return new ApiException(Response.Status.CONFLICT, message, Map.of(), "stale");
    }

    public static ApiException notFound(String message) {
        return new ApiException(Response.Status.NOT_FOUND, message);
    }

    public static ApiException forbidden(String message) {
        return new ApiException(Response.Status.FORBIDDEN, message);
    }

    public static ApiException unauthorized(String message) {
        return new ApiException(Response.Status.UNAUTHORIZED, message);
    }

    /** The field problems this failure carries — empty for a whole-form or domain error. */
    public Map<String, String> fields() {
        return fields;
    }

    /**
     * Field-by-field validation: every problem is collected, one per field. The
     * first problem is the form's error line; the map holds each field's mark.
     */
    public static final class Checks {

        private final Map<String, String> errors = new LinkedHashMap<>();

        /** Record a problem unless the field already has one (first rule wins). */
        public Checks add(String field, String message) {
            // Earlier rules take precedence, so order checks from most to least basic.
            errors.putIfAbsent(field, message);
            return this;
        }

        /** Run a rule that owns its own wording; its complaint is the field's. */
        public Checks run(String field, Runnable rule) {
            try {
                rule.run();
            } catch (ApiException e) {
                // Only ApiException is turned into a field mark. Any other exception from the rule
                // propagates.
                errors.putIfAbsent(field, e.getMessage());
            }
            return this;
        }

        public boolean has(String field) {
            return errors.containsKey(field);
        }

        /** Throw the collected problems as one field-carrying rejection, unless there are none. */
        public void throwIfAny() {
            // Never calls invalid with an empty map.
            if (!errors.isEmpty()) {
                throw ApiException.invalid(errors);
            }
        }
    }
}
