/*
 * Turns one recorded visit, or all of a patient's visits, into FHIR JSON trees built with Jackson.
 * Each public entry point loads the visit detail and calls parts() once, so every reference in the
 * document points at one shared Patient, Practitioner, Organization and Encounter. Section
 * builders then fill a Composition and collect each resource they reference into a list, and
 * document() wraps the Composition, the four shared parts and that list into a bundle. Resources
 * are plain ObjectNodes that are changed in place; for example, opConsult adds Encounter.diagnosis
 * to the shared Encounter before document() places it in the bundle. patientRecord calls opConsult
 * once per visit and nests each resulting document bundle as an entry of its own collection
 * bundle.
 */
package app.clinic.fhir;

import app.clinic.diagnosis.DiagnosisService;
import app.clinic.form.FormService;
import app.clinic.patient.PatientService;
import app.clinic.platform.ApiException;
import app.clinic.prescription.PrescriptionService;
import app.clinic.visit.EncounterService;
import app.clinic.visit.VisitService;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.enterprise.context.ApplicationScoped;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jdbi.v3.core.Jdbi;

/**
 * Builds the ABDM OPD documents as FHIR R4 Bundles from recorded clinical data. Each document is
 * a {@code type=document} bundle, entry 0 the Composition, with the resources it references
 * embedded. {@code urn:uuid} references tie the resources together within the bundle.
 *
 * <p>Vitals and lab results carry LOINC codes from fixed tables keyed by field code; every other
 * field becomes an exam observation labelled from its form.
 *
 * <p>Patient and Organization carry real identifiers (ABHA number/address, clinic registration
 * no.) when they are known, otherwise ids under the clinic's own identifier systems.
 * Encounter.status follows the visit state.</p>
 */
@ApplicationScoped
public class FhirService {

    /**
     * Prefix for every meta.profile value; resource() appends the profile name and document()
     * appends "DocumentBundle".
     */
    static final String PROFILE = "https://nrces.in/ndhm/fhir/r4/StructureDefinition/";
    static final String SNOMED = "http://snomed.info/sct";
    static final String LOINC = "http://loinc.org";
    static final String ICD10 = "http://hl7.org/fhir/sid/icd-10";
    static final String UCUM = "http://unitsofmeasure.org";
    static final String IDENTIFIER_TYPE =
            "https://nrces.in/ndhm/fhir/r4/CodeSystem/ndhm-identifier-type-code";
    static final String V2_0203 = "http://terminology.hl7.org/CodeSystem/v2-0203";
    /**
     * Identifier system for the medical-record-number identifier, whose value is the patient's
     * display id.
     */
    static final String PATIENT_ID = "https://emr.example/fhir/patient-id";

    private final ObjectMapper mapper;
    private final Jdbi jdbi;
    private final VisitService visits;
    private final PatientService patients;
    private final FormService forms;
    /**
     * Read only to decide whether temperature readings carry the Fahrenheit unit code.
     */
    private final app.clinic.setting.ClinicProfile profile;

    /**
     * The service holds only these collaborators and keeps no per-call state, so separate calls
     * share nothing but the database and settings they read.
     */
    FhirService(ObjectMapper mapper, Jdbi jdbi, VisitService visits, PatientService patients,
                FormService forms, app.clinic.setting.ClinicProfile profile) {
        this.mapper = mapper;
        this.jdbi = jdbi;
        this.visits = visits;
        this.patients = patients;
        this.forms = forms;
        this.profile = profile;
    }

