/*
 * Serves one GET endpoint that renders a content pack's print template for a single visit as HTML.
 * Inside one JDBI handle it loads the visit, the settings, the encounter forms, the patient,
 * diagnoses, prescriptions, the follow-up and the consulting doctor, and maps each into a small
 * view record for the Qute template. The display values of all encounter forms are merged into one
 * flat map keyed by field code, and the vitals and glasses helpers read from that map. Extra data
 * is added only for the "receipt" and "glasses" templates, and findings are filled only for
 * "prescription".
 */
package app.clinic.print;

import app.clinic.auth.CurrentUser;
import app.clinic.billing.BillingService;
import app.clinic.diagnosis.DiagnosisService;
import app.clinic.followup.FollowUpService;
import app.clinic.form.FormService;
import app.clinic.pack.Packs;
import app.clinic.patient.PatientService;
import app.clinic.prescription.PrescriptionService;
import app.clinic.setting.SettingDao;
import app.clinic.visit.EncounterService;
import app.clinic.visit.VisitRow;

import io.quarkus.qute.Engine;
import io.quarkus.qute.Template;
import io.quarkus.qute.TemplateInstance;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.jdbi.v3.core.Jdbi;

/**
 * Renders a content pack's print template for a visit as HTML.
 */
@Path("/api/print/{template}/{visit}")
@RolesAllowed({"doctor", "assistant"})
public class PrintResource {

    // Used for the visit and follow-up dates; no locale is given, so month abbreviations follow
    // the JVM's default locale.
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd MMM yyyy");

    private final Jdbi jdbi;
    private final Engine engine;
    private final Packs packs;
    private final PatientService patients;
    private final EncounterService encounters;
    private final DiagnosisService diagnoses;
    private final PrescriptionService prescriptions;
    private final CurrentUser currentUser;
    private final FollowUpService followUps;
    private final BillingService billing;
    // Provides the country, which formats receipt money and lists the patient identifier types
    // that can be printed.
    private final app.clinic.setting.ClinicProfile profile;
    private final FormService formService;

    /**
     * A printable exam finding: field label and displayed value.
     */
    public record Finding(String label, String value) {}

    PrintResource(Jdbi jdbi, Engine engine, Packs packs,
                  PatientService patients, EncounterService encounters,
                  DiagnosisService diagnoses, PrescriptionService prescriptions,
                  CurrentUser currentUser, FollowUpService followUps,
                  BillingService billing, app.clinic.setting.ClinicProfile profile, FormService formService) {
        this.formService = formService;
        this.followUps = followUps;
        this.billing = billing;
        this.profile = profile;
        this.jdbi = jdbi;
        this.engine = engine;
        this.packs = packs;
        this.patients = patients;
        this.encounters = encounters;
        this.diagnoses = diagnoses;
        this.prescriptions = prescriptions;
        this.currentUser = currentUser;
    }

    /** The clinic block — every field the address block can show, blank lines collapsed. */
    public record Clinic(String name, String tagline, List<String> addressLines,
                         String phones, String email, String website, String registrationNo,
                         String footerNote, String logoUrl) {}

    /** The consulting doctor — who actually wrote it (not merely who is signed in). */
    public record Doctor(String title, String name, String qualifications, String specialty,
                         String registrationNo, String registrationCouncil) {}

    // The ids field joins each printable identifier as "label value" with a middle dot, or is null
    // when there are none.
    public record Patient(String name, String displayId, String age, String sex, String phone,
                          String ids) {}

    // The vitalsSummary field is null when no vitals field was recorded, and showVitals is true
    // only for the prescription template.
    public record Visit(String date, String vitalsSummary, boolean showVitals) {}

    // This class always sends language "en", no preprinted letterhead and a 35 mm header.
    public record Options(String language, String paperSize, String sheetWidth, int marginMm,
                          boolean preprintedLetterhead, int preprintedHeaderMm, String printedAt) {}

    // The site field holds the pack's display label, not the stored code, and provisional is true
    // only when the certainty is exactly "provisional".
    public record Diagnosis(String name, String site, String icd10, boolean provisional) {}

    public record Medicine(String drugName, String dose, String doseUnit, String route, String frequency,
                           String duration, String site, String instructions) {}

    /** Follow-up block as the paper shows it: human date and reason. */
    public record FollowUp(String date, String reason) {}

