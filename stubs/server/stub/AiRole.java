package stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

/**
 * STAND-IN, not part of the clinic server: an OpenAI-compatible chat service,
 * the role under {@code /ai/v1} of {@link StubServer}. The clinic reaches it as
 * the AI provider {@code other} with {@code url} = {@code http://127.0.0.1:9900/ai/v1}.
 *
 * <p>{@code GET /ai/v1/models} lists the models it runs. {@code POST
 * /ai/v1/chat/completions} answers from the request, as a language model would
 * but without one: in JSON mode ({@code response_format} {@code json_object}) it
 * reads the fields listed in the prompt (lines {@code - code | name | kind}) and,
 * for each field whose name occurs in the notes below the list, returns the value
 * that follows the name there, a number alone for a number field; the rest of the
 * notes goes under {@code unplaced}. Otherwise it answers with a short text built
 * from the first and the last line of the user's message. A picture in the
 * message is acknowledged, not read. A key is not required; an unknown model
 * gets 404, a body that is not JSON 400.</p>
 */
final class AiRole {

    static final String PREFIX = "/ai/v1";

    /** The models this service runs; the embedding model is not one to chat with. */
    static final List<String> MODELS = List.of("local-chat-small", "local-chat-large", "local-text-embedding");

    /** A field line of the clinic's fill prompt: {@code - code | name | kind}. */
    private static final Pattern FIELD = Pattern.compile("(?m)^- (\\S+) \\| (.+?) \\| (.+)$");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(?:[.,]\\d+)?");

    private AiRole() {
    }

    static void install(StubServer server) {
        server.route(PREFIX, ex -> handle(server, ex));
    }

    private static void handle(StubServer server, HttpExchange ex) throws IOException {
        String body = server.record("ai", ex);
        String path = ex.getRequestURI().getPath().substring(PREFIX.length());
        if ("GET".equals(ex.getRequestMethod()) && path.equals("/models")) {
            var out = new StringBuilder("{\"object\":\"list\",\"data\":[");
            for (String id : MODELS) {
                out.append(out.charAt(out.length() - 1) == '[' ? "" : ",")
                        .append("{\"id\":").append(StubServer.quote(id)).append(",\"object\":\"model\"}");
            }
            server.reply(ex, 200, "application/json", out.append("]}").toString());
            return;
        }
        if (!"POST".equals(ex.getRequestMethod()) || !path.equals("/chat/completions")) {
            server.reply(ex, 404, "application/json", error("No such address."));
            return;
        }
        Map<?, ?> request = Json.object(body);
        if (request == null) {
            server.reply(ex, 400, "application/json", error("The body is not a JSON object."));
            return;
        }
        Object model = request.get("model");
        if (!MODELS.contains(model) || String.valueOf(model).contains("embedding")) {
            server.reply(ex, 404, "application/json", error("The model " + model + " does not exist."));
            return;
        }
        // The user's text, and the pictures sent with it as data URLs.
        var text = new StringBuilder();
        var pictures = new ArrayList<String>();
        for (Object m : list(request.get("messages"))) {
            Map<?, ?> message = (Map<?, ?>) m;
            if (!"user".equals(message.get("role"))) {
                continue;
            }
            if (message.get("content") instanceof String s) {
                text.append(s);
            }
            for (Object part : list(message.get("content"))) {
                Map<?, ?> p = (Map<?, ?>) part;
                if ("text".equals(p.get("type"))) {
                    text.append(p.get("text"));
                } else if (p.get("image_url") instanceof Map<?, ?> image) {
                    String url = String.valueOf(image.get("url"));
                    pictures.add(url.substring(5, Math.max(5, url.indexOf(';')))
                            + ", " + url.length() + " characters");
                }
            }
        }
        String seen = pictures.isEmpty() ? "" : "A picture came with the message (" + String.join("; ", pictures)
                + "); this service does not read pictures.";
        boolean json = request.get("response_format") instanceof Map<?, ?> format
                && "json_object".equals(format.get("type"));
        String content = json ? fill(text.toString(), seen) : reply(text.toString(), seen);
        server.reply(ex, 200, "application/json", "{\"id\":\"chatcmpl-stub-" + System.nanoTime()
                + "\",\"object\":\"chat.completion\",\"model\":" + StubServer.quote(String.valueOf(model))
                + ",\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":"
                + StubServer.quote(content) + "},\"finish_reason\":\"stop\"}]}");
    }