    /** OPConsultRecord — the consultation summary. */
    public ObjectNode opConsult(String visitUuid) {
        VisitService.VisitDetail v = visits.detail(visitUuid, "doctor");
        // Built once per document, so the subject, encounter, author and custodian references
        // below all resolve to the same four bundle entries.
        Parts p = parts(v);
        // The type code passed here is read back by document() to derive the bundle id, so
        // changing it also changes the id of every exported consult document.
        ObjectNode composition = composition(v, p, "OPConsultRecord", "371530004",
                "Clinical consultation report", "Consultation Report");
        ArrayNode sections = composition.putArray("section");
        // Collects, in section order, every resource that a section references; document() appends
        // them after the composition and the four shared parts.
        List<ObjectNode> resources = new ArrayList<>();

        // Chief complaints — one Condition per consultation encounter's chief-complaint field.
        List<ObjectNode> ccs = new ArrayList<>();
        // Each encounter with a non-blank chief complaint gives its own Condition; two
        // consultation encounters with complaints give two Conditions. Any value type is turned
        // into text with String.valueOf.
        for (EncounterService.EncounterView ev : v.encounters()) {
            Object cc = ev.values().get("core:chief-complaint");
            if (cc == null || String.valueOf(cc).isBlank()) continue;
            ObjectNode c = resource("Condition", "Condition");
            c.set("clinicalStatus", concept("http://terminology.hl7.org/CodeSystem/condition-clinical", "active", "Active"));
            c.putObject("code").put("text", String.valueOf(cc));
            c.set("subject", ref(p.patient()));
            ccs.add(c);
        }
        // section() adds nothing when the list is empty, so a visit with no complaints has no such
        // section.
        section(sections, resources, "Chief complaints", SNOMED, "422843007", "Chief complaint section", ccs);

        // Observations, split by field code into vital signs and everything else.
        List<ObjectNode> exam = new ArrayList<>();
        List<ObjectNode> otherObs = new ArrayList<>();
        // observations() fills its first list with vital-sign observations and its second with lab
        // results and generic findings, so the "Physical examination" section below holds the
        // vitals.
        for (EncounterService.EncounterView ev : v.encounters())
            observations(ev, p, exam, otherObs);
        section(sections, resources, "Physical examination", SNOMED, "425044008", "Physical exam section", exam);
        section(sections, resources, "Other observations", SNOMED, "404684003", "Clinical finding", otherObs);

        // Diagnoses — one Condition per diagnosis, each referenced back from Encounter.diagnosis.
        List<ObjectNode> conditions = new ArrayList<>();
        // Adds the array to the shared Encounter, which document() later places in the bundle; the
        // array is removed again at the end of the loop if no diagnosis was added.
        ArrayNode encounterDiagnoses = p.encounter().putArray("diagnosis");
        for (DiagnosisService.DiagnosisView d : v.diagnoses()) {
            ObjectNode c = resource("Condition", "Condition");
            c.set("clinicalStatus", concept("http://terminology.hl7.org/CodeSystem/condition-clinical", "active", "Active"));
            // Only the exact certainty "provisional" gives a provisional status; any other value,
            // including null, is reported as confirmed.
            c.set("verificationStatus", concept("http://terminology.hl7.org/CodeSystem/condition-ver-status",
                    "provisional".equals(d.certainty()) ? "provisional" : "confirmed",
                    "provisional".equals(d.certainty()) ? "Provisional" : "Confirmed"));
            c.putArray("category").add(concept("http://terminology.hl7.org/CodeSystem/condition-category",
                    "encounter-diagnosis", "Encounter Diagnosis"));
            ObjectNode code = c.putObject("code");
            // The ICD-10 coding is added only for a non-blank code, but the text is always set.
            // For example, name "Sprain" with site "left ankle" gives "Sprain (left ankle)".
            if (d.icd10() != null && !d.icd10().isBlank())
                code.putArray("coding").addObject().put("system", ICD10).put("code", d.icd10()).put("display", d.name());
            code.put("text", d.site() == null ? d.name() : d.name() + " (" + d.site() + ")");
            c.set("subject", ref(p.patient()));
            c.set("encounter", ref(p.encounter()));
            conditions.add(c);
            // Encounter.diagnosis points at the Condition by its urn:uuid; the Condition reaches
            // the bundle only through the section() call below.
            encounterDiagnoses.addObject().set("condition", ref(c));
        }
        // Leaves no empty diagnosis array on the Encounter when the visit has no diagnoses.
        if (encounterDiagnoses.isEmpty()) p.encounter().remove("diagnosis");
        section(sections, resources, "Diagnosis", LOINC, "29548-5", "Diagnosis Narrative", conditions);

        // Advised investigations — ServiceRequest.
        String advised = text(v, "core:investigations-advised");
        if (advised != null) {
            // At most one ServiceRequest is made, carrying the whole advised text, with the
            // practitioner as requester.
            ObjectNode sr = resource("ServiceRequest", "ServiceRequest");
            sr.put("status", "active").put("intent", "order");
            sr.putObject("code").put("text", advised);
            sr.set("subject", ref(p.patient()));
            sr.set("requester", ref(p.practitioner()));
            section(sections, resources, "Investigation advice", SNOMED, "721963009", "Order document", List.of(sr));
        }

        // Medications.
        section(sections, resources, "Medications", SNOMED, "721912009", "Medication summary document",
                medications(v, p));

        // Follow up — Appointment, booked while the follow-up is due, fulfilled otherwise.
        if (v.followUp() != null && v.followUp().dueDate() != null) {
            ObjectNode a = resource("Appointment", "Appointment");
            a.put("status", "due".equals(v.followUp().status()) ? "booked" : "fulfilled");
            if (v.followUp().reason() != null) a.put("description", v.followUp().reason());
            // The due date must be an ISO local date such as yyyy-MM-dd; anything else makes
            // LocalDate.parse throw DateTimeParseException and the export fails.
            java.time.LocalDate due = java.time.LocalDate.parse(v.followUp().dueDate());
            // Both ends use the server's default zone, so with a +05:30 zone the slot runs from
            // T00:00+05:30 to T23:59:59+05:30 on the due day.
            java.time.ZoneId zone = java.time.ZoneId.systemDefault();
            var isoOffset = java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME;
            a.put("start", due.atStartOfDay(zone).toOffsetDateTime().format(isoOffset));
            a.put("end", due.atTime(23, 59, 59).atZone(zone).toOffsetDateTime().format(isoOffset));
            ArrayNode participants = a.putArray("participant");
            ObjectNode pp = participants.addObject();
            pp.set("actor", ref(p.patient()));
            pp.put("status", "accepted");
            section(sections, resources, "Follow up", SNOMED, "390906007", "Follow-up encounter", List.of(a));
        }

        // Advice — Composition.section has text, no entries.
        if (v.advice() != null && !v.advice().isBlank()) {
            ObjectNode advice = sections.addObject();
            advice.put("title", "Advice");
            narrative(advice, v.advice());
        }

        return document(v, p, composition, resources);
    }

