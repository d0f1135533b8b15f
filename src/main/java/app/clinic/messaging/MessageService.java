/*
 * Reads and saves a messaging channel's settings and sends one reminder through the channel's
 * provider. Settings are key–value rows read through SettingDao, each name passed through ch.key
 * before lookup, and load and send read the whole table once per call. save checks every field,
 * then writes all rows and an audit entry in one transaction, and returns load's view, which never
 * carries a key. send fills in the text and normalises the phone. It then builds either the fixed
 * local-gateway request or the doctor's templated generic request, and call turns any answer or
 * failure into a Result.
 */
package app.clinic.messaging;

import app.clinic.audit.AuditDao;
import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;
import app.clinic.setting.ClinicProfile;
import app.clinic.setting.SettingDao;
import app.clinic.setting.Settings;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import org.jdbi.v3.core.Jdbi;

/**
 * A channel's settings and the sending of one message by the channel's provider.
 *
 * <p>Two providers are known. {@code generic} is any SMS or WhatsApp service with an HTTP API: the
 * request is built from the method, address, header and body templates the doctor enters, with
 * {@code {phone}}, {@code {message}}, {@code {apiKey}}, {@code {senderId}}, {@code {entityId}} and
 * {@code {templateId}} filled in. {@code local} (SMS only) is the clinic's own phone acting as an
 * SMS gateway on the clinic network: a JSON {@code {"phone", "message"}} POST to its address with
 * its key in the {@code X-Api-Key} header.
 *
 * <p>Keys are write-only: settings show {@code hasKey}, and a blank key on saving keeps the stored
 * one.
 */
@ApplicationScoped
public class MessageService {

    /**
     * Provider values as stored in the provider setting and compared in save and send.
     */
    static final String GENERIC = "generic";
    static final String LOCAL = "local";

    /** The reminder when the doctor has written none; {name} and {date} are filled in on sending. */
    static final String DEFAULT_TEXT = "Dear {name}, your follow-up visit is due on {date}. Please call the clinic to confirm.";
    static final String DEFAULT_AUTO_TIME = "09:00";

    private static final String PLAIN_URL = "https?://\\S+";

    /** One shared client with a 15 s connect timeout, as for the AI services. */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();

    private final Jdbi jdbi;
    private final ClinicProfile profile;

    MessageService(Jdbi jdbi, ClinicProfile profile) {
        this.jdbi = jdbi;
        this.profile = profile;
    }

    /**
     * A channel's settings, both as shown and as saved. Shown, {@code apiKey} and {@code localKey}
     * are always null and {@code hasKey}/{@code hasLocalKey} tell whether one is stored; saved, a
     * blank key keeps the stored one. The local gateway fields apply to SMS only.
     */
    public record Config(
            boolean enabled,
            String provider,
            String apiKey,
            boolean hasKey,
            String senderId,
            String entityId,
            String templateId,
            String text,
            String method,
            String url,
            String headers,
            String body,
            boolean autoEnabled,
            String autoTime,
            String localUrl,
            String localKey,
            boolean hasLocalKey) {}

    /** How a send went: ok for a 2xx answer; status 0 when nothing answered; the provider's answer. */
    public record Result(boolean ok, int status, String response) {}

    /**
     * Blank and missing rows both read as null through blankToNull, so a key cleared to an empty
     * string counts as absent in hasKey. The key values themselves are never placed in the record.
     */
    public Config load(Channel ch) {
        Map<String, String> s = jdbi.withExtension(SettingDao.class, SettingDao::all);
        UnaryOperator<String> get = k -> blankToNull(s.get(ch.key(k)));
        return new Config(
                "true".equals(get.apply(Settings.SMS_ENABLED)),
                get.apply(Settings.SMS_PROVIDER),
                null,
                get.apply(Settings.SMS_API_KEY) != null,
                get.apply(Settings.SMS_SENDER_ID),
                get.apply(Settings.SMS_ENTITY_ID),
                get.apply(Settings.SMS_TEMPLATE_ID),
                orDefault(get.apply(Settings.SMS_TEXT), DEFAULT_TEXT),
                orDefault(get.apply(Settings.SMS_METHOD), "POST"),
                get.apply(Settings.SMS_URL),
                get.apply(Settings.SMS_HEADERS),
                get.apply(Settings.SMS_BODY),
                "true".equals(get.apply(Settings.SMS_AUTO)),
                orDefault(get.apply(Settings.SMS_AUTO_TIME), DEFAULT_AUTO_TIME),
                get.apply(Settings.SMS_LOCAL_URL),
                null,
                get.apply(Settings.SMS_LOCAL_KEY) != null);
    }