    /**
     * The fill answer: for each listed field whose name occurs in the notes, the value
     * after the name (up to a comma, semicolon, full stop or line end); what is left of
     * the notes goes under {@code unplaced}.
     */
    static String fill(String prompt, String seen) {
        Matcher f = FIELD.matcher(prompt);
        var fields = new ArrayList<String[]>();
        int end = 0;
        while (f.find()) {
            fields.add(new String[] {f.group(1), f.group(2).strip(), f.group(3).strip()});
            end = f.end();
        }
        // The notes follow the field list; their heading line ("Notes:") is not part of them.
        String notes = prompt.substring(end).strip().replaceFirst("^[^\\n]*:\\n", "");
        // Longer names first, so that "BP systolic" is taken before a field named "BP".
        var byLength = new ArrayList<>(fields);
        byLength.sort(Comparator.comparingInt((String[] a) -> -a[1].length()));
        Map<String, String> values = new LinkedHashMap<>();
        for (String[] field : byLength) {
            // A name "Blood pressure – Systolic" is looked for whole, then by its last part.
            for (String name : new String[] {field[1], field[1].replaceFirst("^.* – ", "")}) {
                Matcher m = Pattern.compile("(?i)(?<![\\p{L}\\p{N}])" + Pattern.quote(name)
                        + "(?![\\p{L}\\p{N}])\\s*(?:[:=–-]|\\bis\\b|\\bof\\b)?\\s*([^,;\\n]*?)(?=[,;\\n]|\\.\\s|\\.?$)")
                        .matcher(notes);
                if (!m.find() || m.group(1).isBlank()) {
                    continue;
                }
                String value = m.group(1).strip();
                if (field[2].startsWith("number")) {
                    Matcher n = NUMBER.matcher(value);
                    value = n.find() ? n.group() : null;
                }
                if (value != null) {
                    values.put(field[0], value);
                    notes = notes.substring(0, m.start()) + notes.substring(m.end());
                }
                break;
            }
        }
        var out = new StringBuilder("{\"fields\":[");
        for (String[] field : fields) {
            if (values.containsKey(field[0])) {
                out.append(out.charAt(out.length() - 1) == '[' ? "" : ",").append("{\"code\":")
                        .append(StubServer.quote(field[0])).append(",\"value\":")
                        .append(StubServer.quote(values.get(field[0]))).append('}');
            }
        }
        // What is left, in the pieces the taken values leave behind.
        var unplaced = new ArrayList<String>();
        for (String piece : notes.split("[,;\\n]|(?<=\\.)\\s")) {
            String p = piece.replaceAll("^[\\s.]+|[\\s.]+$", "");
            // A heading whose value was taken ("The doctor adds:") is left out too.
            if (!p.isEmpty() && !p.endsWith(":")) {
                unplaced.add(p);
            }
        }
        if (!seen.isEmpty()) {
            unplaced.add(seen);
        }
        return out.append("],\"unplaced\":").append(StubServer.quote(String.join("; ", unplaced))).append('}')
                .toString();
    }

    /** A plain answer: what the message begins with and what it asks at its end. */
    static String reply(String prompt, String seen) {
        List<String> lines = prompt.lines().map(String::strip).filter(l -> !l.isEmpty()).toList();
        if (lines.isEmpty()) {
            return seen;
        }
        String first = lines.get(0);
        String last = lines.get(lines.size() - 1);
        return ("Answer to a message of " + lines.size() + (lines.size() == 1 ? " line" : " lines")
                + ". It begins: " + cut(first)
                + (lines.size() > 1 ? " It ends: " + cut(last) : "") + " " + seen).strip();
    }

    private static String cut(String line) {
        return line.length() > 200 ? line.substring(0, 200) + "…" : line;
    }

    private static List<?> list(Object value) {
        return value instanceof List<?> l ? l : List.of();
    }

    private static String error(String message) {
        return "{\"error\":{\"message\":" + StubServer.quote(message) + "}}";
    }
}