    /** PrescriptionRecord — the prescription, on its own. A visit with no prescription is not found. */
    public ObjectNode prescription(String visitUuid) {
        VisitService.VisitDetail v = visits.detail(visitUuid, "doctor");
        // Checked before any resource is built, so a visit without prescriptions runs no
        // practitioner or settings queries.
        if (v.prescriptions().isEmpty())
            throw ApiException.notFound("This visit has no prescription.");
        Parts p = parts(v);
        ObjectNode composition = composition(v, p, "PrescriptionRecord", "440545006",
                "Prescription record", "Prescription");
        ArrayNode sections = composition.putArray("section");
        List<ObjectNode> resources = new ArrayList<>();
        // The section reuses the Composition's own type code and display.
        section(sections, resources, "Prescription", SNOMED, "440545006", "Prescription record",
                medications(v, p));
        return document(v, p, composition, resources);
    }

    /**
     * Patient record — a FHIR collection bundle of the patient and every OP consult the patient
     * has had.
     */
    public ObjectNode patientRecord(String patientUuid) {
        PatientService.PatientView pv = patients.get(patientUuid);
        ObjectNode bundle = mapper.createObjectNode();
        bundle.put("resourceType", "Bundle");
        // A random id on every call, unlike document bundles, whose ids are derived from the visit
        // and document type.
        bundle.put("id", UUID.randomUUID().toString());
        bundle.put("type", "collection");
        bundle.put("timestamp", Instant.now().toString());
        ArrayNode entries = bundle.putArray("entry");
        // The Patient id is the patient uuid, so this entry has the same id as the Patient that is
        // embedded again in each nested consult document.
        ObjectNode patient = patient(pv);
        entries.addObject().put("fullUrl", "urn:uuid:" + patient.get("id").asText())
                .set("resource", patient);
        // Each visit re-runs opConsult in full, including its visit, practitioner and settings
        // queries, so the cost grows with the number of visits; a visit with no recorded data
        // still yields a document.
        for (VisitService.VisitSummary s : visits.forPatient(patientUuid)) {
            ObjectNode doc = opConsult(s.uuid());
            entries.addObject().put("fullUrl", "urn:uuid:" + doc.get("id").asText())
                    .set("resource", doc);
        }
        return bundle;
    }

    // ---- builders -----------------------------------------------------------

    private record Parts(ObjectNode patient, ObjectNode practitioner, ObjectNode organization,
                         ObjectNode encounter) {
    }