    // The template code must both appear in the pack's print list and resolve to a Qute template
    // under "print/". Either miss gives a 404 before any database work starts.
    @GET
    @Produces("text/html")
    public TemplateInstance print(@PathParam("template") String template,
                                  @PathParam("visit") String visitUuid,
                                  @QueryParam("paper") String paperOverride) {
        if (packs.prints().stream().noneMatch(p -> p.code().equals(template))) throw new NotFoundException();
        Template layout = engine.getTemplate("print/" + template);
        if (layout == null) throw new NotFoundException();

        // All lookups share this one handle, and every list is built with toList before the
        // instance is returned.
        return jdbi.withHandle(h -> {
            VisitRow visit = VisitRow.require(h, visitUuid);
            Map<String, String> settings = h.attach(SettingDao.class).all();
            Map<String, String> siteLabels = packs.siteLabels();

            // The caller's role is passed to the encounter service along with the visit id.
            var forms = encounters.forVisit(h, visit.id(), currentUser.role());
            Map<String, String> fieldValue = new java.util.LinkedHashMap<>();
            // Forms are merged in the order returned, so if two forms share a field code, the
            // later form's value wins.
            forms.forEach(form -> fieldValue.putAll(form.display()));

            PatientService.PatientView pt = patients.get(visit.patientUuid());

            // Only A4 or A5, in any case, overrides the setting. For example "?paper=a5" gives A5,
            // while "?paper=letter" or no parameter falls back to "print.paper-size", or A4 if
            // that is unset.
            String paper = "A5".equalsIgnoreCase(paperOverride) ? "A5"
                    : "A4".equalsIgnoreCase(paperOverride) ? "A4"
                    : settings.getOrDefault("print.paper-size", "A4");
            // Vitals are shown and findings filled in only for the prescription template. Sheet width
            // and margin follow the paper: A5 gives 148mm and 8, A4 gives 210mm and 12. A site
            // code missing from the pack's site labels shows as null.
            TemplateInstance tpl = layout
                    .data("clinic", clinic(settings))
                    .data("doctor", doctor(h, visit))
                    .data("patient", patient(pt, "true".equals(settings.get("print.health-ids"))))
                    .data("visit", new Visit(date(visit.startedAt()), vitals(fieldValue), template.equals("prescription")))
                    .data("options", new Options("en", paper, paper.equals("A5") ? "148mm" : "210mm",
                            paper.equals("A5") ? 8 : 12, false, 35,
                            java.time.LocalDateTime.now().format(DATE_TIME)))
                    .data("diagnoses", diagnoses.forVisit(h, visit.id()).stream()
                            .map(d -> new Diagnosis(d.name(), d.site() == null ? null : siteLabels.get(d.site()), d.icd10(),
                                    "provisional".equals(d.certainty()))).toList())
                    .data("prescriptions", prescriptions.forVisit(h, visit.id()).stream()
                            .map(p -> new Medicine(p.drugName(), p.dose(), p.doseUnit(), p.route(), p.frequency(),
                                    p.duration(), p.site() == null ? null : siteLabels.get(p.site()), p.instructions())).toList())
                    .data("findings", template.equals("prescription") ? findings(forms) : List.of())
                    .data("advice", visit.advice())
                    .data("diagnosisNote", h.createQuery("SELECT diagnosis_note FROM visit WHERE id = :id")
                            .bind("id", visit.id()).mapTo(String.class).findOne().orElse(null))
                    .data("followUp", followUps.forVisit(h, visit.id())
                            .map(f -> new FollowUp(java.time.LocalDate.parse(f.dueDate()).format(DATE), f.reason())).orElse(null));
            // The bill is loaded only for the receipt template, so other templates cost no billing
            // query.
            if (template.equals("receipt"))
                tpl.data("receipt", receipt(billing.bill(h, visit.id())));
            // One row per eye, right then left, read from the eye-form codes ending in "re" and
            // "le". The remaining glasses values are null when the form lacks them.
            if (template.equals("glasses")) {
                tpl.data("rows", List.of(glassesRow("RE", "re", fieldValue), glassesRow("LE", "le", fieldValue)))
                        .data("ipd", fieldValue.get("eye:ipd"))
                        .data("lensType", fieldValue.get("eye:glasses-type"))
                        .data("use", fieldValue.get("eye:glasses-use"))
                        .data("lensOptions", fieldValue.get("eye:lens-options"))
                        .data("remarks", fieldValue.get("eye:glasses-notes"));
            }
            return tpl;
        });
    }

    /** A bill as a paper receipt: decimal amounts, technical modes spoken plainly. */
    public record ReceiptLine(String description, int quantity, String unit, String amount) {}

    public record ReceiptPayment(String receiptNo, String date, String mode, String reference,
                                 String amount) {}

    public record Receipt(List<ReceiptLine> lines, String subtotal, String discount,
                          String discountReason, String total, List<ReceiptPayment> payments,
                          String paid, String due, boolean hasDue, String status) {}

