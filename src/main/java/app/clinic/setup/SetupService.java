package app.clinic.setup;

import app.clinic.audit.AuditDao;
import app.clinic.auth.Secrets;
import app.clinic.licence.LicenceService;
import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;
import app.clinic.setting.ClinicProfile;
import app.clinic.setting.Country;
import app.clinic.setting.SettingDao;
import app.clinic.user.UserDao;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.jdbi.v3.core.Jdbi;

/**
 * First-run setup: creates the clinic settings and the first doctor account (with a
 * recovery code) in one transaction. Setup can only run once — it checks whether any user
 * already exists.
 */
@ApplicationScoped
public class SetupService {

    /**
     * Matched with matches(), so the whole trimmed username must fit: for example "dr.rao" passes,
     * "dr rao" fails and "ab" is too short.
     */
    public static final java.util.regex.Pattern USERNAME =
            java.util.regex.Pattern.compile("[A-Za-z0-9._-]{3,40}");
    /** Patient ID prefix: one to four capital letters. */
    static final java.util.regex.Pattern ID_PREFIX = java.util.regex.Pattern.compile("[A-Z]{1,4}");

    /**
     * Without UNICODE_CHARACTER_CLASS, \d means only 0–9. The PIN is matched untrimmed, so " 1234"
     * fails.
     */
    public static final java.util.regex.Pattern PIN = java.util.regex.Pattern.compile("\\d{4,6}");

    private final Jdbi jdbi;
    private final ClinicProfile profile;
    private final LicenceService licence;

    /** Validation messages. */
    public static final String USERNAME_MESSAGE = "Username: 3–40 letters, digits, dot, dash or underscore.";

    public static final String PIN_MESSAGE = "PIN: 4–6 digits.";
    public static final String EMAIL_MESSAGE = "Email: check the address, e.g. clinic@example.com.";

    SetupService(Jdbi jdbi, ClinicProfile profile, LicenceService licence) {
        this.jdbi = jdbi;
        this.profile = profile;
        this.licence = licence;
    }

    /**
     * Postal code and phone numbers are normalized and checked by the country's rules. A
     * missing or unknown country means the installation's own.
     */
    public record ClinicInput(
            String name,
            String tagline,
            String address,
            String city,
            String postalCode,
            String phone,
            String phone2,
            String email,
            String website,
            String registrationNo,
            /** 1–4 letters put before each patient's number. */
            String patientIdPrefix,
            /** The specialty packs chosen at first run, by code. */
            List<String> packs,
            /** The clinic's country, as chosen in the wizard; unknown/blank → the installation's. */
            String country) {}

    /** The first doctor's account and professional details. */
    public record DoctorInput(
            String displayName,
            String username,
            String password,
            String pin,
            String title,
            String qualifications,
            String specialty,
            String registrationNo,
            String registrationCouncil) {}

    public record SetupRequest(
            ClinicInput clinic,
            DoctorInput doctor,
            /** Acceptance of the software licence — required. */
            Boolean acceptLicence,
            /** The one-time setup code, checked when {@code clinic.setup-code} is configured. */
            String setupCode) {}

    public record SetupResult(long doctorId, String recoveryCode) {}

    /** The resolved country of the clinic input, falling back to the installation's. */
    private Country countryOf(ClinicInput clinic) {
        // The same fallback that validate applies, so the stored country and the rules used for
        // checking agree.
        Country country = profile.find(clinic.country());
        return country != null ? country : profile.country();
    }

    /** True once at least one staff account exists (i.e. the clinic is set up). */
    public boolean isSetupDone() {
        return jdbi.withExtension(UserDao.class, UserDao::count) > 0;
    }

