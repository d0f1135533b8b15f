package stub;

import java.io.IOException;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * STAND-IN, not part of the clinic server: the maker's usage server, the role
 * under {@code /usage/} of {@link StubServer}. The clinic points
 * {@code clinic.usage-url} here and sends its daily ping ({@code POST /usage/ping})
 * and its registration ({@code POST /usage/register}), both as JSON.
 *
 * <p>Every request is recorded. A ping or registration is taken (200 with an
 * empty JSON object) when it is a JSON object naming its installation; a
 * registration must also carry the clinic's name and a contact. Anything else
 * gets 400 with an {@code error} the clinic shows to the doctor, and an unknown
 * path 404.</p>
 */
final class UsageRole {

    static final String PREFIX = "/usage/";

    private UsageRole() {
    }

    static void install(StubServer server) {
        server.route(PREFIX, ex -> handle(server, ex));
    }

    private static void handle(StubServer server, HttpExchange ex) throws IOException {
        String body = server.record("usage", ex);
        String what = ex.getRequestURI().getPath().substring(PREFIX.length());
        if (!"POST".equals(ex.getRequestMethod()) || !(what.equals("ping") || what.equals("register"))) {
            server.reply(ex, 404, "application/json", "{\"error\":\"No such address.\"}");
            return;
        }
        Map<?, ?> json = Json.object(body);
        String missing = json == null ? "a JSON object"
                : !has(json, "install") ? "install"
                : what.equals("register") && !has(json, "clinic") ? "clinic"
                : what.equals("register") && !has(json, "contact") ? "contact"
                : null;
        if (missing != null) {
            server.reply(ex, 400, "application/json",
                    "{\"error\":" + StubServer.quote(
                    (what.equals("ping") ? "The ping" : "The registration") + " lacks " + missing + ".") + "}");
            return;
        }
        server.reply(ex, 200, "application/json", "{}");
    }

    /** Whether the JSON object holds the field with a non-blank string value. */
    private static boolean has(Map<?, ?> json, String field) {
        return json.get(field) instanceof String s && !s.isBlank();
    }
}
