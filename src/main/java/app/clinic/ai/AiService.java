/*
 * Turns a clinic's records into prompts for a language-model service, and turns the answers back
 * into form values or text for the doctor. Each task builds a system prompt and a user prompt:
 * filling a form from notes or an attached paper, drafting a letter, writing patient instructions,
 * or answering a question. It sends them through AiGateway with the Service from service(), which
 * first applies the host's daily limit and the clinic's switch. Where a patient is involved, a
 * Deidentifier replaces the name before sending and restores it on the answer. Each completed task
 * writes an "ai_" audit row, and usedToday() counts those rows. With preview set, the prompt comes
 * back without any call or audit row. Settings come either from the host's configuration, which
 * makes them read-only, or from the clinic's setting rows.
 */
package app.clinic.ai;

import app.clinic.attachment.AttachmentService;
import app.clinic.audit.AuditDao;
import app.clinic.concept.ConceptService;
import app.clinic.concept.ConceptView;
import app.clinic.diagnosis.DiagnosisService;
import app.clinic.followup.FollowUpService;
import app.clinic.form.FormChanges;
import app.clinic.form.FormDefinition;
import app.clinic.form.FormService;
import app.clinic.patient.PatientService;
import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;
import app.clinic.prescription.PrescriptionService;
import app.clinic.setting.SettingDao;
import app.clinic.visit.EncounterService;
import app.clinic.visit.VisitRow;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.eclipse.microprofile.config.ConfigProvider;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;

/**
 * The AI assistant of this clinic.
 *
 * <p>It puts what the doctor typed, said or attached into the fields of an open form, drafts a
 * referral letter, a visit summary or instructions for the patient from a recorded visit, and answers
 * the doctor's questions. The patient's name goes out as [PATIENT] and is put back on the answer.
 *
 * <p>The assistant runs either with the host's configuration or after a doctor switched it on in the
 * clinic's settings; each switch is written to the audit log.
 */
@ApplicationScoped
public class AiService {

    /**
     * Every field is final and set once by the constructor, so the service keeps no mutable state
     * of its own. Switches, keys and usage live in the database tables and the host's
     * configuration, and each method reads them afresh.
     */
    private final Jdbi jdbi;
    private final ObjectMapper mapper;
    private final AiGateway gateway;
    private final PatientService patients;
    private final EncounterService encounters;
    private final DiagnosisService diagnoses;
    private final PrescriptionService prescriptions;
    private final FollowUpService followUps;
    private final FormService forms;
    private final ConceptService concepts;
    private final AttachmentService attachments;

    /**
     * Package-private constructor through which the container supplies the collaborators. The
     * order of the assignments has no effect.
     */
    AiService(
            Jdbi jdbi,
            ObjectMapper mapper,
            AiGateway gateway,
            PatientService patients,
            EncounterService encounters,
            DiagnosisService diagnoses,
            PrescriptionService prescriptions,
            FollowUpService followUps,
            FormService forms,
            ConceptService concepts,
            AttachmentService attachments) {
        this.attachments = attachments;
        this.jdbi = jdbi;
        this.mapper = mapper;
        this.gateway = gateway;
        this.patients = patients;
        this.encounters = encounters;
        this.diagnoses = diagnoses;
        this.prescriptions = prescriptions;
        this.followUps = followUps;
        this.forms = forms;
        this.concepts = concepts;
    }

    // -------- The doctor's switch. --------

    public record SettingsView(
            boolean enabled,
            String provider,
            String model,
            String defaultModel,
            String url,
            boolean hasKey,
            String agreed,
            boolean auto,
            boolean dictation,
            List<String> languages,
            boolean fixed,
            int dailyLimit,
            int usedToday) {}

    /**
     * Input from the settings form. A blank apiKey means "keep the stored key" in save() and "use
     * the stored key" in models(). url only counts when provider is "other".
     */
    public record SettingsInput(
            boolean enabled, String provider, String model, String url, String apiKey, boolean dictation) {}

    /** The languages offered for instructions for the patient. */
    static final List<String> LANGUAGES = List.of(
            "Hindi", "Marathi", "Gujarati", "Bengali", "Tamil", "Telugu", "Kannada", "Malayalam",
            "Punjabi", "Urdu", "Odia", "Assamese", "Simple English");

    /** A configuration value set by the host, stripped, or empty where it is missing or blank. */
    private static Optional<String> config(String key) {
        // Reads the host's configuration on each call, so a changed value takes effect without a
        // restart of this bean. A value of only spaces counts as missing, the same as an absent
        // key.
        return ConfigProvider.getConfig().getOptionalValue(key, String.class).map(String::strip).filter(v -> !v.isEmpty());
    }

    /** Whether the host runs the assistant for this clinic, and the doctor has nothing to set. */
    public static boolean fixed() {
        // The key alone decides whether the host runs the assistant. Provider, model, url and
        // dictation from the host are optional and fall back to defaults where they are read.
        return config("clinic.ai.api-key").isPresent();
    }

    /** The host's limit on requests a day for this clinic, 0 for none. */
    private static int dailyLimit() {
        // Any setting that does not parse as an int yields 0, which means no limit. A negative
        // number is clamped to 0. For example, "200" gives 200, while "-5" and "abc" both give 0.
        return config("clinic.ai.daily-limit").map(v -> {
            try {
                return Math.max(0, Integer.parseInt(v));
            } catch (NumberFormatException e) {
                return 0;
            }
        }).orElse(0);
    }