    public boolean enabled(Channel ch) {
        // Only the exact stored text true switches the channel on; a missing row gives false.
        return "true".equals(jdbi.withExtension(SettingDao.class, d -> d.get(ch.key(Settings.SMS_ENABLED))).orElse(null));
    }

    /** Checks and saves a channel's settings; every field problem is reported together. */
    public Config save(Channel ch, Config in, long userId) {
        if (in == null) throw ApiException.invalid("provider", "Choose how messages are sent.");
        // The current settings are needed only for the phone's address, which is kept when the
        // form leaves it blank.
        Config before = load(ch);
        String provider = blankToNull(in.provider());
        // Upper-cased before the check, so post is accepted and stored as POST; blank becomes
        // POST.
        String method = orDefault(blankToNull(in.method()), "POST").toUpperCase();
        String autoTime = orDefault(blankToNull(in.autoTime()), DEFAULT_AUTO_TIME);
        // The phone's address is kept when none is sent, like the keys; removeProvider clears it.
        String localUrl = orDefault(blankToNull(in.localUrl()), before.localUrl());
        Map<String, String> bad = new LinkedHashMap<>();
        // && binds tighter than ||. The check refuses a named provider that is neither generic nor
        // local on the SMS channel, and it refuses a switched-on channel with no provider.
        // Example: local on another channel fails, and so does enabled with a blank provider; no
        // provider while switched off passes.
        if (provider != null && !(GENERIC.equals(provider) || LOCAL.equals(provider) && ch == Channel.SMS)
                || provider == null && in.enabled()) {
            bad.put("provider", "Choose how messages are sent.");
        }
        if (!List.of("GET", "POST", "PUT").contains(method)) bad.put("method", "Choose GET, POST or PUT.");
        // The service address is required only when the channel is on and uses generic, so a
        // switched-off channel may keep a half-filled address.
        if (in.enabled() && GENERIC.equals(provider) && (blankToNull(in.url()) == null || !in.url().strip().matches(PLAIN_URL))) {
            bad.put("url", "Enter the address of the service, starting with http:// or https://.");
        }
        // A kept or sent phone address must look like a URL even when the channel is off, and
        // local with the channel on needs one.
        if (localUrl != null && !localUrl.matches(PLAIN_URL)
                || in.enabled() && LOCAL.equals(provider) && localUrl == null) {
            bad.put("localUrl", "Connect the clinic's phone first.");
        }
        try {
            // LocalTime.parse wants two-digit hours, so 09:00 and 09:00:30 pass and 9:00 fails.
            LocalTime.parse(autoTime);
        } catch (DateTimeParseException e) {
            bad.put("autoTime", "Enter the time as hh:mm, for example 09:00.");
        }
        // Reached only after every check, so one invalid answer lists all the bad fields and
        // nothing is written.
        if (!bad.isEmpty()) throw ApiException.invalid(bad);

        // One timestamp serves every row and the audit entry of this save.
        String now = Clock.now();
        // All settings and the audit entry commit together; a blank key leaves its row untouched.
        jdbi.useTransaction(h -> {
            SettingDao dao = h.attach(SettingDao.class);
            Map<String, String> values = new LinkedHashMap<>();
            values.put(Settings.SMS_ENABLED, String.valueOf(in.enabled()));
            values.put(Settings.SMS_PROVIDER, provider);
            values.put(Settings.SMS_SENDER_ID, in.senderId());
            values.put(Settings.SMS_ENTITY_ID, in.entityId());
            values.put(Settings.SMS_TEMPLATE_ID, in.templateId());
            values.put(Settings.SMS_TEXT, in.text());
            values.put(Settings.SMS_METHOD, method);
            values.put(Settings.SMS_URL, in.url());
            values.put(Settings.SMS_HEADERS, in.headers());
            values.put(Settings.SMS_BODY, in.body());
            values.put(Settings.SMS_AUTO, String.valueOf(in.autoEnabled()));
            values.put(Settings.SMS_AUTO_TIME, autoTime);
            values.put(Settings.SMS_LOCAL_URL, localUrl);
            // Keys enter the map only when sent non-blank, so a blank key leaves the stored row as
            // it was.
            if (blankToNull(in.apiKey()) != null) values.put(Settings.SMS_API_KEY, in.apiKey());
            if (blankToNull(in.localKey()) != null) values.put(Settings.SMS_LOCAL_KEY, in.localKey());
            // Nulls are stored as empty strings and every value is stripped; load's blankToNull
            // reads both back as absent.
            values.forEach((k, v) -> dao.put(ch.key(k), v == null ? "" : v.strip(), now, userId));
            // Like the AI switch, every save is audited as switching the channel on or off.
            h.attach(AuditDao.class).log(now, userId, ch.code() + (in.enabled() ? "_on" : "_off"), "setting",
                    ch.code(), null);
        });
        // Re-read after the commit, so the answer shows hasKey flags and defaults with the key
        // fields null.
        return load(ch);
    }