    /**
     * Patient and Organization are built before the Encounter because ref() reads their ids when
     * the Encounter's subject and serviceProvider are set.
     */
    private Parts parts(VisitService.VisitDetail v) {
        ObjectNode patient = patient(v.patient());
        ObjectNode practitioner = practitioner(v.uuid());
        ObjectNode organization = organization();
        ObjectNode encounter = resource("Encounter", "Encounter");
        // Replaces the random id from resource() with the visit uuid, before any reference to the
        // Encounter is made, so the Encounter's fullUrl and every reference to it carry the visit
        // uuid.
        encounter.put("id", v.uuid());
        // In progress until the visit has ended or been closed.
        encounter.put("status", v.endedAt() == null && !v.closed() ? "in-progress" : "finished");
        encounter.putObject("class").put("system", "http://terminology.hl7.org/CodeSystem/v3-ActCode")
                .put("code", "AMB").put("display", "ambulatory");
        encounter.set("subject", ref(patient));
        // The period end is written only when the visit has an end time.
        ObjectNode period = encounter.putObject("period").put("start", v.startedAt());
        if (v.endedAt() != null) period.put("end", v.endedAt());
        encounter.set("serviceProvider", ref(organization));
        return new Parts(patient, practitioner, organization, encounter);
    }

    /**
     * The id is the patient uuid rather than a random one, so the Patient keeps the same id across
     * exports; the medical-record-number identifier is always the first identifier.
     */
    ObjectNode patient(PatientService.PatientView pv) {
        ObjectNode p = resource("Patient", "Patient");
        p.put("id", pv.uuid());
        ArrayNode identifiers = p.putArray("identifier");
        ObjectNode mrn = identifiers.addObject();
        mrn.set("type", concept(V2_0203, "MR", "Medical record number"));
        mrn.put("system", PATIENT_ID).put("value", pv.displayId());
        // ABDM patient identifiers, when the clinic has collected them.
        if (pv.identifiers() != null) {
            // A missing key leaves that identifier out.
            String abha = pv.identifiers().get("abha-number");
            if (abha != null) {
                ObjectNode id = identifiers.addObject();
                id.set("type", concept(IDENTIFIER_TYPE, "ABHA",
                        "Ayushman Bharat Health Account (ABHA) ID"));
                id.put("system", "https://healthid.abdm.gov.in").put("value", abha);
            }
            String address = pv.identifiers().get("abha-address");
            if (address != null) {
                ObjectNode id = identifiers.addObject();
                ObjectNode idType = concept(IDENTIFIER_TYPE, "OIN", "Other identifier");
                idType.put("text", "ABHA address");
                id.set("type", idType);
                id.put("system", "https://healthid.abdm.gov.in/abha-address").put("value", address);
            }
        }
        ObjectNode name = p.putArray("name").addObject().put("text", pv.name());
        if (pv.familyName() != null) name.put("family", pv.familyName());
        if (pv.givenName() != null) name.putArray("given").add(pv.givenName());
        // A null sex leaves gender out; "M", "F" and "O" map directly, and any other code becomes
        // "unknown".
        if (pv.sex() != null)
            p.put("gender", switch (pv.sex()) {
                case "M" -> "male";
                case "F" -> "female";
                case "O" -> "other";
                default -> "unknown";
            });
        if (pv.birthdate() != null) p.put("birthDate", pv.birthdate());
        if (pv.phone() != null)
            p.putArray("telecom").addObject().put("system", "phone").put("value", pv.phone()).put("use", "mobile");
        if (pv.address() != null) p.putArray("address").addObject().put("text", pv.address());
        return p;
    }