    /** Requests spent today, counted from the audit log. */
    private int usedToday() {
        // The day starts at local midnight in the JVM's default zone. The LIKE pattern escapes the
        // underscore so that it matches a literal "_" rather than any character. Switching the
        // assistant on or off is excluded, but every other "ai_" action counts, including
        // ai_ask_general.
        String since = Clock.format(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
        return jdbi.withHandle(h -> h.createQuery(
                        "SELECT count(*) FROM audit_log WHERE action LIKE 'ai\\_%' ESCAPE '\\' AND action NOT IN ('ai_on', 'ai_off') AND at >= :since")
                .bind("since", since)
                .mapTo(Integer.class)
                .one());
    }

    /**
     * Builds what the settings screen shows. In the host-run case it reports the host's values;
     * otherwise it reports the clinic's stored rows. The per-doctor auto preference and the day's
     * usage appear in both cases.
     */
    public SettingsView settings(long userId) {
        // All setting rows are loaded once as a map, and each ai.* value below is looked up in it.
        Map<String, String> s = jdbi.withExtension(SettingDao.class, SettingDao::all);
        boolean auto = jdbi.withHandle(h -> h.createQuery("SELECT value FROM user_preference WHERE user_id = :user AND key = :key")
                        .bind("user", userId)
                        .bind("key", "ai.auto")
                        .mapTo(String.class)
                        .findOne())
                .map("true"::equals)
                .orElse(false);
        // usedToday() runs a count query, so it is skipped when there is no limit and used is
        // reported as 0.
        int limit = dailyLimit();
        // With limit 0 the count is never queried; with limit 50 and 12 logged requests the view
        // shows 12 of 50.
        int used = limit > 0 ? usedToday() : 0;

        if (fixed()) {
            // The host's provider and key: the doctor sees that the assistant works, and nothing
            // else in this form, because there is nothing for the doctor to decide.
            String provider = config("clinic.ai.provider").orElse("claude");
            // The url is withheld and hasKey is reported as true, because the key lives in the
            // host's configuration, not in the clinic's rows. The agreed text names the host
            // instead of a doctor.
            return new SettingsView(
                    true,
                    provider,
                    config("clinic.ai.model").orElse(null),
                    AiGateway.DEFAULT_MODEL.get(provider),
                    null,
                    true,
                    "the host of this clinic",
                    auto,
                    config("clinic.ai.dictation").map("true"::equalsIgnoreCase).orElse(false),
                    LANGUAGES,
                    true,
                    limit,
                    used);
        }
        // A clinic that never saved settings shows the provider as "claude". The default model is
        // then looked up for that provider.
        String provider = s.getOrDefault("ai.provider", "claude");
        return new SettingsView(
                "true".equals(s.get("ai.enabled")),
                provider,
                blankToNull(s.get("ai.model")),
                AiGateway.DEFAULT_MODEL.get(provider),
                blankToNull(s.get("ai.url")),
                blankToNull(s.get("ai.api-key")) != null,
                blankToNull(s.get("ai.agreed")),
                auto,
                "true".equals(s.get("ai.dictation")),
                LANGUAGES,
                false,
                limit,
                used);
    }

    /**
     * Validates the input, writes every ai.* row and the audit entry in one transaction, then
     * re-reads the settings. It throws forbidden when the host runs the assistant, because those
     * values cannot be changed here.
     */
    public SettingsView save(SettingsInput in, long userId, String userName) {
        if (fixed()) throw ApiException.forbidden(FIXED);
        // The provider must be one of the four known names. Null input or a null provider fails
        // with the same message.
        if (in == null || in.provider() == null || !Set.of("claude", "openai", "gemini", "other").contains(in.provider()))
            throw ApiException.invalid("provider", "Choose the AI service.");
        // The state before saving is needed twice: to decide whether a blank key keeps the stored
        // one, and to detect an off-to-on switch for ai.agreed.
        SettingsView before = settings(userId);
        // Any provider other than "other" is served by AiGateway with its own address, so only
        // "other" needs a url and a model typed in.
        boolean other = "other".equals(in.provider());

        // A url typed for a named provider is dropped, so the stored ai.url is cleared below.
        String url = other ? blankToNull(in.url()) : null;
        String model = blankToNull(in.model());
        // A blank key field keeps the stored key, as long as the provider stays the same.
        String newKey = blankToNull(in.apiKey());
        // Example: stored provider "openai" with a key, input "openai" with a blank key gives
        // keepsKey true. Input "gemini" with a blank key gives false, because the old key belongs
        // to another service.
        boolean keepsKey = newKey == null && before.hasKey() && before.provider().equals(in.provider());

        // The checks run only when switching on or staying on. Saving with enabled false stores
        // whatever was typed, without checking it.
        if (in.enabled()) {
            if (other && (url == null || !url.matches("https?://\\S+")))
                throw ApiException.invalid("url", "Enter the address of the service, starting with http:// or https://.");
            // For "other" no default model is looked up in service(), so a name must be typed.
            if (other && model == null) throw ApiException.invalid("model", "Enter the name of the model.");
            // "other" may run without a key; the named providers need a new key or one kept from
            // before.
            if (!other && newKey == null && !keepsKey)
                throw ApiException.invalid("apiKey", "Enter the key of your account with the service.");
        }

        // One timestamp is shared by all rows and the audit entry, so they read as a single
        // change.
        String now = Clock.now();
        // The setting rows and the audit entry are committed together; a failure in any put leaves
        // the old settings in place.
        jdbi.useTransaction(h -> {
            SettingDao dao = h.attach(SettingDao.class);
            // Each value is stored as text, and blank values as "", which blankToNull turns back
            // into null when read.
            dao.put("ai.enabled", String.valueOf(in.enabled()), now, userId);
            dao.put("ai.provider", in.provider(), now, userId);
            dao.put("ai.model", model == null ? "" : model, now, userId);
            // The address is kept only for "other"; any other provider clears it.
            dao.put("ai.url", url == null ? "" : url, now, userId);
            // The dictation flag is saved as given, whatever the enabled state.
            dao.put("ai.dictation", String.valueOf(in.dictation()), now, userId);
            // The key row is left alone only when the key is kept. Switching provider with a blank
            // key writes "", which clears the old key, so it cannot be sent to a different
            // service.
            if (newKey != null || !keepsKey) dao.put("ai.api-key", newKey == null ? "" : newKey, now, userId);

            // Recorded each time the assistant is switched on: who took the responsibility, and when.
            if (in.enabled() && !before.enabled())
                dao.put("ai.agreed", userName + ", " + LocalDate.now().format(DATE), now, userId);
            // An audit row is written on every save, not only on a change of state. Its action
            // ai_on or ai_off is excluded from the daily count.
            h.attach(AuditDao.class).log(now, userId, in.enabled() ? "ai_on" : "ai_off", "setting", in.provider(), null);
        });
        // Re-reading gives the caller the stored state, including the ai.agreed text just written.
        return settings(userId);
    }

    /**
     * Sets whether this doctor's notes go out the moment dictation stops. A preference on the doctor,
     * not on the clinic.
     */
    public SettingsView setAuto(boolean auto, long userId) {
        // An upsert keyed on (user_id, key): the first call inserts the row, and later calls
        // overwrite the value and its time.
        jdbi.useHandle(h -> h.createUpdate("INSERT INTO user_preference (user_id, key, value, updated_at) VALUES (:user, :key, :value, :now)\n"
                        + "ON CONFLICT (user_id, key) DO UPDATE SET value = excluded.value, updated_at = excluded.updated_at")
                .bind("user", userId)
                .bind("key", "ai.auto")
                .bind("value", String.valueOf(auto))
                .bind("now", Clock.now())
                .execute());
        // Returns the whole settings view so that the screen can refresh in one response.
        return settings(userId);
    }

    /** The models this account can use, asked of the provider. */
    public List<String> models(SettingsInput in) {
        // Asks the provider for its model list before the settings are saved, so the doctor can
        // pick a model that exists for this key. It does not go through service(), so neither the
        // daily limit nor the switch applies.
        if (fixed()) throw ApiException.forbidden(FIXED);
        if (in == null || in.provider() == null) throw ApiException.invalid("provider", "Choose the AI service.");
        // A blank key means the stored one, when the provider is the stored one.
        Map<String, String> s = jdbi.withExtension(SettingDao.class, SettingDao::all);
        String key = blankToNull(in.apiKey());
        // The stored key is reused only for the same provider as stored, for the same reason as
        // keepsKey in save().
        if (key == null && in.provider().equals(s.get("ai.provider"))) key = blankToNull(s.get("ai.api-key"));

        boolean other = "other".equals(in.provider());
        // blankToNull runs first, so strip() is never reached with a null url.
        if (other && (blankToNull(in.url()) == null || !in.url().strip().matches("https?://\\S+")))
            throw ApiException.invalid("url", "Enter the address of the service first.");
        if (!other && key == null) throw ApiException.invalid("apiKey", "Enter the key of your account first.");
        // No model is given, because the request lists models rather than using one. The url is
        // passed stripped, or null when blank, whichever provider is chosen.
        return gateway.models(new AiGateway.Service(in.provider(), null, key, blankToNull(in.url())));
    }

    /** A round trip with the stored settings, to check the connection. */
    public Draft test() {
        // This goes through service(), so it fails when the assistant is switched off or the daily
        // limit is reached. It calls no used(), so a test does not add to the daily count.
        String answer = gateway.complete(
                service(), "You are checking a connection for a clinic's software.", "Answer with the single word: working", null, false);
        // The reply is returned with no sent text, since no patient data went out.
        return new Draft(answer.strip(), null);
    }

    /** The provider, the model and the key that the next request goes out with. */
    private AiGateway.Service service() {
        // The limit is checked before anything else, so host-run clinics are capped too. The check
        // happens before the request, so the request that reaches the limit still goes out.
        int limit = dailyLimit();
        // Example: with limit 100 and 100 audit rows today, the request is refused with 429 until
        // local midnight resets the count.
        if (limit > 0 && usedToday() >= limit)
            throw new ApiException(Response.Status.TOO_MANY_REQUESTS,
                    "The AI assistant of this clinic has reached its limit of " + limit + " requests for today. It works again tomorrow.");
        // In the host-run case the clinic's ai.enabled row is ignored entirely.
        if (fixed()) {
            String provider = config("clinic.ai.provider").orElse("claude");
            // fixed() has just confirmed that the key is present, so orElseThrow cannot fail here.
            // A missing host model falls back to the provider's default.
            return new AiGateway.Service(
                    provider,
                    config("clinic.ai.model").orElse(AiGateway.DEFAULT_MODEL.get(provider)),
                    config("clinic.ai.api-key").orElseThrow(),
                    config("clinic.ai.url").orElse(null));
        }
        // Settings are read on every request, so a save takes effect on the next call without any
        // cache.
        Map<String, String> s = jdbi.withExtension(SettingDao.class, SettingDao::all);
        // Anything but the exact text "true", including a missing row, counts as switched off.
        if (!"true".equals(s.get("ai.enabled")))
            throw ApiException.badRequest("The AI assistant is switched off. A doctor switches it on in Clinic settings → AI assistant.");
        String provider = s.getOrDefault("ai.provider", "claude");
        String model = blankToNull(s.get("ai.model"));
        // A blank stored model falls back to the provider's default, while the key and url may be
        // null, as allowed for "other".
        return new AiGateway.Service(
                provider, model == null ? AiGateway.DEFAULT_MODEL.get(provider) : model, blankToNull(s.get("ai.api-key")), blankToNull(s.get("ai.url")));
    }

    // -------- Filling a form from free text. --------

    public record Draft(String text, String sent) {}

    /**
     * values maps concept codes to converted values for the form, filled holds the concept names
     * to show the doctor, unplaced is the model's leftover text with the name restored, and sent
     * is the prompt as sent.
     */
    public record Filled(Map<String, Object> values, List<String> filled, String unplaced, String sent) {}

    /**
     * Builds a field list of the form limited to what this role may edit, sends either the
     * scrubbed notes or the attached paper, and keeps only the answers for offered codes that
     * convert to the concept's type. Parsing failures surface as 502.
     */
    public Filled fill(
            String visitUuid,
            String formCode,
            String notes,
            String attachment,
            boolean preview,
            long userId,
            String role) {
        // At least one source is needed. When an attachment is given, paper() returns text or a
        // picture, so fromPaper is then true and the notes may be empty.
        if ((attachment == null || attachment.isBlank()) && (notes == null || notes.isBlank()))
            throw ApiException.invalid("text", "Type or dictate your notes first.");
        // The form is looked up before any patient data is read, so an unknown code fails early
        // with 404.
        FormDefinition form = forms.find(formCode).orElseThrow(() -> ApiException.notFound("Form not found."));

        Set<String> editable = form.editableConcepts(role);
        Map<String, ConceptView> byCode = concepts.byCodes(form.conceptCodes());
        Map<String, String> labels = forms.fieldLabels(form);

        // The patient's name goes out as [PATIENT] and is put back on the values that come back.
        PatientService.PatientView patient = jdbi.withHandle(h -> patients.get(VisitRow.require(h, visitUuid)
                .patientUuid()));
        // The same Deidentifier scrubs the prompt and restores the answer, so placeholders match
        // in both directions.
        Deidentifier names = new Deidentifier(patient);
        // A photo, or a PDF read through its text.
        Paper read = paper(attachment, patient, names);
        AiGateway.Picture picture = read.picture();
        String paper = read.text();
        // Decides between the two system prompts and the audit action fill_photo or fill.
        boolean fromPaper = picture != null || paper != null;

        StringBuilder fields = new StringBuilder();
        Map<String, ConceptView> offered = new LinkedHashMap<>();
        // Each line of the field list has the form "code | name | kind", which the system prompt
        // refers to.
        for (JsonNode field : form.fields()) {
            // Hidden fields and fields with a computed value are never offered, so the model
            // cannot set a value the form derives itself.
            if (field.path("hidden").asBoolean() || field.hasNonNull("computed")) continue;
            for (String code : FormDefinition.concepts(field)) {
                ConceptView c = byCode.get(code);
                // A concept with no definition, or one the role may not edit, is left out of the
                // list.
                if (c == null || !editable.contains(code)) continue;
                offered.put(code, c);
                // A field with a concepts array groups several concepts under one label, so each
                // line names both. For example, "Blood pressure – Systolic" rather than the label
                // alone.
                boolean pair = field.hasNonNull("concepts");
                fields.append("- ")
                        .append(code)
                        .append(" | ")
                        .append(pair ? labels.get(FormChanges.key(field)) + " – " + c.name() : labels.get(FormChanges.key(field)))
                        .append(" | ")
                        .append(kind(c, field))
                        .append('\n');
            }
        }

        // The notes prompt and the paper prompt differ: the paper prompt asks for literal copying,
        // explains hard-to-read figures and converted units under "unplaced", and asks the model
        // not to copy personal details.
        String source = !fromPaper
                ? "A doctor in a small outpatient clinic has typed or dictated notes about a patient. Put"
                        + " what the notes say into the fields of the form listed below. Return a field"
                        + " only when the notes clearly state a value for it and leave every other field"
                        + " out: the doctor checks the form before saving, and an empty field is easy to"
                        + " see while a guessed value is not."
                : "A doctor in a small outpatient clinic has a paper of a patient, as a photo or as its"
                        + " text: a laboratory report, an earlier prescription, a discharge summary or the"
                        + " like. Read what is written on it and put it into the fields of the form listed"
                        + " below. This is copying, not interpreting: return a field only when the paper"
                        + " states a value for it, exactly as printed or written, and leave every other"
                        + " field out. Where a figure is hard to read, leave the field out and say so"
                        + " under \"unplaced\", because a misread number in a record is worse than an empty"
                        + " field. Do not copy the patient's name, address, phone or ID numbers from the"
                        + " paper anywhere; under \"unplaced\" list briefly what the paper holds that fits"
                        + " no field. When the paper gives a value in another unit than the field's"
                        + " (blood sugar in mmol/L for a field in mg/dL), convert it and name under"
                        + " \"unplaced\" each value you converted, with the figure as printed, so that"
                        + " the doctor can check it.";
        // Today's date in the JVM's zone goes into the prompt, so relative dates in the notes can
        // be turned into YYYY-MM-DD.
        String system = source + ("\n\n"
                + "Answer with JSON of this shape and nothing else: "
                + "{\"fields\": [{\"code\": \"<field code>\", \"value\": \"<value>\"}], "
                + "\"unplaced\": \"<what the notes say that fits no field, or empty>\"}\n\n"
                + "How to write a value: a number without its unit, converted when the notes use another"
                + " unit than the field's; a date as YYYY-MM-DD (today is %s); yes or no as true or"
                + " false; for a choice the answer's code exactly as listed; for several choices their"
                + " codes separated by commas; text in the doctor's own words, tidied up.\n\n"
                + "A choice only when a listed answer says what the notes say. When none does – the"
                + " nearest answer would add or change something, as \"bulging\" for a drum noted as"
                + " intact but congested – leave the choice out and put the finding in the doctor's"
                + " words into a text field of the form meant for it (notes, findings), or else under"
                + " \"unplaced\".")
                .formatted(LocalDate.now());

        // who() gives age and sex only, never the name. Only the notes go through names.scrub
        // here; a PDF's text has already been scrubbed in paper(), and a picture is sent as it is.
        String user = "Form: " + form.title() + "\n" + "Patient: " + who(patient) + "\n\n" + "Fields (code | name | kind):\n"
                + fields
                + (!fromPaper
                        ? "\nNotes:\n" + names.scrub(notes.strip())
                        : (paper == null ? "\nThe paper is in the picture." : "\nThe paper's text (the clinic's software has taken the personal details out):\n" + paper + "\n")
                                + (notes != null && !notes.isBlank() ? "\nThe doctor adds: " + names.scrub(notes.strip()) : ""));
        // A preview returns the exact user prompt. When a picture would go out, PICTURE_SENT marks
        // it, so the doctor sees that the whole image is sent.
        if (preview) return new Filled(Map.of(), List.of(), null, picture == null ? user : PICTURE_SENT + user);

        // FILL_SCHEMA asks for strict JSON, and fromPaper is passed through to the gateway
        // alongside the picture.
        String answer = gateway.complete(service(), system, user, picture, FILL_SCHEMA, fromPaper);

        Map<String, Object> values = new LinkedHashMap<>();
        List<String> filled = new ArrayList<>();
        String unplaced = null;
        try {
            // Reading starts at the first "{" to skip any text before the JSON. With no "{" at
            // all, indexOf gives -1, Math.max turns it into 0, and the whole answer is parsed.
            JsonNode json = mapper.readTree(answer.substring(Math.max(0, answer.indexOf('{'))));
            // unplaced may repeat the placeholder, so the name is restored before the doctor sees
            // it.
            unplaced = blankToNull(names.restore(json.path("unplaced").asText("")));
            for (JsonNode f : json.path("fields")) {
                // A code the model made up, or one that was not offered, maps to null and is
                // dropped.
                ConceptView c = offered.get(f.path("code").asText());
                // An empty or unconvertible value also gives null, so the field stays empty, as
                // the prompt asks.
                Object value = c == null ? null : value(c, f.path("value").asText("").strip(), names);
                // If the model returns a code twice, the later value replaces the earlier one in
                // values, but the name is listed twice in filled.
                if (value != null) {
                    values.put(c.code(), value);
                    filled.add(c.name());
                }
            }
        } catch (IOException | RuntimeException e) {
            // Both malformed JSON and runtime errors while reading it become one 502 message, and
            // no audit row is written.
            throw new ApiException(Response.Status.BAD_GATEWAY, "The AI service's answer could not be read. Try again.");
        }
        // Only a completed and parsed fill is logged, so failed reads do not count toward the
        // daily limit.
        used(userId, fromPaper ? "fill_photo" : "fill", patient.uuid());
        // The sent text is the same as a preview would have shown.
        return new Filled(values, filled, unplaced, picture == null ? user : PICTURE_SENT + user);
    }

    /** Shown in place of the picture in what was sent. */
    private static final String PICTURE_SENT = "[The whole photo or PDF, as it is – with any name printed on it]\n\n";

    /**
     * The paper behind an attachment id of this patient: the picture to look at, or – for a PDF that
     * carries its text – that text, de-identified first. A PDF without enough text goes as a picture.
     */
    private Paper paper(String attachment, PatientService.PatientView patient, Deidentifier names) {
        // No attachment means neither picture nor text, which callers read as "no paper".
        if (attachment == null || attachment.isBlank()) return new Paper(null, null);
        // The attachment must belong to this patient and be active. An id from another patient, a
        // voided one or a made-up one all count 0.
        boolean theirs = jdbi.withHandle(h -> h.createQuery(
                        "SELECT count(*) FROM attachment a JOIN patient p ON p.id = a.patient_id\nWHERE a.uuid = :uuid AND p.uuid = :patient AND a.voided = 0")
                .bind("uuid", attachment)
                .bind("patient", patient.uuid())
                .mapTo(Integer.class)
                .one())
                == 1;
        // All of these cases give the same 404, so the answer does not tell apart a foreign id
        // from a missing one.
        if (!theirs) throw ApiException.notFound("This photo is not in the patient's record.");
        // The content is loaded only after the ownership check has passed.
        AttachmentService.Content content = attachments.picture(attachment);
        // Only these four types are allowed. Any other file, even one attached to the record, is
        // refused before it is sent.
        if (!Set.of("image/jpeg", "image/png", "image/webp", "application/pdf").contains(content.contentType()))
            throw ApiException.badRequest("Only photos and PDF files can be read.");
        // 4.5 MB at most.
        if (content.data().length > 4_500_000)
            throw ApiException.badRequest("This file is too large to be read (over 4.5 MB). Take a photo of the page instead.");
        // The picture is built before the PDF check, so a PDF whose text cannot be read goes out
        // as an image.
        AiGateway.Picture picture = new AiGateway.Picture(content.contentType(), content.data());
        // A PDF is first tried as text, which lets the personal details be scrubbed before
        // sending.
        if (picture.pdf()) {
            String text = pdfText(content.data());
            // scrubDocument is used here rather than scrub, and ask() and fill() add this text
            // outside their scrub calls.
            if (text != null) return new Paper(null, names.scrubDocument(text));
        }
        // A photo, or a PDF without enough text, goes as the original bytes, name included, which
        // is what PICTURE_SENT tells the doctor.
        return new Paper(picture, null);
    }

    /**
     * The text of the first ten pages of a PDF, or {@code null} where it has fewer than 40 characters
     * besides white space, as a scanned PDF does, or cannot be read.
     */
    private static String pdfText(byte[] data) {
        // try-with-resources closes the loaded document on every path, including the early null
        // return.
        try (PDDocument pdf = Loader.loadPDF(data)) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Sorting by position keeps columns and table rows in reading order, which matters for
            // lab values next to their names.
            stripper.setSortByPosition(true);
            // Text after page 10 is not extracted, so a long PDF sends only its first ten pages as
            // text.
            stripper.setEndPage(10);
            String text = stripper.getText(pdf).strip();
            // White space does not count toward the threshold. For example, a scan whose text
            // layer holds 39 visible characters gives null and is sent as a picture instead.
            return text.replaceAll("\\s", "").length() < 40 ? null : text;
        } catch (IOException | RuntimeException e) {
            // A damaged or encrypted PDF returns null here, which makes paper() fall back to
            // sending the picture.
            return null;
        }
    }

