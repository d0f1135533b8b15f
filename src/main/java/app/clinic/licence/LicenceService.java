package app.clinic.licence;

import app.clinic.audit.AuditDao;
import app.clinic.setting.SettingDao;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;

/**
 * The use licence of the software itself. It is read once from {@code licence/LICENCE.txt} on the
 * classpath, its version taken from the "Version x.y" line, and acceptance is stored as three
 * settings: the version accepted, and when and by whom.
 */
@ApplicationScoped
public class LicenceService {

    private final Jdbi jdbi;
    private final String text;
    private final String version;

    LicenceService(Jdbi jdbi) {
        this.jdbi = jdbi;
        // The file is read once per instance, so a changed file takes effect only when a new
        // instance is built.
        try (InputStream in = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream("licence/LICENCE.txt")) {
            // A missing file or version line fails construction, so the service never exists
            // without a versioned licence.
            if (in == null) throw new IllegalStateException("licence/LICENCE.txt is missing");
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8).strip();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // With (?m), ^ matches at any line start, and the first match counts. "Version 2.1" gives
        // "2.1"; trailing dots are captured, so "Version 2.1." gives "2.1.".
        Matcher m = Pattern.compile("(?m)^Version ([0-9][0-9.]*)").matcher(text);
        if (!m.find()) throw new IllegalStateException("licence/LICENCE.txt has no \"Version x.y\" line");
        version = m.group(1);
    }

    /**
     * The licence and the state of its acceptance. {@code accepted} is true when the accepted version
     * equals the shipped one. When and by whom it was accepted is only filled in with details.
     */
    public record Licence(String version, String text, boolean accepted,
                           String acceptedVersion, String acceptedAt, String acceptedBy) {}

    public Licence get(boolean withDetails) {
        Map<String, String> s = jdbi.withExtension(SettingDao.class, SettingDao::all);
        String acceptedVersion = s.get("licence.accepted-version");
        // This is an exact string comparison. After a new version ships, an earlier acceptance
        // reads false until it is accepted again; no setting at all also reads false.
        return new Licence(version, text, version.equals(acceptedVersion), acceptedVersion,
                withDetails ? s.get("licence.accepted-at") : null,
                withDetails ? s.get("licence.accepted-by") : null);
    }

    public String version() {
        return version;
    }

    /**
     * Acceptance is written as settings <em>and</em> in the audit log. The settings hold the latest
     * answer; the log keeps which version was accepted, when and by whom.
     */
    public void accept(Handle h, long userId, String userName, String now) {
        SettingDao settings = h.attach(SettingDao.class);
        // All three settings carry the same timestamp and user.
        settings.put("licence.accepted-version", version, now, userId);
        settings.put("licence.accepted-at", now, now, userId);
        settings.put("licence.accepted-by", userName, now, userId);
        // By the pattern above the version holds only digits and dots, so it needs no JSON
        // escaping.
        h.attach(AuditDao.class).log(now, userId, "licence_accepted", "setting", "licence",
                "{\"version\":\"" + version + "\"}");
    }
}