    /** The doctor who attended the visit, or else the user who created it.
     *  Identifier: the registration number when the doctor has one, otherwise the practitioner
     *  id under the clinic's own practitioner-id system. */
    private ObjectNode practitioner(String visitUuid) {
        record Doctor(String uuid, String name, String title, String qualifications,
                      String registration, String council) {
        }
        // coalesce picks the attending user and falls back to the creator; the result is empty
        // when no visit has this uuid or no user row matches.
        Optional<Doctor> doc = jdbi.withHandle(h -> h.createQuery("""
                SELECT u.uuid, u.display_name, u.title, u.qualifications, u.registration_no, u.registration_council
                FROM visit v JOIN user_account u ON u.id = coalesce(v.attended_by, v.created_by)
                WHERE v.uuid = :uuid""")
                .bind("uuid", visitUuid)
                .map((rs, ctx) -> new Doctor(rs.getString(1), rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getString(5), rs.getString(6)))
                .findOne());
        ObjectNode pr = resource("Practitioner", "Practitioner");
        // Without a doctor row, the id is a name-based UUID from a fixed string, so every such
        // export shares one practitioner id.
        pr.put("id", doc.map(Doctor::uuid)
                .orElse(UUID.nameUUIDFromBytes("practitioner".getBytes(StandardCharsets.UTF_8)).toString()));
        ObjectNode identifier = pr.putArray("identifier").addObject();
        identifier.set("type", concept(V2_0203, "MD", "Medical License number"));
        // A blank registration number counts as missing.
        String registration = doc.map(Doctor::registration).filter(s -> s != null && !s.isBlank()).orElse(null);
        if (registration != null) {
            // A registration identifier has no system; the council, when non-blank, is shown as
            // the assigner.
            identifier.put("value", registration);
            doc.map(Doctor::council).filter(s -> s != null && !s.isBlank())
                    .ifPresent(c -> identifier.putObject("assigner").put("display", c));
        } else {
            // The fallback identifier reuses the practitioner id set above.
            identifier.put("system", "https://emr.example/fhir/practitioner-id")
                    .put("value", pr.get("id").asText());
        }
        doc.ifPresent(d -> {
            ObjectNode name = pr.putArray("name").addObject().put("text", d.name());
            if (d.title() != null) name.putArray("prefix").add(d.title());
            if (d.qualifications() != null)
                pr.putArray("qualification").addObject().putObject("code").put("text", d.qualifications());
        });
        // The placeholder name appears only when no doctor row was found; a found row always sets
        // a name, even if its display name is null.
        if (!pr.has("name")) pr.putArray("name").addObject().put("text", "Doctor");
        return pr;
    }

    private ObjectNode organization() {
        // Reads all settings as a key-to-value map for this one export.
        Map<String, String> s = jdbi.withExtension(app.clinic.setting.SettingDao.class,
                app.clinic.setting.SettingDao::all);
        ObjectNode o = resource("Organization", "Organization");
        // The id is a name-based UUID from the clinic's name, so it stays the same across exports.
        String name = s.getOrDefault("clinic.name", "Clinic");
        o.put("id", UUID.nameUUIDFromBytes(("clinic:" + name).getBytes(StandardCharsets.UTF_8)).toString());
        ObjectNode identifier = o.putArray("identifier").addObject();
        identifier.set("type", concept(V2_0203, "PRN", "Provider number"));
        // A blank registration number counts as missing, so the clinic's own id system is used
        // instead.
        String reg = s.get("clinic.registration-no");
        if (reg != null && !reg.isBlank()) {
            identifier.put("value", reg);
        } else {
            identifier.put("system", "https://emr.example/fhir/organization-id")
                    .put("value", o.get("id").asText());
        }
        o.put("name", name);
        if (s.get("clinic.phone") != null)
            o.putArray("telecom").addObject().put("system", "phone").put("value", s.get("clinic.phone")).put("use", "work");
        String address = Stream.of(
                        s.get("clinic.address"), s.get("clinic.city"), s.get("clinic.postal-code"))
                .filter(x -> x != null && !x.isBlank())
                .map(x -> x.replaceAll("\\s*\\n\\s*", ", "))
                .collect(Collectors.joining(", "));
        // When every part is missing or blank, no address is written.
        if (!address.isEmpty()) o.putArray("address").addObject().put("text", address);
        return o;
    }

    private ObjectNode composition(VisitService.VisitDetail v, Parts p, String profileName,
                                   String typeCode, String typeDisplay, String title) {
        // profileName sets only meta.profile; the resource type is always Composition.
        ObjectNode c = resource("Composition", profileName);
        c.put("status", "final");
        ObjectNode type = concept(SNOMED, typeCode, typeDisplay);
        c.set("type", type);
        c.set("subject", ref(p.patient()));
        c.set("encounter", ref(p.encounter()));
        // The end time is preferred and the start time is used while the visit has no end.
        c.put("date", v.endedAt() != null ? v.endedAt() : v.startedAt());
        c.putArray("author").add(ref(p.practitioner()));
        c.put("title", title);
        c.set("custodian", ref(p.organization()));
        return c;
    }