    // Turns raw bill amounts into display strings through the country's money formatter. A zero
    // discount becomes null so the template can leave it out. Negative dues are clamped to zero,
    // and hasDue comes from the raw value: a due of -50 prints as money(0) with hasDue false.
    // Payment modes outside the map print as stored. A status outside paid, partial and unpaid
    // becomes an empty string.
    private Receipt receipt(BillingService.Bill bill) {
        var country = profile.country();
        var mode = Map.of("cash", "Cash", "upi", "UPI", "card", "Card", "other", "Other");
        var lines = bill.charges().stream()
                .map(c -> new ReceiptLine(c.description(), c.quantity(), country.money(c.unitAmount()), country.money(c.amount())))
                .toList();
        var subtotal = country.money(bill.subtotal());
        var discount = bill.discount() > 0 ? country.money(bill.discount()) : null;
        var discountReason = bill.discountReason();
        var total = country.money(bill.total());
        // Each receivedAt is parsed as an ISO-8601 instant and shown in the server's default time
        // zone with the date-and-time pattern.
        List<ReceiptPayment> payments = bill.payments().stream()
                .map(p -> new ReceiptPayment(p.receiptNo(), java.time.Instant.parse(p.receivedAt())
                        .atZone(ZoneId.systemDefault()).format(DATE_TIME),
                        mode.getOrDefault(p.mode(), p.mode()), p.reference(), country.money(p.amount()))).toList();
        var paid = country.money(bill.paid());
        var due = country.money(Math.max(0, bill.due()));
        boolean hasDue = bill.due() > 0;
        String status = switch (bill.status()) {
            case "paid" -> "PAID";
            case "partial" -> "PART PAID";
            case "unpaid" -> "UNPAID";
            default -> "";
        };
        return new Receipt(lines, subtotal, discount, discountReason, total, payments, paid, due, hasDue, status);
    }

    /** One eye's row of the glasses prescription. */
    public record GlassesRow(String eye, String sphere, String cylinder, String axis, String add, String vision) {}

    // Vision prefers the best-corrected acuity and uses the unaided one only when the
    // best-corrected key is absent. Sphere, cylinder and add drop their " D" unit, so "-1.25 D"
    // prints as "-1.25"; axis prints as stored.
    private static GlassesRow glassesRow(String label, String prefix, Map<String, String> v) {
        String vision = v.getOrDefault("eye:va-bc-" + prefix, v.get("eye:va-ua-" + prefix));
        return new GlassesRow(label,
                strip(v.get("eye:sph-" + prefix), " D"), strip(v.get("eye:cyl-" + prefix), " D"),
                v.get("eye:axis-" + prefix), strip(v.get("eye:add-" + prefix), " D"), vision);
    }

    // Null passes through unchanged. replace removes every occurrence of the suffix, not just a
    // trailing one.
    private static String strip(String value, String suffix) {
        return value == null ? null : value.replace(suffix, "");
    }

    /** Exam fields flagged for printing, by stored code, with labels resolved from the form definition. */
    private List<Finding> findings(List<EncounterService.EncounterView> forms) {
        // Keyed by field code, so a code seen in a later form overwrites the value but keeps the
        // position of its first appearance.
        Map<String, Finding> picked = new java.util.LinkedHashMap<>();
        for (var form : forms) {
            // Forms whose code has no definition add no findings.
            formService.find(form.formCode()).ifPresent(def -> {
                Map<String, String> labels = null;
                for (var field : def.fields()) {
                    String code = app.clinic.form.FormChanges.key(field);
                    String value = form.display().get(code);
                    // A field is printed only when its definition sets "print" to true and the
                    // form has a non-blank display value.
                    if (!field.path("print").asBoolean() || value == null || value.isBlank()) continue;
                    // Labels are looked up lazily and at most once per form definition, and only
                    // when that form has a printable field.
                    labels = labels != null ? labels : formService.fieldLabels(def);
                    picked.put(code, new Finding(labels.get(code), value));
                }
            });
        }
        // The returned list is an unmodifiable copy in first-seen order.
        return List.copyOf(picked.values());
    }

    /** "BP 140/92 · Pulse 88 · SpO₂ 97 · RBS 220" — what the paper carries of the vitals form. */
    private static String vitals(Map<String, String> fieldValue) {
        // Parts follow a fixed order: BP first, then the codes table order. A missing field is
        // skipped rather than printed empty.
        List<String> parts = new java.util.ArrayList<>();
        // BP is added only when both halves exist. Only the systolic loses its " mmHg", so "140
        // mmHg" and "92 mmHg" give "BP 140/92 mmHg".
        if (fieldValue.containsKey("core:bp-systolic") && fieldValue.containsKey("core:bp-diastolic"))
            parts.add("BP " + fieldValue.get("core:bp-systolic").replace(" mmHg", "") + "/" + fieldValue.get("core:bp-diastolic"));
        String[][] codes = {
                {"core:pulse", "Pulse"}, {"core:temperature", "Temp"}, {"core:spo2", "SpO\u2082"},
                {"core:weight", "Wt"}, {"core:height", "Ht"}, {"core:bmi", "BMI"},
                {"core:blood-sugar-random", "RBS"},
        };
        for (var pair : codes)
            if (fieldValue.containsKey(pair[0])) parts.add(pair[1] + " " + fieldValue.get(pair[0]));
        // Returns null rather than an empty string when nothing was recorded.
        return parts.isEmpty() ? null : String.join(" \u00b7 ", parts);
    }

