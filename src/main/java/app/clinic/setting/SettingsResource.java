/*
 * Serves the clinic settings screen as one ClinicSettings record built from the key/value setting
 * store. get reads all stored keys at once and adds the enabled and available packs. save
 * validates the whole record and collects field errors, then normalises each value and upserts
 * every key with one audit entry in a single transaction. saveLogo writes only the logo key the
 * same way, and both writers answer with a fresh get.
 */
package app.clinic.setting;

import app.clinic.audit.AuditDao;
import app.clinic.auth.CurrentUser;
import app.clinic.pack.Packs;
import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;
import app.clinic.setup.SetupService;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdbi.v3.core.Jdbi;

/**
 * Clinic-wide settings (doctor only): identity for the prescription header, and
 * which optional specialty packs are enabled.
 */
@Path("/api/settings/clinic")
@RolesAllowed("doctor")
public class SettingsResource {

    private final Jdbi jdbi;
    private final Packs packs;
    private final CurrentUser currentUser;
    /**
     * Supplies the country rules behind the postal code and phone checks, and the stored form of
     * those values.
     */
    private final ClinicProfile profile;
    /** PNG/JPEG/WebP up to ~300 KB → at most this many characters of data URL. */
    static final int MAX_LOGO_CHARS = 400_000;

    SettingsResource(Jdbi jdbi, Packs packs, CurrentUser currentUser, ClinicProfile profile) {
        this.profile = profile;
        this.jdbi = jdbi;
        this.packs = packs;
        this.currentUser = currentUser;
    }

    /** A specialty pack for the settings UI: code, title and description. */
    public record Specialty(String code, String title, String description) {}

    /** The clinic's identity + configuration, for the prescription header and settings screen. */
    public record ClinicSettings(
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
            String paperSize,
            List<String> packs,
            List<Specialty> specialties,
            String patientIdPrefix,
            /** data: URL or null — embedded as-is, offline-safe. */
            String logo,
            /** Print the Health IDs card in the header. */
            boolean printHealthIds,
            /** Scan Health IDs with the device camera. */
            boolean cameraScan,
            /** Clinic-assigned LAN address for the card link on patient handouts (e.g. http://192.168.1.10:8080). */
            String cardLink) {}

    /** Set or clear the logo ({@code logo: null} removes it). */
    public record LogoInput(String logo) {}

    /** Set or clear (null/blank) the clinic logo — a convenience over {@link #save}. */
    @PUT
    @Path("/logo")
    public ClinicSettings saveLogo(LogoInput in) {
        // A missing body, a missing field or a blank string all mean remove the logo, stored as a
        // null value.
        String logo = in == null || in.logo() == null || in.logo().isBlank() ? null : in.logo().strip();
        // Only base64 data URLs of PNG, JPEG or WebP pass, and the length limit counts the whole
        // URL, prefix included.
        if (logo != null && (!logo.matches("data:image/(png|jpeg|webp);base64,[A-Za-z0-9+/=]+") || logo.length() > MAX_LOGO_CHARS)) {
            throw ApiException.invalid("logo", "Logo: a PNG, JPG or WebP image up to 300 KB.");
        }
        // Taken once so the setting row and its audit entry carry the same time and user.
        String now = Clock.now();
        long userId = currentUser.id();
        jdbi.useTransaction(h -> {
            h.attach(SettingDao.class).put(Settings.CLINIC_LOGO, logo, now, userId);
            h.attach(AuditDao.class).log(now, userId,
                    logo == null ? "logo_removed" : "logo_changed", "setting", "clinic", null);
        });
        return get();
    }

    @GET
    public ClinicSettings get() {
        // Keys without a row come back null below; paper size falls back to A4, and the two flags
        // are on only when stored as exactly "true".
        Map<String, String> s = jdbi.withExtension(SettingDao.class, SettingDao::all);
        // The enabled list drops "core", so packs holds only the optional codes.
        return new ClinicSettings(
                s.get(Settings.CLINIC_NAME), s.get(Settings.CLINIC_TAGLINE), s.get(Settings.CLINIC_ADDRESS),
                s.get(Settings.CLINIC_CITY),
                s.get(Settings.CLINIC_POSTAL_CODE), s.get(Settings.CLINIC_PHONE), s.get(Settings.CLINIC_PHONE2),
                s.get(Settings.CLINIC_EMAIL), s.get(Settings.CLINIC_WEBSITE), s.get(Settings.CLINIC_REGISTRATION_NO),
                s.getOrDefault(Settings.PRINT_PAPER_SIZE, "A4"),
                packs.enabled().stream().filter(c -> !c.equals("core")).toList(),
                packs.specialties().stream().map(p -> new Specialty(p.code(), p.title(), p.description())).toList(),
                s.get(Settings.PATIENT_ID_PREFIX), s.get(Settings.CLINIC_LOGO),
                "true".equals(s.get(Settings.PRINT_HEALTH_IDS)), "true".equals(s.get(Settings.CAMERA_SCAN)),
                s.get(Settings.CARD_LINK));
    }