    /**
     * Split one consultation encounter's readings by field code: vital signs (incl. blood
     * pressure as a panel) go to {@code vitals}; laboratory results and the remaining findings
     * go to {@code other}. Fields without a LOINC entry become generic exam observations,
     * labelled from the form, or with the field code when the form has no label for it.
     */
    private void observations(EncounterService.EncounterView e, Parts p,
                              List<ObjectNode> vitals, List<ObjectNode> other) {
        // Labels come from the encounter's form; when no form is found the map is empty and each
        // label falls back to the field code.
        Map<String, String> labels = forms.find(e.formCode())
                .map(forms::fieldLabels).orElse(Map.of());
        Object sys = e.values().get("core:bp-systolic");
        Object dia = e.values().get("core:bp-diastolic");
        // A panel is made when either reading is numeric, and each numeric side becomes a
        // component; a non-numeric reading is skipped by the loop below too, so it gives no
        // observation at all.
        if (sys instanceof Number || dia instanceof Number) {
            ObjectNode bp = observation(p, e, "vital-signs");
            bp.set("code", concept(LOINC, "85354-9", "Blood pressure panel with all children optional"));
            ArrayNode components = bp.putArray("component");
            if (sys instanceof Number s) {
                ObjectNode c = components.addObject();
                c.set("code", concept(LOINC, "8480-6", "Systolic blood pressure"));
                c.set("valueQuantity", quantity(s, "mm[Hg]"));
            }
            if (dia instanceof Number d) {
                ObjectNode c = components.addObject();
                c.set("code", concept(LOINC, "8462-4", "Diastolic blood pressure"));
                c.set("valueQuantity", quantity(d, "mm[Hg]"));
            }
            vitals.add(bp);
        }
        // Observations are added in the iteration order of the values map.
        e.values().forEach((code, v) -> {
            // Blood pressure is handled above, and chief complaint and investigations advised are
            // handled by opConsult; null and blank values give no observation.
            if (code.equals("core:bp-systolic") || code.equals("core:bp-diastolic")
                    || code.equals("core:chief-complaint") || code.equals("core:investigations-advised")
                    || v == null || String.valueOf(v).isBlank()) return;
            Vital vital = VITALS.get(code);
            // A table entry applies only to a numeric value; a known vital with a text value falls
            // through to a generic exam observation.
            if (vital != null && v instanceof Number n) {
                ObjectNode o = observation(p, e, "vital-signs");
                o.set("code", concept(LOINC, vital.loinc(), vital.display()));
                // Only the unit code changes to degF; the number is written as recorded and is not
                // converted.
                boolean fahrenheit = code.equals("core:temperature") && profile.country().fahrenheit();
                o.set("valueQuantity", quantity(n, fahrenheit ? "[degF]" : vital.unit()));
                vitals.add(o);
                return;
            }
            Vital lab = LABS.get(code);
            if (lab != null && v instanceof Number n) {
                ObjectNode o = observation(p, e, "laboratory");
                o.set("code", concept(LOINC, lab.loinc(), lab.display()));
                o.set("valueQuantity", quantity(n, lab.unit()));
                other.add(o);
                return;
            }
            ObjectNode o = observation(p, e, "exam");
            // The text names the finding: form title, field label.
            String label = labels.getOrDefault(code, code);
            // With a form title "Eye exam" and label "Pupils", the text is "Eye exam: Pupils";
            // without a title it is just the label.
            o.putObject("code").put("text", e.formTitle() == null ? label : e.formTitle() + ": " + label);
            // The displayed reading when the field has one, the raw value otherwise.
            String shown = e.display() == null ? null : e.display().get(code);
            o.put("valueString", shown != null ? shown : String.valueOf(v));
            other.add(o);
        });
    }

    /** A LOINC code, its display and UCUM unit. Blood pressure is built as a panel above. */
    private record Vital(String loinc, String display, String unit) {
    }

    /**
     * Map.of builds an immutable map and rejects duplicate keys when the class is loaded; Map.of
     * accepts at most ten pairs.
     */
    private static final Map<String, Vital> VITALS = Map.of(
            "core:weight",            new Vital("29463-7", "Body weight", "kg"),
            "core:height",            new Vital("8302-2", "Body height", "cm"),
            "core:bmi",               new Vital("39156-5", "Body mass index (BMI) [Ratio]", "kg/m2"),
            "core:pulse",             new Vital("8867-4", "Heart rate", "/min"),
            "core:temperature",       new Vital("8310-5", "Body temperature", "Cel"),
            "core:resp-rate",         new Vital("9279-1", "Respiratory rate", "/min"),
            "core:spo2",              new Vital("59408-5", "Oxygen saturation in Arterial blood by Pulse oximetry", "%"),
            "core:blood-sugar-random", new Vital("2339-0", "Glucose [Mass/volume] in Blood", "mg/dL"));