    /** Creates the clinic settings and the first doctor, refusing if a user already exists. */
    public SetupResult setup(SetupRequest request) {
        // Validation and recovery-code generation happen outside the transaction. Invalid input
        // never opens one.
        validate(request);
        ClinicInput clinic = request.clinic();
        Country country = countryOf(clinic);

        DoctorInput doctor = request.doctor();
        String recoveryCode = Secrets.newRecoveryCode();
        String now = Clock.now();

        long doctorId = jdbi.inTransaction(handle -> {
            // Checked again inside the transaction, so a call arriving after another setup has
            // committed gets a conflict rather than a second doctor.
            if (handle.attach(UserDao.class).count() > 0) {
                throw ApiException.conflict("This clinic is already set up.");
            }
            // Blank optional fields are stored as null, never as "". A blank PIN means no PIN
            // hash.
            long id = handle.attach(UserDao.class)
                    .insert(new UserDao.NewUser(
                            UUID.randomUUID().toString(),
                            doctor.username().trim(),
                            doctor.displayName().trim(),
                            "doctor",
                            Secrets.hash(doctor.password()),
                            blank(doctor.pin()) ? null : Secrets.hash(doctor.pin()),
                            trim(doctor.title()),
                            trim(doctor.qualifications()),
                            trim(doctor.specialty()),
                            trim(doctor.registrationNo()),
                            trim(doctor.registrationCouncil())),
                            now,
                            null);

            var settings = handle.attach(SettingDao.class);
            // Insertion order is kept, so settings are written in the order listed.
            var values = new LinkedHashMap<String, String>();
            values.put("clinic.name", clinic.name().trim());
            values.put("clinic.tagline", trim(clinic.tagline()));
            values.put("clinic.address", trim(clinic.address()));
            values.put("clinic.city", trim(clinic.city()));
            values.put("clinic.country", country.code());
            // These are the same normalizing calls validate already ran with the same country, so
            // they yield the normalized values here.
            values.put("clinic.postal-code", profile.postalCode(country, clinic.postalCode()));
            values.put("clinic.phone", profile.phone(country, "Phone 1", clinic.phone()));
            values.put("clinic.phone2", profile.phone(country, "Phone 2", clinic.phone2()));
            values.put("clinic.email", trim(clinic.email()));
            values.put("clinic.website", trim(clinic.website()));
            values.put("clinic.registration-no", trim(clinic.registrationNo()));
            // Codes are joined as given, e.g. ["gp","dental"] → "gp,dental". No packs gives an
            // empty string.
            values.put("packs.enabled", clinic.packs() == null ? "" : String.join(",", clinic.packs()));
            // Stored in the same trimmed, upper-cased form that validate matched, e.g. " se" →
            // "SE".
            values.put("patient.id-prefix", clinic.patientIdPrefix().trim().toUpperCase());
            values.put("security.recovery-code-hash", Secrets.hash(recoveryCode));
            values.put("setup.completed-at", now);

            // Every setting is stamped with the setup time and attributed to the new doctor.
            values.forEach((key, value) -> settings.put(key, value, now, id));
            // Patient display numbers start at 1.
            handle.execute("INSERT INTO sequence (name, next_value) VALUES ('patient_display_id', 1)");

            handle.attach(AuditDao.class).log(now, id, "setup", "user_account", Long.toString(id), null);
            // The licence acceptance is recorded in the same transaction.
            licence.accept(handle, id, doctor.displayName().trim(), now);
            return id;
        });
        return new SetupResult(doctorId, recoveryCode);
    }

    private void validate(SetupRequest request) {
        // A missing section ends validation at once with one general error instead of per-field
        // ones.
        if (request == null || request.clinic() == null || request.doctor() == null) {
            throw ApiException.badRequest("Clinic and doctor details are required.");
        }
        ClinicInput clinic = request.clinic();
        DoctorInput doctor = request.doctor();
        // Collect every problem, each under its field, and report them together.
        ApiException.Checks checks = new ApiException.Checks();
        if (blank(clinic.name())) {
            checks.add("name", "Enter the clinic name.");
        }
        // Case and surrounding spaces are ignored for the check; only the letters themselves must
        // fit.
        if (clinic.patientIdPrefix() == null
                || !ID_PREFIX.matcher(clinic.patientIdPrefix().trim().toUpperCase()).matches()) {
            checks.add("patientIdPrefix", "Patient ID prefix: 1–4 letters, e.g. SE.");
        }
        Country country = profile.find(clinic.country());
        // An unknown country is reported; a blank one falls back to the installation's.
        if (!blank(clinic.country()) && country == null) {
            checks.add("country", "Choose the clinic's country.");
        }
        // Postal code and phones are checked against the chosen country's rules.
        Country rules = country != null ? country : profile.country();
        // The normalizing call doubles as the check. What it throws is filed under the field.
        checks.run("postalCode", () -> profile.postalCode(rules, clinic.postalCode()));
        checks.run("phone", () -> profile.phone(rules, "Phone 1", clinic.phone()));
        checks.run("phone2", () -> profile.phone(rules, "Phone 2", clinic.phone2()));
        if (!validEmail(clinic.email())) {
            checks.add("email", EMAIL_MESSAGE);
        }

        if (blank(doctor.displayName())) {
            checks.add("displayName", "Enter the doctor's name.");
        }
        if (doctor.username() == null || !USERNAME.matcher(doctor.username().trim()).matches()) {
            checks.add("username", USERNAME_MESSAGE);
        }
        // validatePassword reports by throwing, so it goes through checks.run instead of add.
        checks.run("password", () -> validatePassword(doctor.password()));
        if (!blank(doctor.pin()) && !PIN.matcher(doctor.pin()).matches()) {
            checks.add("pin", PIN_MESSAGE);
        }

        // A null acceptLicence counts as not accepted.
        if (!Boolean.TRUE.equals(request.acceptLicence())) {
            checks.add("acceptLicence", "Please read and accept the licence terms.");
        }
        checks.throwIfAny();
    }

    /**
     * A plausible address, not a perfect one: something@something.something. A blank
     * address is accepted.
     */
    public static boolean validEmail(String email) {
        return blank(email) || email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** At least 8 characters with a letter and a digit. */
    public static void validatePassword(String password) {
        // Counts UTF-16 chars: "abcdefg1" passes, "12345678" fails (no letter), and "abc1" is too
        // short.
        if (password == null
                || password.length() < 8
                || password.chars().noneMatch(Character::isLetter)
                || password.chars().noneMatch(Character::isDigit)) {
            throw ApiException.badRequest("Password: at least 8 characters with letters and digits.");
        }
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * Blank becomes null, so optional text is either trimmed content or absent.
     */
    private static String trim(String s) {
        return blank(s) ? null : s.trim();
    }
}