    @PUT
    public ClinicSettings save(ClinicSettings in) {
        if (in == null) {
            throw ApiException.badRequest("Nothing to save.");
        }
        // Collects failing fields so that all of them can be reported together by throwIfAny.
        var checks = new ApiException.Checks();
        if (in.name() == null || in.name().isBlank()) {
            checks.add("name", "Enter the clinic name.");
        }
        // Postal code and phones follow the clinic country's countries.json shape.
        checks.run("postalCode", () -> profile.postalCode(in.postalCode()));
        // The normalisers run again below to build the stored values; here only whether they throw
        // matters.
        checks.run("phone", () -> profile.phone("Phone 1", in.phone()));
        checks.run("phone2", () -> profile.phone("Phone 2", in.phone2()));
        if (!SetupService.validEmail(in.email())) {
            checks.add("email", SetupService.EMAIL_MESSAGE);
        }
        // Null is accepted here and stored as A4 further down.
        if (in.paperSize() != null && !List.of("A4", "A5").contains(in.paperSize())) {
            checks.add("paperSize", "Paper size: A4 or A5.");
        }
        // A blank link is allowed; otherwise it needs http or https, a host part without spaces
        // and an optional path, with no query or fragment.
        if (trim(in.cardLink()) != null && !in.cardLink().strip().matches("https?://[^\\s/?#]+(/[^\\s?#]*)?")) {
            checks.add("cardLink", "Card link address: like http://192.168.1.10:8080 (http:// or https://, no spaces).");
        }
        checks.throwIfAny();

        // Insertion order is the write order, and null values stay in the map so a cleared field
        // overwrites its old value with null.
        Map<String, String> values = new LinkedHashMap<>();
        values.put(Settings.CLINIC_NAME, in.name().strip());
        values.put(Settings.CLINIC_TAGLINE, trim(in.tagline()));
        values.put(Settings.CLINIC_ADDRESS, trim(in.address()));
        values.put(Settings.CLINIC_CITY, trim(in.city()));
        values.put(Settings.CLINIC_POSTAL_CODE, profile.postalCode(in.postalCode()));
        // With phone code "+91", both "98765 43210" and "+91 98765 43210" are stored as "+91 98765
        // 43210", because a leading code is cut off before the digit check and then added back.
        values.put(Settings.CLINIC_PHONE, profile.phone("Phone 1", in.phone()));
        values.put(Settings.CLINIC_PHONE2, profile.phone("Phone 2", in.phone2()));
        values.put(Settings.CLINIC_EMAIL, trim(in.email()));
        values.put(Settings.CLINIC_WEBSITE, trim(in.website()));
        values.put(Settings.CLINIC_REGISTRATION_NO, trim(in.registrationNo()));
        values.put(Settings.PRINT_PAPER_SIZE, in.paperSize() == null ? "A4" : in.paperSize());
        values.put(Settings.PRINT_HEALTH_IDS, Boolean.toString(in.printHealthIds()));
        values.put(Settings.CAMERA_SCAN, Boolean.toString(in.cameraScan()));
        values.put(Settings.CARD_LINK, trim(in.cardLink()) == null ? null
                : in.cardLink().strip().replaceAll("/+$", ""));
        // Stored comma-joined, such as "dental,physio"; a null list is stored as an empty string,
        // not null.
        values.put(Settings.PACKS_ENABLED, in.packs() == null ? "" : String.join(",", in.packs()));

        String now = Clock.now();
        long userId = currentUser.id();
        jdbi.useTransaction(h -> {
            SettingDao settings = h.attach(SettingDao.class);
            // Every key is upserted, the null ones included, followed by one audit entry for the
            // whole save.
            values.forEach((k, v) -> settings.put(k, v, now, userId));
            h.attach(AuditDao.class).log(now, userId, "settings_changed", "setting", "clinic", null);
        });
        return get();
    }

    /**
     * Blank or null becomes null and anything else is stripped, the same rule as
     * ClinicProfile.trim.
     */
    private static String trim(String s) {
        return s == null || s.isBlank() ? null : s.strip();
    }
}