    /** Lab results with their LOINC codes and UCUM units. */
    private static final Map<String, Vital> LABS = Map.of(
            "core:haemoglobin", new Vital("718-7", "Hemoglobin [Mass/volume] in Blood", "g/dL"),
            "core:sugar-fasting", new Vital("1558-6", "Fasting glucose [Mass/volume] in Serum or Plasma", "mg/dL"),
            "core:sugar-pp", new Vital("1521-4", "Glucose [Mass/volume] in Serum or Plasma --2 hours post meal", "mg/dL"),
            "core:hba1c", new Vital("4548-4", "Hemoglobin A1c/Hemoglobin.total in Blood", "%"),
            "core:creatinine", new Vital("2160-0", "Creatinine [Mass/volume] in Serum or Plasma", "mg/dL"),
            "core:cholesterol", new Vital("2093-3", "Cholesterol [Mass/volume] in Serum or Plasma", "mg/dL"),
            "core:ldl", new Vital("2089-1", "Cholesterol in LDL [Mass/volume] in Serum or Plasma", "mg/dL"),
            "core:hdl", new Vital("2085-9", "Cholesterol in HDL [Mass/volume] in Serum or Plasma", "mg/dL"),
            "core:triglycerides", new Vital("2571-8", "Triglyceride [Mass/volume] in Serum or Plasma", "mg/dL"),
            "core:tsh", new Vital("3016-3", "Thyrotropin [Units/volume] in Serum or Plasma", "m[IU]/L"));

    /**
     * The category code is used as given; any code other than vital-signs or laboratory gets the
     * display "Exam".
     */
    private ObjectNode observation(Parts p, EncounterService.EncounterView e, String category) {
        ObjectNode o = resource("Observation", "Observation");
        o.put("status", "final");
        ArrayNode cats = o.putArray("category");
        String display = switch (category) {
            case "vital-signs" -> "Vital Signs";
            case "laboratory" -> "Laboratory";
            default -> "Exam";
        };
        cats.add(concept("http://terminology.hl7.org/CodeSystem/observation-category", category, display));
        o.set("subject", ref(p.patient()));
        // The effective time is the encounter's own time, not the visit start.
        o.put("effectiveDateTime", e.encounterAt());
        o.putArray("performer").add(ref(p.practitioner()));
        return o;
    }

    /**
     * Gives one MedicationRequest per prescription in order; no prescriptions gives an empty list,
     * and section() then adds nothing.
     */
    private List<ObjectNode> medications(VisitService.VisitDetail v, Parts p) {
        List<ObjectNode> out = new ArrayList<>();
        for (PrescriptionService.PrescriptionView m : v.prescriptions()) {
            ObjectNode r = resource("MedicationRequest", "MedicationRequest");
            r.put("status", "active").put("intent", "order");
            r.putObject("medicationCodeableConcept").put("text", m.drugName());
            r.set("subject", ref(p.patient()));
            r.set("encounter", ref(p.encounter()));
            // Every request is dated with the visit start time.
            r.put("authoredOn", v.startedAt());
            r.set("requester", ref(p.practitioner()));
            // A unit without a dose is dropped, and a dose without a unit stands alone.
            String dose = m.dose() == null ? null : m.dose() + (m.doseUnit() == null ? "" : " " + m.doseUnit());
            // For example, dose 500 with unit "mg", route "oral", frequency "twice daily" and
            // duration "5 days" give "500 mg · oral · twice daily · for 5 days". Instructions
            // appear both here and as additionalInstruction.
            String line = Stream.of(dose, m.route(), m.frequency(),
                            m.duration() == null ? null : "for " + m.duration(),
                            m.site(), m.instructions())
                    .filter(x -> x != null && !x.isBlank())
                    .collect(Collectors.joining(" · "));
            ObjectNode dosage = r.putArray("dosageInstruction").addObject().put("text", line);
            if (m.instructions() != null)
                dosage.putArray("additionalInstruction").addObject().put("text", m.instructions());
            if (m.route() != null) dosage.putObject("route").put("text", m.route());
            out.add(r);
        }
        return out;
    }