    /** A read paper: the picture the model looks at, or the text it is given. */
    private record Paper(AiGateway.Picture picture, String text) {}

    /** The shape of a field, in words the model can fill and the doctor can see. */
    private static String kind(ConceptView c, JsonNode field) {
        // Describes each field in the terms the system prompt uses for writing values, so the
        // model knows the format to return.
        return switch (c.datatype()) {
            // For example, a numeric concept with units "mg/dL" reads "number in mg/dL", which
            // tells the model when to convert.
            case "numeric" -> "number" + (c.units() == null ? "" : " in " + c.units());
            case "boolean" -> "yes/no";
            case "date" -> "date";
            // Checkbox and tags widgets take several answers, while any other coded widget takes
            // one. Hidden answers are not offered, and each answer is listed as "code = name".
            case "coded" -> (("checkboxes".equals(field.path("widget").asText())
                                    || "tags".equals(field.path("widget").asText()))
                            ? "several of: "
                            : "one of: ")
                    + String.join(
                            "; ",
                            c.answers().stream()
                                    .filter(a -> !a.hidden())
                                    .map(a -> a.code() + " = " + a.name())
                                    .toList());
            // Any datatype not listed here, text included, is described as free text.
            default -> "text";
        };
    }

    /**
     * Converts one returned string to the concept's type, or returns null to leave the field out.
     * Free text is the only case where the patient's name is restored.
     */
    private static Object value(ConceptView c, String raw, Deidentifier names) {
        // An empty value, which the prompt does not ask for, leaves the field out.
        if (raw.isEmpty()) return null;
        return switch (c.datatype()) {
            case "numeric" -> {
                try {
                    // A decimal comma is accepted, so "5,6" parses as 5.6.
                    double n = Double.parseDouble(raw.replace(",", "."));
                    // "NaN" and "Infinity" parse, but leave the field out like any other non-number.
                    if (!Double.isFinite(n)) yield null;
                    // Whole numbers come back as Long and others as Double. For example, "120.0"
                    // gives 120L and "98.4" gives 98.4.
                    yield n == Math.rint(n) ? (Object) Long.valueOf((long) n) : (Object) Double.valueOf(n);
                } catch (NumberFormatException e) {
                    yield null;
                }
            }
            // true/yes and false/no are accepted in any case; anything else gives null.
            case "boolean" -> "true".equalsIgnoreCase(raw) || "yes".equalsIgnoreCase(raw)
                    ? Boolean.TRUE
                    : ("false".equalsIgnoreCase(raw) || "no".equalsIgnoreCase(raw) ? Boolean.FALSE : null);
            case "date" -> {
                try {
                    // Only the ISO form YYYY-MM-DD parses; any other layout fails and leaves the
                    // field out. The result is re-emitted in that same form.
                    yield LocalDate.parse(raw).toString();
                } catch (DateTimeException e) {
                    yield null;
                }
            }
            // Only an answer the concept offers is accepted, matched by its code or its name.
            case "coded" -> {
                List<String> codes = new ArrayList<>();
                // The split accepts commas or semicolons with spaces around them, so "a ; b, c"
                // gives "a", "b" and "c".
                for (String part : raw.split("\\s*[,;]\\s*"))
                    c.answers().stream()
                            .filter(a -> a.code().equalsIgnoreCase(part) || a.name().equalsIgnoreCase(part))
                            .findFirst()
                            .ifPresent(a -> codes.add(a.code()));
                // Even a single choice comes back as a list, and parts that match no answer are
                // dropped silently.
                yield codes.isEmpty() ? null : codes;
            }
            // Free text is the one value where the model may write [PATIENT], so it is restored
            // here.
            default -> names.restore(raw);
        };
    }

