package stub;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;

/**
 * STAND-IN role of {@link StubServer}, not part of the clinic server: an SMS/WhatsApp provider
 * and the clinic phone's SMS gateway, under {@code /gateway/}. It accepts both requests the clinic
 * makes ({@code app.clinic.messaging.MessageService}):
 * <ul>
 * <li>the local phone gateway's request: {@code POST} JSON {@code {"phone", "message"}} with the
 * key in the {@code X-Api-Key} header, for example to {@code /gateway/local};</li>
 * <li>the generic provider's request, built from the clinic's request templates, for example to
 * {@code /gateway/send}: any method, the phone as {@code phone} or {@code to} and the text as
 * {@code message} or {@code text}, in the query, a form body or a flat JSON body; the key in
 * {@code X-Api-Key}, {@code Authorization: Bearer ...} or a {@code key} field.</li>
 * </ul>
 * It records every request, answers 401 to a key other than {@link #KEY}, 400 when the phone or
 * the text is missing, and 200 with {@code {"id", "phone", "text"}} as it read them.
 */
final class GatewayRole {

    /** The one key the stand-in gateway accepts. */
    static final String KEY = "gateway-key";

    private final StubServer server;
    private final AtomicInteger sent = new AtomicInteger();

    private GatewayRole(StubServer server) {
        this.server = server;
    }

    /** Registers the role with the server. */
    static void install(StubServer server) {
        GatewayRole role = new GatewayRole(server);
        server.route("/gateway/", role::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = server.record("gateway", ex);
        Map<String, String> fields = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), fields);
        if (body.strip().startsWith("{")) {
            Map<?, ?> json = Json.object(body);
            if (json != null) json.forEach((k, v) -> { if (v instanceof String s) fields.put((String) k, s); });
        } else {
            form(body, fields);
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String key = ex.getRequestHeaders().getFirst("X-Api-Key");
        if (key == null && auth != null && auth.startsWith("Bearer ")) key = auth.substring(7);
        if (key == null) key = fields.get("key");
        if (!KEY.equals(key)) {
            server.reply(ex, 401, "application/json", "{\"error\":\"Wrong key\"}");
            return;
        }
        String phone = fields.getOrDefault("phone", fields.get("to"));
        String text = fields.getOrDefault("message", fields.get("text"));
        if (phone == null || phone.isBlank() || text == null || text.isBlank()) {
            server.reply(ex, 400, "application/json", "{\"error\":\"The phone and the text are needed\"}");
            return;
        }
        server.reply(ex, 200, "application/json", "{\"id\":" + sent.incrementAndGet() + ",\"phone\":"
                + StubServer.quote(phone) + ",\"text\":" + StubServer.quote(text) + "}");
    }

    /** Adds the fields of a URL-encoded query or form body. */
    private static void form(String encoded, Map<String, String> fields) {
        if (encoded == null || encoded.isBlank()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }
}
