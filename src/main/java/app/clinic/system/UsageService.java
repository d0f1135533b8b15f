package app.clinic.system;

import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;
import app.clinic.setting.ClinicProfile;
import app.clinic.setting.SettingDao;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.quarkus.scheduler.Scheduled;

import jakarta.enterprise.context.ApplicationScoped;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.ConfigProvider;
import org.jboss.logging.Logger;
import org.jdbi.v3.core.Jdbi;

/**
 * The anonymous counter of live ClinicNest installations. A daily ping carries only a random
 * install id, the version, the edition, the country and which country packs are enabled.
 * The doctor can switch it off in settings; a ping that fails is tried again at the next run.
 * The optional registration is sent to the same address.
 *
 * The receiving address is clinic.usage-url; without one, or when clinic.feedback-url is set,
 * nothing is sent.
 */
@ApplicationScoped
public class UsageService {

    private static final Logger LOG = Logger.getLogger(UsageService.class);

    private final Jdbi jdbi;
    private final ClinicProfile profile;
    private final ObjectMapper mapper;
    /**
     * One shared client with a 15-second connect timeout; each request also has its own 30-second
     * overall timeout.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();

    UsageService(Jdbi jdbi, ClinicProfile profile, ObjectMapper mapper) {
        this.jdbi = jdbi;
        this.profile = profile;
        this.mapper = mapper;
    }

    /**
     * The base address for the usage count, ending in a slash; null when no http address is
     * configured or when clinic.feedback-url is set.
     */
    static String url() {
        Config config = ConfigProvider.getConfig();
        // A non-blank feedback address turns off all sending, even when a usage address is
        // configured.
        if (config.getOptionalValue("clinic.feedback-url", String.class)
                .filter(u -> !u.isBlank()).isPresent()) {
            return null;
        }
        return config.getOptionalValue("clinic.usage-url", String.class)
                .filter(u -> u.startsWith("http"))
                .map(u -> u.endsWith("/") ? u : u + "/")
                .orElse(null);
    }

    private String setting(String key) {
        return jdbi.withExtension(SettingDao.class, dao -> dao.get(key)).orElse(null);
    }

    private void put(String key, String value, Long userId) {
        jdbi.useExtension(SettingDao.class, dao -> dao.put(key, value, Clock.now(), userId));
    }

    public Usage usage() {
        // Counting is on unless the setting is exactly "false"; a missing setting means on.
        return new Usage(url() != null, !"false".equals(setting("usage.count")),
                setting("usage.last-sent"), setting("usage.registered-at"));
    }

    public Usage setCount(boolean on, long userId) {
        put("usage.count", on ? "true" : "false", userId);
        return usage();
    }

    /** The anonymous id — generated once, then kept in the settings. */
    private String installId() {
        String id = setting("usage.install-id");
        // Created on first use, by a ping or a registration, and stored without a user id.
        if (id == null) {
            id = UUID.randomUUID().toString();
            put("usage.install-id", id, null);
        }
        return id;
    }

    private Map<String, Object> installation() {
        Map<String, Object> m = new LinkedHashMap<>();
        Config config = ConfigProvider.getConfig();
        m.put("install", installId());
        m.put("version", config.getOptionalValue("quarkus.application.version", String.class).orElse("dev"));
        m.put("edition", config.getOptionalValue("clinic.edition", String.class).orElse("portable"));
        m.put("country", profile.country().code());
        String packs = setting("packs.enabled");
        // "a, b" becomes ["a", "b"]; a missing or blank setting becomes an empty list.
        m.put("packs", packs == null || packs.isBlank() ? List.of() : Arrays.stream(packs.split(","))
                .map(String::trim).toList());
        return m;
    }

    private HttpResponse<String> post(String path, Map<String, Object> body) throws Exception {
        var request = HttpRequest.newBuilder(URI.create(url() + path))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .header("User-Agent", "ClinicNest")
                .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)))
                .build();
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The daily ping — once per local day, only after setup, only when not switched off. */
    @Scheduled(every = "3h", delayed = "5m")
    void daily() {
        String today = LocalDate.now().toString();
        if (url() == null || setting("setup.completed-at") == null
                || "false".equals(setting("usage.count")) || today.equals(setting("usage.last-sent"))) {
            return;
        }
        try {
            HttpResponse<String> r = post("ping", installation());
            if (r.statusCode() == 200) {
                // Only a 200 response marks today as sent; any other status leaves it to be
                // retried at the next run.
                put("usage.last-sent", today, null);
            } else {
                LOG.debugf("usage count not taken: %d", r.statusCode());
            }
        } catch (Exception e) {
            // A failure is only logged at debug level and never reaches the user.
            LOG.debugf("usage count not sent (no internet?): %s", e.getMessage());
        }
    }

    /** The optional registration, sent together with the installation details. */
    public Usage register(Registration in, long userId) {
        if (url() == null) {
            throw ApiException.badRequest("This installation does not send registrations.");
        }
        // clean() strips and truncates the value and turns blank into null, which makes clinic and
        // contact required.
        String clinic = clean(in.clinic(), 100);
        String contact = clean(in.contact(), 200);
        if (clinic == null || contact == null) {
            throw ApiException.badRequest("Enter the clinic's name and a phone number or email.");
        }
        Map<String, Object> body = installation();
        body.put("clinic", clinic);
        body.put("city", clean(in.city(), 100));
        body.put("doctor", clean(in.doctor(), 100));
        body.put("contact", contact);
        body.put("message", clean(in.message(), 2000));
        HttpResponse<String> r;
        try {
            r = post("register", body);
        } catch (Exception e) {
            throw ApiException.badRequest("Cannot reach the ClinicNest team – is this computer on the internet? Try again later.");
        }
        if (r.statusCode() != 200) {
            String error = "The registration was not taken (" + r.statusCode() + "). Try again later or write to support@helpdesk.example.";
            try {
                // A JSON "error" field from the server replaces the default message. A body that
                // is not JSON keeps the default.
                error = mapper.readTree(r.body()).path("error").asText(error);
            } catch (Exception ignored) {}
            throw ApiException.badRequest(error);
        }
        // Set only after a 200 response, so registeredAt reflects a registration that was
        // accepted.
        put("usage.registered-at", Clock.now(), userId);
        return usage();
    }

    private static String clean(String s, int max) {
        if (s == null || s.isBlank()) return null;
        String t = s.strip();
        // For example, clean("  Abcd  ", 2) returns "Ab", and clean("   ", 5) returns null.
        return t.length() > max ? t.substring(0, max) : t;
    }

    /** @param available a count address is configured; @param registeredAt when the install registered, if it has. */
    public record Usage(boolean available, boolean count, String lastSent, String registeredAt) {}

    public record Registration(String clinic, String city, String doctor, String contact, String message) {}
}