    // -------- Letters, drafted for the doctor to finish. --------

    /** A referral letter, or a summary of the visit for any other kind. */
    public Draft letter(
            String visitUuid, String kind, String to, boolean preview, long userId, String role) {
        // Any kind other than "referral" produces a summary, so an unknown kind is not rejected.
        boolean referral = "referral".equals(kind);
        // The whole draft runs on one handle, so the visit, the encounters and the treatment are
        // read on the same connection.
        return jdbi.withHandle(h -> {
            VisitRow visit = VisitRow.require(h, visitUuid);
            PatientService.PatientView patient = patients.get(visit.patientUuid());
            Deidentifier names = new Deidentifier(patient);
            // The recipient's name is scrubbed too, in case it contains the patient's name. A
            // blank recipient becomes the "Dear colleague" instruction.
            String task = referral
                    ? ("Write a referral letter from the treating doctor to %s about this visit: why the"
                            + " patient is referred as far as the record shows it, the relevant findings, the"
                            + " diagnosis, the treatment given, and what is asked of the colleague where the"
                            + " record says so. Begin with the salutation and end before the signature; the"
                            + " clinic's letterhead and the doctor's name are added on paper.")
                            .formatted(
                                    blankToNull(to) == null
                                            ? "a colleague (leave the name open as \"Dear colleague\")"
                                            : names.scrub(to.strip()))
                    : "Write a short summary of this visit for the patient's file or for another doctor:"
                            + " complaint and findings, diagnosis, treatment given, advice and the next visit."
                            + " A few short paragraphs, no headings.";
            // The record is scrubbed as a whole, so form values and treatment text are covered as
            // well.
            String user = names.scrub(patientLine(patient) + "\n\n" + visitText(h, visit, role));
            // A preview returns the scrubbed record without calling the service or writing an
            // audit row.
            if (preview) return new Draft(null, user);
            // RECORD comes before the task, and the answer is stripped and has the name put back.
            String text = names.restore(gateway
                    .complete(service(), RECORD + "\n\n" + task, user, null, true)
                    .strip());
            // The audit action is "ai_referral" or "ai_summary", and each counts toward the daily
            // limit.
            used(userId, referral ? "referral" : "summary", patient.uuid());
            return new Draft(text, user);
        });
    }