    /** Forgets the channel's provider, its address, templates and keys, and switches the channel off. */
    public Config removeProvider(Channel ch, long userId) {
        String now = Clock.now();
        jdbi.useTransaction(h -> {
            SettingDao dao = h.attach(SettingDao.class);
            dao.put(ch.key(Settings.SMS_ENABLED), "false", now, userId);
            // The reminder text, the automatic switch and its time are not in this list, so they
            // survive removal.
            for (String k : List.of(Settings.SMS_PROVIDER, Settings.SMS_API_KEY, Settings.SMS_SENDER_ID,
                    Settings.SMS_ENTITY_ID, Settings.SMS_TEMPLATE_ID, Settings.SMS_METHOD, Settings.SMS_URL,
                    Settings.SMS_HEADERS, Settings.SMS_BODY, Settings.SMS_LOCAL_URL, Settings.SMS_LOCAL_KEY)) {
                dao.put(ch.key(k), "", now, userId);
            }
            h.attach(AuditDao.class).log(now, userId, ch.code() + "_provider_removed", "setting", ch.code(), null);
        });
        return load(ch);
    }

    /** Makes the phone at this address the SMS provider; called when the phone finishes its setup. */
    void connectPhone(String url, String key, long userId) {
        String now = Clock.now();
        jdbi.useTransaction(h -> {
            SettingDao dao = h.attach(SettingDao.class);
            dao.put(Settings.SMS_LOCAL_URL, url, now, userId);
            dao.put(Settings.SMS_LOCAL_KEY, key, now, userId);
            dao.put(Settings.SMS_PROVIDER, LOCAL, now, userId);
            h.attach(AuditDao.class).log(now, userId, "sms_phone_connected", "setting", "sms", null);
        });
    }

