package app.clinic.patient;

import app.clinic.audit.AuditDao;
import app.clinic.platform.Clock;

import jakarta.enterprise.context.ApplicationScoped;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Optional;
import java.util.regex.Pattern;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;

/**
 * Patient cards. {@code card_code} is the card's number: 16 random bytes, base64url, found either
 * bare or at the end of the {@code /c/<code>} URL the card encodes.
 *
 * <p>A code admits its holder until it is replaced by a reissue.
 */
@ApplicationScoped
public class PatientCards {

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * 16 bytes base64url without padding come out as 22 characters, since 128 bits / 6 = 21.3,
     * rounded up. The code must either be the whole text or follow "/c/", and it must end the
     * text, with one trailing slash allowed.
     */
    private static final Pattern CODE = Pattern.compile("(?:^|/c/)([A-Za-z0-9_-]{22})/?$");
    private final Jdbi jdbi;

    PatientCards(Jdbi jdbi) {
        this.jdbi = jdbi;
    }

    public record CardHolder(long id, String uuid, String givenName) {}

    static String newCode() {
        // These 16 bytes produce the 22-character length that CODE and holder() both require.
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A bare code, or one at the end of the URL the card encodes. */
    public static Optional<String> codeIn(String text) {
        // Null is treated as empty, which never matches. Surrounding whitespace from a scanner is
        // stripped before the end anchor is tested.
        var m = CODE.matcher(text == null ? "" : text.strip());
        return m.find() ? Optional.of(m.group(1)) : Optional.empty();
    }

    /** The card for a patient, issued on first ask. */
    public String code(String patientUuid, long userId) {
        return jdbi.inTransaction(h -> {
            // coalesce turns a missing card into "". This keeps an unknown or voided patient (no
            // row, so notFound) apart from a patient who has no card yet (""). The first ask then
            // issues one inside the same transaction.
            String code = h.createQuery(
                    "SELECT coalesce(card_code, '') FROM patient WHERE uuid = :uuid AND voided = 0")
                .bind("uuid", patientUuid).mapTo(String.class).findOne()
                .orElseThrow(PatientService::notFound);
            return code.isEmpty() ? issue(h, patientUuid, userId, "card_issued") : code;
        });
    }

    /** Replaces the patient's code with a fresh one. The old string stops working. */
    public void reissue(String patientUuid, long userId) {
        jdbi.useTransaction(h -> {
            // issue() updates by uuid without checking voided. Without this check, an unknown uuid
            // would do nothing silently and a voided patient would get a new code.
            var exists = h.createQuery("SELECT count(*) FROM patient WHERE uuid = :uuid AND voided = 0")
                .bind("uuid", patientUuid).mapTo(Integer.class).one() > 0;
            if (!exists) throw PatientService.notFound();
            issue(h, patientUuid, userId, "card_reissued");
        });
    }

    /** Stores a fresh code on the patient and audits the action. */
    private static String issue(Handle h, String patientUuid, long userId, String action) {
        String code = newCode();
        String now = Clock.now();
        // This overwrites card_code, so the previous code no longer matches in holder().
        h.execute("UPDATE patient SET card_code = ?, card_issued_at = ? WHERE uuid = ?",
            code, now, patientUuid);
        // The audit row is written on the same handle, so it commits or rolls back together with
        // the code.
        h.attach(AuditDao.class).log(now, userId, action, "patient", patientUuid, null);
        return code;
    }

    public Optional<CardHolder> holder(String code) {
        // Malformed input never reaches the database and looks the same as an unknown code.
        if (code == null || !code.matches("[A-Za-z0-9_-]{22}")) return Optional.empty();
        return jdbi.withHandle(h -> h.createQuery(
                "SELECT id, uuid, given_name FROM patient WHERE card_code = :code AND voided = 0")
            .bind("code", code).map((rs, ctx) -> new CardHolder(
                rs.getLong(1), rs.getString(2), rs.getString(3))).findOne());
    }
}