    // -------- Instructions for the patient, in their language. --------

    public Draft instructions(String visitUuid, String language, boolean preview, long userId, String role) {
        // The language must be one of the listed names exactly as written, matching case.
        if (language == null || !LANGUAGES.contains(language))
            throw ApiException.invalid("language", "Choose the language.");
        // The emptiness check reads the same tables as treatmentText, so it runs inside the same
        // handle.
        return jdbi.withHandle(h -> {
            VisitRow visit = VisitRow.require(h, visitUuid);
            // There is nothing to translate for a visit that ordered nothing and advised nothing.
            if (prescriptions.forVisit(h, visit.id()).isEmpty()
                    && blankToNull(visit.advice()) == null
                    && followUps.forVisit(h, visit.id()).isEmpty())
                throw ApiException.badRequest("This visit has no medicines, advice or next visit yet. Enter them first.");

            // The patient is read only once the visit has passed the check above.
            PatientService.PatientView patient = patients.get(visit.patientUuid());
            Deidentifier names = new Deidentifier(patient);
            // The chosen language is put into the task text, which adds its own limits on what the
            // model may write.
            String task = ("Write instructions for the patient to take home, in %s, in the simple"
                            + " everyday words a person without medical training uses: how to take each"
                            + " medicine (how much, when, for how long, and the doctor's instructions for"
                            + " it), the doctor's advice, and when to come again. Keep the medicine names"
                            + " as they are written, in Latin letters, so that the patient can match them"
                            + " to the packs. Add nothing the doctor did not prescribe or advise: no extra"
                            + " warnings, no other treatment. Short lines, one medicine per line.")
                    .formatted(language);
            // Only the treatment part is sent, not the visit's form findings, so the instructions
            // draw on what was ordered and advised.
            String user = names.scrub(patientLine(patient) + "\n\n" + treatmentText(h, visit));
            // A preview returns the scrubbed text without calling the service or writing an audit
            // row.
            if (preview) return new Draft(null, user);
            // RECORD comes before the task, and the answer has the name put back.
            String text = names.restore(gateway
                    .complete(service(), RECORD + "\n\n" + task, user, null, false)
                    .strip());
            // Logged as "ai_instructions" against the patient.
            used(userId, "instructions", patient.uuid());
            return new Draft(text, user);
        });
    }