    /** Assemble the document bundle; entry 0 the composition, then the resources it references. */
    private ObjectNode document(VisitService.VisitDetail v, Parts p, ObjectNode composition,
                                List<ObjectNode> resources) {
        // Drop an empty section array.
        if (composition.path("section").isEmpty()) composition.remove("section");
        // The bundle is built after any empty section array has been removed, so the Composition
        // never carries an empty section list.
        ObjectNode bundle = mapper.createObjectNode();
        // Stable across re-exports: the document's identity is (visit, document type).
        String docType = composition.path("type").path("coding").path(0).path("code").asText();
        // A name-based UUID of the visit uuid and the type code, so re-exporting the same document
        // keeps its id while the consult and the prescription of one visit get different ids.
        String bundleId = UUID.nameUUIDFromBytes((v.uuid() + ":" + docType).getBytes(StandardCharsets.UTF_8)).toString();
        bundle.put("resourceType", "Bundle");
        bundle.put("id", bundleId);
        // versionId is always "1"; lastUpdated and the timestamp below come from two separate
        // Instant.now() calls and may differ slightly.
        bundle.putObject("meta")
                .put("versionId", "1")
                .put("lastUpdated", Instant.now().toString())
                .putArray("profile").add(PROFILE + "DocumentBundle");
        bundle.putObject("identifier")
                .put("system", "https://emr.example/fhir/document")
                .put("value", bundleId);
        bundle.put("type", "document");
        bundle.put("timestamp", Instant.now().toString());
        ArrayNode entries = bundle.putArray("entry");
        // The Composition has to come first, then the four shared parts, then the section
        // resources; every resource needs an id, because the fullUrl is built from it.
        List<ObjectNode> all = new ArrayList<>();
        all.add(composition);
        all.add(p.patient());
        all.add(p.practitioner());
        all.add(p.organization());
        all.add(p.encounter());
        all.addAll(resources);
        for (ObjectNode r : all)
            entries.addObject().put("fullUrl", "urn:uuid:" + r.get("id").asText()).set("resource", r);
        return bundle;
    }

    /**
     * Every resource starts with a random id, so the resources that get no fixed id differ on each
     * export.
     */
    private ObjectNode resource(String type, String profileName) {
        ObjectNode r = mapper.createObjectNode();
        r.put("resourceType", type);
        r.put("id", UUID.randomUUID().toString());
        r.putObject("meta").putArray("profile").add(PROFILE + profileName);
        return r;
    }

    /**
     * The resource must already carry an id and a resourceType; if either is missing, get()
     * returns null and asText() throws a NullPointerException.
     */
    private ObjectNode ref(ObjectNode resource) {
        return mapper.createObjectNode()
                .put("reference", "urn:uuid:" + resource.get("id").asText())
                .put("type", resource.get("resourceType").asText());
    }

    /**
     * A concept with exactly one coding and no text; callers add text themselves where it is
     * needed.
     */
    private ObjectNode concept(String system, String code, String display) {
        ObjectNode c = mapper.createObjectNode();
        c.putArray("coding").addObject().put("system", system).put("code", code).put("display", display);
        return c;
    }

    /**
     * The value is written as a double, so a reading of 72 becomes 72.0; the unit string serves as
     * both the display unit and the UCUM code.
     */
    private ObjectNode quantity(Number value, String unit) {
        return mapper.createObjectNode()
                .put("value", value.doubleValue())
                .put("unit", unit)
                .put("system", UCUM)
                .put("code", unit);
    }

    /** Add a composition section; entries become Composition.section.entry references. */
    private void section(ArrayNode sections, List<ObjectNode> all, String title,
                         String system, String code, String display, List<ObjectNode> entries) {
        // An empty list adds neither a section nor any resource to the bundle list.
        if (entries.isEmpty()) return;
        ObjectNode node = sections.addObject();
        node.put("title", title);
        node.set("code", concept(system, code, display));
        ArrayNode refs = node.putArray("entry");
        for (ObjectNode e : entries) {
            // Each reference and its resource are added together, so every section entry resolves
            // to an entry in the bundle.
            refs.add(ref(e));
            all.add(e);
        }
    }

    private static void narrative(ObjectNode section, String text) {
        // "&" is replaced first so the entities added by the next replacements are not escaped
        // twice. For example, "a<b & c" becomes "a&lt;b &amp; c".
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // Quotes need no escaping here because the text sits in element content, not in an
        // attribute.
        section.putObject("text").put("status", "generated")
                .put("div", "<div xmlns=\"http://www.w3.org/1999/xhtml\">" + escaped + "</div>");
    }

    /**
     * Returns the first non-blank value for the field across the encounters in order, or null when
     * none has one.
     */
    private static String text(VisitService.VisitDetail v, String code) {
        for (EncounterService.EncounterView ev : v.encounters()) {
            Object x = ev.values().get(code);
            if (x != null && !String.valueOf(x).isBlank()) return String.valueOf(x);
        }
        return null;
    }
}