    /**
     * Sends the channel's reminder text, with {@code {name}} and {@code {date}} filled from
     * {@code values}, to this phone. A provider's failure is returned, never thrown.
     */
    public Result send(Channel ch, String phone, Map<String, String> values) {
        Map<String, String> s = jdbi.withExtension(SettingDao.class, SettingDao::all);
        // Missing and blank rows read as empty strings, not null, because Map.of below throws on
        // null values.
        UnaryOperator<String> get = k -> orDefault(blankToNull(s.get(ch.key(k))), "");
        String message = orDefault(blankToNull(get.apply(Settings.SMS_TEXT)), DEFAULT_TEXT);
        // Reminder values such as name and date go in as they are; only the provider fill-ins
        // below are encoded.
        message = fillIn(message, values, UnaryOperator.identity());
        // Both providers receive the number in its international form.
        String to = internationalPhone(phone);
        String provider = get.apply(Settings.SMS_PROVIDER);
        try {
            // The local gateway is used only on the SMS channel. On another channel a stored local
            // provider falls through to the no-provider answer below.
            if (LOCAL.equals(provider) && ch == Channel.SMS) {
                // URI.create and HttpRequest.newBuilder throw IllegalArgumentException for an
                // unreadable or non-http address, which the catch at the end turns into a failed
                // Result.
                return call(HttpRequest.newBuilder(URI.create(get.apply(Settings.SMS_LOCAL_URL)))
                        .header("Content-Type", "application/json")
                        .header("X-Api-Key", get.apply(Settings.SMS_LOCAL_KEY))
                        .POST(HttpRequest.BodyPublishers.ofString(
                                "{\"phone\":\"" + json(to) + "\",\"message\":\"" + json(message) + "\"}")));
            }
            if (!GENERIC.equals(provider)) {
                return new Result(false, 0, ch.label() + " has no provider set up.");
            }
            Map<String, String> fill = Map.of("phone", to, "message", message,
                    "apiKey", get.apply(Settings.SMS_API_KEY), "senderId", get.apply(Settings.SMS_SENDER_ID),
                    "entityId", get.apply(Settings.SMS_ENTITY_ID), "templateId", get.apply(Settings.SMS_TEMPLATE_ID));
            String headers = get.apply(Settings.SMS_HEADERS);
            // The body counts as JSON when its template starts with { or [, or when any header
            // mentions json. Example: a body of to={phone}&text={message} with no JSON header is
            // form-encoded, so a space in the message becomes +.
            String body = get.apply(Settings.SMS_BODY);
            // Values are URL-encoded in the address, JSON-escaped in a JSON body, form-encoded in
            // any other body and put in headers as they are (without line breaks).
            boolean jsonBody = body.strip().startsWith("{") || body.strip().startsWith("[")
                    || headers.toLowerCase().contains("json");
            var request = HttpRequest.newBuilder(URI.create(fillIn(get.apply(Settings.SMS_URL), fill,
                    v -> URLEncoder.encode(v, StandardCharsets.UTF_8))));
            // Line breaks in filled values become spaces before the split, so a value can never
            // start a header line of its own. A line with no colon, or with the colon first, is
            // skipped.
            for (String line : fillIn(headers, fill, v -> v.replaceAll("[\r\n]", " ")).split("\r?\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) request.header(line.substring(0, colon).strip(), line.substring(colon + 1).strip());
            }
            String method = orDefault(blankToNull(get.apply(Settings.SMS_METHOD)), "POST");
            // A GET or a blank body template sends no body. The method is sent as stored, and save
            // limits it to GET, POST and PUT.
            request.method(method, "GET".equals(method) || body.isBlank() ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString(fillIn(body, fill,
                            jsonBody ? MessageService::json : v -> URLEncoder.encode(v, StandardCharsets.UTF_8))));
            return call(request);
        } catch (IllegalArgumentException e) {
            // Also reached when HttpRequest.Builder refuses a header name or value.
            return new Result(false, 0, "The provider's address or headers are not valid: " + e.getMessage());
        }
    }

    private Result call(HttpRequest.Builder request) {
        try {
            // This 30 s timeout covers the whole exchange, on top of the client's 15 s connect
            // timeout.
            HttpResponse<String> r = http.send(request.timeout(Duration.ofSeconds(30)).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Any 2xx status counts as sent. Example: 201 / 100 is 2, so ok; 301 / 100 is 3, so
            // not.
            return new Result(r.statusCode() / 100 == 2, r.statusCode(), r.body());
        } catch (IOException e) {
            // Also covers an HttpTimeoutException after 30 s; the exception's own text goes into
            // the response.
            return new Result(false, 0, "The provider could not be reached: " + e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that the calling thread still sees it.
            Thread.currentThread().interrupt();
            return new Result(false, 0, "Interrupted.");
        }
    }

    /**
     * The number with its country code, digits only after the {@code +}: a number written without
     * one ("098765 43210") takes the clinic country's code ("+919876543210").
     */
    private String internationalPhone(String phone) {
        // Every non-digit, spaces and dashes included, is dropped. A written leading + keeps the
        // digits as given; otherwise leading zeros go and the clinic country's phone code goes in
        // front. Example: 098765 43210 gives 09876543210, then 9876543210 once the zeros go.
        String digits = phone.replaceAll("\\D", "");
        return phone.strip().startsWith("+") ? "+" + digits
                : profile.country().phoneCode() + digits.replaceFirst("^0+", "");
    }

    private static String fillIn(String template, Map<String, String> values, UnaryOperator<String> encode) {
        // Each {key} is replaced by its encoded value, and a placeholder with no entry in the map
        // stays in the text as written.
        for (var v : values.entrySet()) template = template.replace("{" + v.getKey() + "}", encode.apply(v.getValue()));
        return template;
    }

    /** The text escaped for use inside a JSON string. */
    private static String json(String s) {
        // quoteAsString escapes but adds no surrounding quotes, so the callers keep their own
        // quotes around it.
        return new String(JsonStringEncoder.getInstance().quoteAsString(s));
    }

    private static String blankToNull(String s) {
        // Also strips the kept text, so a value with spaces around it reads back trimmed.
        return s == null || s.isBlank() ? null : s.strip();
    }

    private static String orDefault(String s, String fallback) {
        return s == null ? fallback : s;
    }
}