    // -------- Questions about the patient. --------

    /** A turn of a conversation: the question and what came back, for the next one. */
    public record Turn(String question, String answer) {}

    /**
     * A question put with the patient's record: the last visits, the form that is open, and a paper
     * the doctor attached. The name is removed before the record goes out.
     */
    public Draft ask(
            String patientUuid,
            String question,
            String formCode,
            Map<String, JsonNode> values,
            List<Turn> earlier,
            String attachment,
            boolean preview,
            long userId,
            String role) {
        // A blank question is refused before any record is read.
        if (question == null || question.isBlank()) throw ApiException.invalid("question", "Type your question.");
        // The patient is loaded first, since the Deidentifier and the ownership check of the paper
        // both need it.
        PatientService.PatientView patient = patients.get(patientUuid);
        Deidentifier names = new Deidentifier(patient);
        // Without a form code nothing about the open form is sent. A null values map counts as
        // empty, so openForm then reports that nothing has been entered.
        String open = formCode == null ? "" : openForm(formCode, values == null ? Map.of() : values);
        // A paper that does not belong to this patient fails here with 404, before any visit is
        // read.
        Paper paper = paper(attachment, patient, names);
        // The paper's text has already been through scrubDocument, which is why it is added
        // outside the scrub calls.
        String attached = paper.text() != null
                ? "\n\n=== A paper the doctor attached to this question (its text; the clinic's software"
                        + " has taken the personal details out):\n"
                        + paper.text()
                : paper.picture() != null ? "\n\n=== The doctor attached a paper or photo to this question; it is the picture." : "";

        // The last few turns of the conversation, so that a follow-up question knows what the last
        // answer was about.
        StringBuilder talk = new StringBuilder();
        // Only the last four turns are sent: with six earlier turns, subList(2, 6) keeps the last
        // four, and with two it keeps both.
        if (earlier != null)
            for (Turn t : earlier.subList(Math.max(0, earlier.size() - 4), earlier.size()))
                talk.append("Doctor: ")
                        .append(t.question())
                        .append("\nYou answered: ")
                        .append(t.answer())
                        .append("\n");

        // The visit list and every visitText call share one handle.
        return jdbi.withHandle(h -> {
            // The newest active visits come first, capped at HISTORY_VISITS, which is the same
            // number the prompt tells the model.
            List<String> visits = h.createQuery(
                            "SELECT v.uuid FROM visit v JOIN patient p ON p.id = v.patient_id\n"
                                    + "WHERE p.uuid = :uuid AND v.voided = 0 ORDER BY v.started_at DESC LIMIT :limit")
                    .bind("uuid", patientUuid)
                    .bind("limit", HISTORY_VISITS)
                    .mapTo(String.class)
                    .list();

            StringBuilder record = new StringBuilder(patientLine(patient)).append('\n');
            if (blankToNull(patient.notes()) != null)
                record.append("Notes on the patient: ").append(patient.notes()).append('\n');
            // Each visit uses the role's view of its encounters, the same as the letters do.
            for (String uuid : visits) record.append("\n=== ").append(visitText(h, VisitRow.require(h, uuid), role));

            // The prompt tells questions about this patient from general medical questions.
            String task = ("You are helping a doctor in a small outpatient clinic while they see a"
                            + " patient. Below is the patient's record from the clinic's software, which"
                            + " has removed the name and contact details before sending it: the patient"
                            + " appears as [PATIENT]. Wherever you would write the patient's name, write"
                            + " [PATIENT] exactly like that; the software puts the name back. The record"
                            + " holds the last %d visits at most, newest first, and where it says so the"
                            + " form the doctor is filling in right now.\n\n"
                            + "Answer the doctor's question in a few short lines, five at most: the answer"
                            + " first, no introduction, no repeating of the question, no closing remarks."
                            + " Give more only when the doctor asks for detail. When it is about this"
                            + " patient, answer from the record and give the date of the visit each fact"
                            + " comes from, so that the doctor can look it up; where the record does not"
                            + " say, say that it is not recorded rather than filling the gap. When it is a"
                            + " general medical question (a dose, a differential, an interaction, a"
                            + " guideline), answer from your medical knowledge, say in one short line that"
                            + " this is general knowledge and not from the record, and take into account"
                            + " what the record shows about this patient where it matters, such as age, a"
                            + " diagnosis or a medicine already given. The doctor decides and checks doses"
                            + " against their own reference. When a paper or photo is attached, read what"
                            + " is written on it and use it for the answer; do not repeat a name, address,"
                            + " phone or ID number printed on it. A medical image (an X-ray, a scan, a"
                            + " photo of a lesion) you may describe as far as it is plainly visible, and"
                            + " say that reading it is for the doctor: you are not a diagnostic tool."
                            + " Write plain text without markdown, since it is shown in a small window.")
                    .formatted(HISTORY_VISITS);

            // The record, the open form and the earlier turns are scrubbed together, and the
            // question is scrubbed separately. The attached text goes between them unscrubbed
            // because scrubDocument has already handled it.
            String user = names.scrub(record + open + (talk.isEmpty() ? "" : "\n\nEarlier in this conversation:\n" + talk))
                    + attached
                    + names.scrub("\n\nQuestion: " + question.strip());
            // shown is what the doctor sees as sent, marked with PICTURE_SENT when an image goes
            // along.
            String shown = paper.picture() == null ? user : PICTURE_SENT + user;
            // A preview returns the prompt without calling the service or writing an audit row.
            if (preview) return new Draft(null, shown);
            // The picture, or null, goes with the question, and no schema is passed because the
            // answer is plain text.
            String text = names.restore(gateway
                    .complete(service(), task, user, paper.picture(), null, true)
                    .strip());
            // Logged as "ai_ask" against the patient, after a successful answer.
            used(userId, "ask", patient.uuid());
            return new Draft(text, shown);
        });
    }