    /** The address block: one line each for the clinic block's [clinic] section. */
    static Clinic clinic(Map<String, String> s) {
        // The address is split on any line-break sequence, and each line is trimmed, with empty
        // lines dropped.
        String address = s.get("clinic.address");
        List<String> lines = new java.util.ArrayList<>(address == null
                ? List.of()
                : java.util.Arrays.stream(address.split("\\R"))
                        .map(String::strip).filter(l -> !l.isEmpty()).toList());
        String city = s.get("clinic.city"), postal = s.get("clinic.postal-code");
        // City and postal code share one line joined by an en dash, as in "City – 12345". Either
        // one alone is used as is, and with neither no line is added.
        if (city != null || postal != null)
            lines.add(city != null && postal != null ? city + " – " + postal : city != null ? city : postal);
        // Blank or missing phones are dropped. One phone prints alone, two are joined with a
        // middle dot, and none gives null.
        String phones = java.util.stream.Stream.of(s.get("clinic.phone"), s.get("clinic.phone2"))
                .filter(p -> p != null && !p.isBlank()).collect(java.util.stream.Collectors.joining(" · "));
        // The name defaults to "Clinic" when unset, and the footer note is always null here.
        return new Clinic(s.getOrDefault("clinic.name", "Clinic"), s.get("clinic.tagline"), lines,
                phones.isEmpty() ? null : phones,
                s.get("clinic.email"), s.get("clinic.website"), s.get("clinic.registration-no"),
                null,
                s.get("clinic.logo"));
    }

    // Only non-voided prescriptions and diagnoses count, and rows with no creator are skipped
    // before taking the earliest by created_at.
    private Doctor doctor(org.jdbi.v3.core.Handle h, VisitRow visit) {
        // The consulting doctor is whoever first wrote a prescription or diagnosis for the visit,
        // not whoever is logged in.
        Long by = h.createQuery("""
                SELECT created_by FROM (
                    SELECT created_by, created_at FROM prescription WHERE visit_id = :v AND voided = 0
                    UNION ALL SELECT created_by, created_at FROM diagnosis WHERE visit_id = :v AND voided = 0) AS a
                WHERE created_by IS NOT NULL ORDER BY created_at LIMIT 1""")
                .bind("v", visit.id()).mapTo(Long.class).findOne()
                // Otherwise the signed-in doctor, or else the first active doctor.
                .orElseGet(() -> "doctor".equals(currentUser.role()) ? Long.valueOf(currentUser.id())
                        : h.createQuery("SELECT id FROM user_account WHERE role = 'doctor' AND active = 1 ORDER BY id LIMIT 1")
                                .mapTo(Long.class).findOne().orElse(null));
        // A resolved id with no matching user is treated the same as no id.
        var u = by == null ? null
                : h.attach(app.clinic.user.UserDao.class).findById(by).orElse(null);
        // A blank-named doctor is returned instead of null, so the template never gets a null
        // doctor.
        if (u == null) return new Doctor(null, "", null, null, null, null);
        return new Doctor(u.title(), u.displayName(), u.qualifications(),
                u.specialty(), u.registrationNo(), u.registrationCouncil());
    }

    // Identifiers are listed only when the "print.health-ids" setting is "true". They follow the
    // country's identifier order and include only types the patient has a value for.
    private Patient patient(PatientService.PatientView pt, boolean healthIds) {
        List<String> ids = new java.util.ArrayList<>();
        for (var type : healthIds ? profile.country().patientIdentifiers()
                : List.<app.clinic.setting.IdentifierType>of())
            if (pt.identifierDisplay().containsKey(type.code()))
                ids.add(type.label() + " " + pt.identifierDisplay().get(type.code()));
        return new Patient(pt.name(), pt.displayId(), pt.age(), pt.sex(), pt.phone(),
                ids.isEmpty() ? null : String.join(" \u00b7 ", ids));
    }

    // Static initialisation runs before any request, so this formatter is ready for print and
    // receipt even though it is declared below them.
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm");

    // Expects an ISO-8601 instant and throws on anything else. Converting to the server's zone
    // means a visit near midnight UTC can show a different calendar day depending on that zone.
    private static String date(String instant) {
        return java.time.Instant.parse(instant).atZone(ZoneId.systemDefault()).format(DATE);
    }
}