    /**
     * A general medical question, with no patient in it: a dose, a differential, an interaction. The
     * doctor decides and checks the dose in their own reference.
     */
    public Draft askGeneral(String question, List<Turn> earlier, boolean preview, long userId) {
        // A blank question is refused before anything is sent.
        if (question == null || question.isBlank()) throw ApiException.invalid("question", "Type your question.");
        StringBuilder talk = new StringBuilder();
        // As in ask(), only the last four turns are kept.
        if (earlier != null)
            for (Turn t : earlier.subList(Math.max(0, earlier.size() - 4), earlier.size()))
                talk.append("Doctor: ")
                        .append(t.question())
                        .append("\nYou answered: ")
                        .append(t.answer())
                        .append("\n");
        // The prompt says that no record is attached and asks the model to name what the answer
        // depends on.
        String task = "You are helping a doctor in a small outpatient clinic with a general medical question"
                + " (a dose, a differential, an interaction, a guideline). No patient record is attached."
                + " Answer from your medical knowledge in a few short lines, five at most: the answer first,"
                + " no introduction, no repeating of the question, no closing remarks; give more only when"
                + " the doctor asks for detail; where the answer depends on the patient (age, kidney"
                + " function, pregnancy, other medicines), say what it depends on. The doctor decides and"
                + " checks doses against their own reference. Write plain text without markdown, since it"
                + " is shown in a small window.";
        // The earlier turns and the question are sent without scrubbing, since no patient is
        // loaded here.
        String user = (talk.isEmpty() ? "" : "Earlier in this conversation:\n" + talk + "\n") + "Question: " + question.strip();
        // A preview returns the prompt without calling the service or writing an audit row.
        if (preview) return new Draft(null, user);
        // No name is restored, because no Deidentifier is involved.
        String text = gateway.complete(service(), task, user, null, true).strip();
        // No patient is attached to this row; it is logged against "setting" with no id. Its "ai_"
        // action still counts toward the daily limit.
        jdbi.useExtension(AuditDao.class, d -> d.log(Clock.now(), userId, "ai_ask_general", "setting", null, null));
        return new Draft(text, user);
    }

    /** What the doctor has entered so far in the form that is open: questions about the visit refer to it too. */
    private String openForm(String formCode, Map<String, JsonNode> values) {
        // An unknown form code adds nothing to the question instead of failing it.
        FormDefinition form = forms.find(formCode).orElse(null);
        if (form == null) return "";
        // Concept definitions are loaded once for the whole form, to turn answer codes into names.
        Map<String, ConceptView> byCode = concepts.byCodes(form.conceptCodes());
        Map<String, String> labels = forms.fieldLabels(form);
        // The heading says the values are unsaved, so the model does not take them for the saved
        // record.
        StringBuilder text =
                new StringBuilder("\n=== The form the doctor is filling in now, not saved yet: ").append(form.title()).append('\n');
        // Records whether any field had a value, which decides the "(nothing entered yet)" line at
        // the end.
        boolean any = false;
        // Every concept in every field is looked at, and only those with a value in the map
        // produce a line.
        for (JsonNode field : form.fields()) {
            for (String code : FormDefinition.concepts(field)) {
                JsonNode value = values.get(code);
                ConceptView c = byCode.get(code);
                // Null values, JSON nulls and blank single values are skipped. An empty array gets
                // through here and is skipped below.
                if (c == null || value == null || value.isNull() || (value.asText().isBlank() && !value.isArray()))
                    continue;
                // A single value is wrapped in a list, so arrays and single values share one path.
                // Each code is replaced by its answer's name where one matches, and anything else
                // stays as its text.
                List<String> parts = new ArrayList<>();
                (value.isArray() ? value : List.of(value))
                        .forEach(v -> parts.add(c.answers().stream()
                                .filter(a -> a.code().equals(v.asText()))
                                .map(ConceptView.Answer::name)
                                .findFirst()
                                .orElse(v.asText())));
                // An empty array reaches this point with no parts and is skipped here.
                if (parts.isEmpty()) continue;
                // As in fill(), a grouped field is labelled "label – concept name".
                boolean pair = field.hasNonNull("concepts");
                // Several values are joined with ", " and followed by the concept's units when it
                // has any.
                text.append("  ")
                        .append(pair ? labels.get(FormChanges.key(field)) + " – " + c.name() : labels.get(FormChanges.key(field)))
                        .append(": ")
                        .append(String.join(", ", parts))
                        .append(c.units() == null ? "" : " " + c.units())
                        .append('\n');
                any = true;
            }
        }
        // When nothing was entered, the heading is still sent, so the model knows the form is open
        // but empty.
        return any ? text.toString() : text.append("  (nothing entered yet)\n").toString();
    }

    private static String who(PatientService.PatientView p) {
        // Only "M" or "F", in either case, is named; any other value leaves sex out.
        String sex = "M".equalsIgnoreCase(p.sex()) ? "male" : ("F".equalsIgnoreCase(p.sex()) ? "female" : null);
        // For example, age "34 y" with sex "f" gives "34 y, female", and a blank age with sex "X"
        // gives "age not recorded".
        return (blankToNull(p.age()) == null ? "age not recorded" : p.age()) + (sex == null ? "" : ", " + sex);
    }

    /** The demographics line every record starts with; the name stands as [PATIENT]. */
    private static String patientLine(PatientService.PatientView p) {
        // The name never enters this line; it starts with the placeholder that
        // Deidentifier.restore replaces.
        return "Patient: [PATIENT], " + who(p);
    }

    /** A visit as a person would read it: the recorded content by the names on the forms. */
    private String visitText(Handle h, VisitRow visit, String role) {
        // The heading uses the start time of the visit, formatted by date().
        StringBuilder text = new StringBuilder("Visit of ")
                .append(date(visit.startedAt()))
                .append('\n');
        // Encounters are read through the role, so a role sees here only what encounters.forVisit
        // gives it.
        for (EncounterService.EncounterView e : encounters.forVisit(h, visit.id(), role)) {
            // A form that can no longer be found gives no labels, and the concept names below are
            // used instead.
            Map<String, String> labels = forms.find(e.formCode()).map(forms::fieldLabels).orElse(Map.of());
            // Concepts are looked up for the codes this encounter displays.
            Map<String, ConceptView> byCode = concepts.byCodes(e.display().keySet());
            text.append(e.formTitle()).append(":\n");
            e.display().forEach((code, value) -> {
                // Blank display values are left out, so empty fields add no lines.
                if (value == null || value.isBlank()) return;
                ConceptView c = byCode.get(code);
                // The label is the form's own field label if one exists, then the concept's name,
                // then the raw code.
                text.append("  ")
                        .append(labels.getOrDefault(code, c == null ? code : c.name()))
                        .append(": ")
                        .append(value)
                        .append('\n');
            });
        }
        // The treatment follows the findings, so a visit reads the same way in letters and in
        // questions.
        return text.append(treatmentText(h, visit)).toString();
    }

    /** The visit's diagnoses, medicines, advice and next visit. */
    private String treatmentText(Handle h, VisitRow visit) {
        // Each section appears only when the visit has data for it, so an untreated visit gives an
        // empty string.
        StringBuilder text = new StringBuilder();
        List<DiagnosisService.DiagnosisView> dx = diagnoses.forVisit(h, visit.id());
        if (!dx.isEmpty()) {
            text.append("Diagnoses:\n");
            // Site is shown in brackets, and only the certainty "provisional" is marked.
            dx.forEach(d -> text.append("  ")
                    .append(d.name())
                    .append(d.site() == null ? "" : " (" + d.site() + ")")
                    .append("provisional".equals(d.certainty()) ? " – provisional" : "")
                    .append('\n'));
        }
        List<PrescriptionService.PrescriptionView> rx = prescriptions.forVisit(h, visit.id());
        if (!rx.isEmpty()) {
            text.append("Medicines prescribed:\n");
            // Parts that are null or blank are dropped before joining. For example, a drug with
            // dose "500", unit "mg" and frequency "twice a day" reads "name, 500 mg, twice a day".
            rx.forEach(p -> text.append("  ")
                    .append(String.join(
                            ", ",
                            Stream.of(
                                            p.drugName(),
                                            join(p.dose(), p.doseUnit()),
                                            p.route(),
                                            p.frequency(),
                                            p.duration(),
                                            p.site(),
                                            p.instructions())
                                    .filter(x -> x != null && !x.isBlank())
                                    .toList()))
                    .append('\n'));
        }
        // Advice is included only when it is not blank.
        if (blankToNull(visit.advice()) != null)
            text.append("Advice: ").append(visit.advice()).append('\n');
        // The due date is read as an ISO local date and shown in the DATE pattern, and a reason
        // follows only when one is given.
        followUps.forVisit(h, visit.id())
                .ifPresent(f -> text.append("Next visit: ")
                        .append(LocalDate.parse(f.dueDate()).format(DATE))
                        .append(
                                blankToNull(f.reason()) == null
                                        ? ""
                                        : " – " + f.reason())
                        .append('\n'));
        // The result is used by itself in the instructions and appended to the visit text in
        // letters and questions.
        return text.toString();
    }

    private static String join(String a, String b) {
        // A unit without a dose gives null, and the whole part is dropped. A dose without a unit
        // stays as it is, for example "2".
        return a == null ? null : (b == null ? a : a + " " + b);
    }

    private static String date(String instant) {
        // The stored value must be an ISO-8601 instant; it is shown as a calendar day in the JVM's
        // default zone.
        return Instant.parse(instant).atZone(ZoneId.systemDefault()).format(DATE);
    }

    private void used(long userId, String what, String patientUuid) {
        // Every patient task logs with the "ai_" prefix, which is what usedToday() counts toward
        // the daily limit.
        jdbi.useExtension(AuditDao.class, d -> d.log(Clock.now(), userId, "ai_" + what, "patient", patientUuid, null));
    }

    private static String blankToNull(String s) {
        // Strips what it keeps, so " key " is stored and sent as "key".
        return s == null || s.isBlank() ? null : s.strip();
    }

    // -------- Constants. --------

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd MMM yyyy");
    /**
     * The message used when the host's configuration makes save() and models() forbidden.
     */
    private static final String FIXED =
            "The AI assistant of this clinic is set up by its host and cannot be changed here.";

    /** The opening of the prompt for the letters and the instructions. */
    private static final String RECORD = "You are helping a doctor in a small outpatient clinic. The record below"
            + " comes from the clinic's software, which has removed the patient's name and contact details"
            + " before sending it: the patient appears as [PATIENT]. Wherever you would write the patient's"
            + " name, write [PATIENT] exactly like that; the software puts the name back. Use only what the"
            + " record says. Where something is not in the record, say that it is not recorded instead of"
            + " filling the gap, because the doctor relies on this and a plausible guess is worse than a"
            + " blank. Write plain text without markdown, since it goes into a text box and onto paper.";

    /** How much of the patient's past is handed over with a question, in visits. */
    static final int HISTORY_VISITS = 30;

    /** The shape the reading is asked for in: the fields that were pointed at, with the value that was found. */
    private static final Map<String, Object> FILL_SCHEMA = Map.of(
            "type",
            "object",
            "additionalProperties",
            false,
            "required",
            List.of("fields", "unplaced"),
            "properties",
            Map.of(
                    "unplaced",
                    Map.of("type", "string"),
                    "fields",
                    Map.of(
                            "type",
                            "array",
                            "items",
                            Map.of(
                                    "type",
                                    "object",
                                    "additionalProperties",
                                    false,
                                    "required",
                                    List.of("code", "value"),
                                    "properties",
                                    Map.of("code", Map.of("type", "string"), "value", Map.of("type", "string"))))));
}
