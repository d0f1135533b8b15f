/*
 * Manages a patient's visits, each a sitting that groups encounters, diagnoses and prescriptions.
 * It starts or resumes the day's visit with a per-day token number, ends it, voids it while empty,
 * unlocks or relocks it for editing, and records attendance, advice and diagnosis notes. Each
 * write first resolves the visit by uuid through VisitRow.require, then updates the visit table
 * through a Jdbi handle; start, delete and unlock run in one transaction. Reads combine the visit
 * row with views from the patient, encounter, diagnosis, prescription, follow-up and pack
 * services, either into one detail record or into per-visit summaries.
 */
package app.clinic.visit;

import app.clinic.audit.AuditDao;
import app.clinic.diagnosis.DiagnosisService;
import app.clinic.followup.FollowUpService;
import app.clinic.pack.Packs;
import app.clinic.patient.PatientService;
import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;
import app.clinic.platform.Db;
import app.clinic.prescription.PrescriptionService;
import app.clinic.setting.SettingDao;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jdbi.v3.core.Jdbi;

/** Encounters under one sitting. */
@ApplicationScoped public class VisitService {

  private final Jdbi jdbi;
  private final PatientService patients;
  private final EncounterService encounters;
  private final DiagnosisService diagnoses;
  private final PrescriptionService prescriptions;
  private final Packs packs;
  private final FollowUpService followUps;
  /**
   * Supplies the named lock that start takes before it reads open visits and the next token.
   */
  private final Db db;

  VisitService(Jdbi jdbi, PatientService patients, EncounterService encounters,
               DiagnosisService diagnoses, PrescriptionService prescriptions, Packs packs,
               FollowUpService followUps, Db db) {
    this.db = db;
    this.followUps = followUps;
    this.jdbi = jdbi;
    this.patients = patients;
    this.encounters = encounters;
    this.diagnoses = diagnoses;
    this.prescriptions = prescriptions;
    this.packs = packs;
  }

  /**
   * One entry of a patient's history list; forms and diagnoses start as empty mutable lists that
   * forPatient fills from two later queries, scans counts DICOM attachments and files counts all
   * other attachments.
   */
  public record VisitSummary(String uuid, String startedAt, String endedAt, List<String> forms,
                             List<String> diagnoses, int medicines, int scans, int files) {}

  /**
   * Everything the visit page needs in one record; token and attendedAt may be null, followUp is
   * null when the visit has none, and canPrescribe is true only for the role "doctor".
   */
  public record VisitDetail(String uuid, Integer token, String attendedAt, PatientService.PatientView patient,
                            String startedAt, String endedAt, String advice, String diagnosisNote,
                            List<EncounterService.EncounterView> encounters,
                            List<DiagnosisService.DiagnosisView> diagnoses,
                            List<PrescriptionService.PrescriptionView> prescriptions, FollowUpService.FollowUpView followUp,
                            List<Packs.PrintInfo> prints, String paperSize, Map<String, String> siteLabels,
                            boolean canPrescribe, boolean closed, boolean readOnly,
                            /// Until when this visit is unlocked — null when it is not currently unlocked.
                            String unlockedUntil) {}

  /// Start (or resume) the patient's one visit of the day. Returns the existing
  /// open visit when there is one from today, closing open visits from earlier days.
  public String start(String patientUuid, Long userId) {
    // Resolved outside the transaction; only its uuid is used below, to fetch the numeric patient
    // id.
    var patient = patients.get(patientUuid);
    // One timestamp serves as started_at, created_at, the ended_at of stale open visits and the
    // audit time.
    var now = Clock.now();
    return jdbi.inTransaction(h -> {
      // Two requests for the same day must not mint two visits with the same token: lock,
      // and re-read "open visit" and "next token" inside it.
      db.lock(h, "visit-start");
      var patientId = h.createQuery("SELECT id FROM patient WHERE uuid = :uuid")
          .bind("uuid", patient.uuid()).mapTo(Long.class).one();
      var open = h.createQuery("SELECT uuid, started_at FROM visit WHERE patient_id = :p AND ended_at IS NULL AND voided = 0")
          .bind("p", patientId).map((rs, c) -> new String[]{rs.getString(1), rs.getString(2)}).list();
      // The first open visit started today is returned without creating anything; an earlier-day
      // open visit is closed with now only when the loop reaches it before a today one.
      for (var v : open) {
        // Dates are compared in the JVM's default time zone, both for the stored start and for
        // today.
        if (localDate(v[1]).equals(LocalDate.now())) return v[0];   // today's sitting continues
        // a sitting from an earlier day was simply left open — close it, it is history now
        h.execute("UPDATE visit SET ended_at = ? WHERE uuid = ?", now, v[0]);
      }
      var uuid = UUID.randomUUID().toString();
      var today = LocalDate.now().toString();
      // Tokens restart each day: with tokens 1 to 4 already issued today, max is 4 and this yields
      // 5; with none, coalesce turns the null max into 0 and yields 1.
      var token = h.createQuery("SELECT coalesce(max(token), 0) + 1 FROM visit WHERE token_date = :today")
          .bind("today", today).mapTo(Integer.class).one();
      // The generated id is needed because follow-ups are linked by numeric visit id, not uuid.
      var visitId = h.createUpdate("""
              INSERT INTO visit (uuid, patient_id, started_at, token, token_date, created_at, created_by)
              VALUES (:uuid, :patient, :now, :token, :today, :now, :user)""")
          .bind("uuid", uuid).bind("patient", patientId).bind("now", now).bind("user", userId)
          .bind("token", token).bind("today", today)
          .executeAndReturnGeneratedKeys("id").mapTo(Long.class).one();
      // Close the patient's due follow-ups against this visit.
      followUps.closeDueOnVisit(h, patientId, visitId, now);
      // Written on the same transaction handle, so a rollback also drops this audit entry.
      h.attach(AuditDao.class).log(now, userId, "visit_started", "visit", uuid, null);
      return uuid;
    });
  }

  /**
   * coalesce keeps the first end time, so ending twice leaves ended_at unchanged while updated_at
   * and updated_by still move.
   */
  public void end(String uuid, long userId) {
    var now = Clock.now();
    jdbi.useHandle(h -> {
      VisitRow.require(h, uuid);
      h.execute("UPDATE visit SET ended_at = coalesce(ended_at, ?), updated_at = ?, updated_by = ? WHERE uuid = ?",
          now, now, userId, uuid);
    });
  }

  /// Void a visit opened by mistake. Only allowed while nothing has been recorded in it.
  public void delete(String uuid, long userId) {
    var now = Clock.now();
    jdbi.useTransaction(h -> {
      var visit = VisitRow.require(h, uuid);
      // Sums non-voided rows across five tables; any single one blocks voiding, e.g. one payment
      // gives 1. Attachments and follow-ups are not counted here.
      var used = h.createQuery("""
              SELECT (SELECT count(*) FROM encounter WHERE visit_id = :id AND voided = 0)
                   + (SELECT count(*) FROM diagnosis WHERE visit_id = :id AND voided = 0)
                   + (SELECT count(*) FROM prescription WHERE visit_id = :id AND voided = 0)
                   + (SELECT count(*) FROM visit_charge WHERE visit_id = :id AND voided = 0)
                   + (SELECT count(*) FROM payment WHERE visit_id = :id AND voided = 0)""")
          .bind("id", visit.id()).mapTo(Integer.class).one();
      // The visit stays unchanged, because the exception aborts the transaction before the void.
      if (used > 0) throw ApiException.conflict("This visit has entries; remove them first.");
      h.execute("UPDATE visit SET voided = 1, voided_at = ?, voided_by = ?, void_reason = 'opened by mistake' WHERE id = ?",
          now, userId, visit.id());
      // Cancel the follow-ups of this visit that are still due; closed ones stay as they are.
      h.execute("UPDATE follow_up SET status = 'cancelled', updated_at = ? WHERE visit_id = ? AND status = 'due'",
          now, visit.id());
      // Audited in the same transaction as the void and the follow-up cancellation.
      h.attach(AuditDao.class).log(now, userId, "visit_voided", "visit", uuid, null);
    });
  }

  /// Unlock a visit for editing for a limited time — the unlock is audited.
  public void unlock(String uuid, String reason, long userId) {
    var now = Clock.now();
    // Each call sets a fresh expiry of now plus VisitRow.UNLOCK_TIME, so unlocking again replaces
    // the previous expiry.
    var until = Clock.format(Instant.now().plus(VisitRow.UNLOCK_TIME));
    // A blank reason becomes null and then goes unlogged; the 300-character limit applies after
    // stripping.
    var why = reason == null || reason.isBlank() ? null : reason.strip();
    if (why != null && why.length() > 300) throw ApiException.badRequest("Reason is too long.");
    jdbi.useTransaction(h -> {
      var v = VisitRow.require(h, uuid);
      h.execute("UPDATE visit SET unlocked_until = ?, unlocked_by = ? WHERE id = ?",
          until, userId, v.id());
      // The reason is wrapped as a small JSON object, escaping backslashes before quotes so the
      // added backslashes are not doubled: He said "ok" becomes {"reason":"He said \"ok\""}.
      h.attach(AuditDao.class).log(now, userId, "visit_unlocked", "visit", uuid,
          why == null ? null : "{\"reason\":\"" + why.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    });
  }

  /**
   * Clearing unlocked_until ends any unlock at once, whoever made it; the uuid is resolved on the
   * same handle.
   */
  public void lock(String uuid, long userId) {
    jdbi.useHandle(h -> h.execute("UPDATE visit SET unlocked_until = NULL WHERE id = ?",
        VisitRow.require(h, uuid).id()));
  }

  /// Switches the patient in/out: true marks the consultation as under way,
  /// false undoes a mark made by mistake.
  public void setAttended(String uuid, boolean attended, long userId) {
    var now = Clock.now();
    jdbi.useHandle(h -> {
      var v = VisitRow.require(h, uuid);
      // Marking in goes through VisitRow.markAttended; marking out clears both attendance columns
      // directly.
      if (attended) VisitRow.markAttended(h, v.id(), userId, now);
      else h.execute("UPDATE visit SET attended_at = NULL, attended_by = NULL WHERE id = ?", v.id());
    });
  }

  /// Free-text diagnosis notes for cases that resist a clean code.
  public void setDiagnosisNote(String uuid, String note, long userId) {
    // A blank note clears the stored note; the 4000-character limit is measured after stripping.
    var text = note == null || note.isBlank() ? null : note.strip();
    if (text != null && text.length() > 4000) throw ApiException.badRequest("Diagnosis notes are too long.");
    var now = Clock.now();
    jdbi.useHandle(h -> {
      var v = VisitRow.require(h, uuid);
      // Checked before the update, so a locked visit keeps its old note.
      VisitRow.requireEditable(h, v.id());
      h.execute("UPDATE visit SET diagnosis_note = ?, updated_at = ?, updated_by = ? WHERE id = ?",
          text, now, userId, v.id());
      // A diagnosis note means the consultation is under way.
      if (text != null) VisitRow.markAttended(h, v.id(), userId, now);
    });
  }

  public void setAdvice(String uuid, String advice, long userId) {
    var text = advice == null || advice.isBlank() ? null : advice.strip();
    if (text != null && text.length() > 4000) throw ApiException.badRequest("Advice is too long.");
    var now = Clock.now();
    jdbi.useHandle(h -> {
      var v = VisitRow.require(h, uuid);
      VisitRow.requireEditable(h, v.id());
      // Filters by uuid, the same row as v.id(); unlike the diagnosis note, clearing advice still
      // marks the patient attended.
      h.execute("UPDATE visit SET advice = ?, updated_at = ?, updated_by = ? WHERE uuid = ?",
          text, now, userId, uuid);
      // Advice means the consultation is actually happening — switch the patient in.
      VisitRow.markAttended(h, v.id(), userId, now);
    });
  }

  public VisitDetail detail(String uuid, String role) {
    return jdbi.withHandle(h -> {
      var v = VisitRow.require(h, uuid);
      // Fields not carried by VisitRow.
      var extra = h.createQuery("SELECT token, attended_at, diagnosis_note FROM visit WHERE id = :id")
          .bind("id", v.id())
          .map((rs, c) -> new Object[]{
              rs.getObject(1) == null ? null : rs.getInt(1), rs.getString(2), rs.getString(3)})
          .one();
      // extra holds token (kept null by the getObject check instead of getInt's 0), attended_at
      // and diagnosis_note at positions 0, 1 and 2, matching these casts. Paper size falls back to
      // A4 when the setting is absent, and unlockedUntil is filled only while the stored expiry is
      // later than Clock.now().
      return new VisitDetail(v.uuid(), (Integer) extra[0], (String) extra[1],
          patients.get(v.patientUuid()), v.startedAt(), v.endedAt(), v.advice(),
          (String) extra[2],
          encounters.forVisit(h, v.id(), role),
          diagnoses.forVisit(h, v.id()), prescriptions.forVisit(h, v.id()),
          followUps.forVisit(h, v.id()).orElse(null),
          packs.prints(),
          h.attach(SettingDao.class).get("print.paper-size").orElse("A4"),
          packs.siteLabels(), "doctor".equals(role), VisitRow.closed(v.startedAt(), v.endedAt()),
          VisitRow.readOnly(h, v.id()),
          h.createQuery("SELECT unlocked_until FROM visit WHERE id = :id AND unlocked_until > :now")
              .bind("id", v.id()).bind("now", Clock.now())
              .mapTo(String.class).findOne().orElse(null));
    });
  }

  public List<VisitSummary> forPatient(String patientUuid) {
    // Called only for its effect; its result is discarded.
    patients.get(patientUuid);
    return jdbi.withHandle(h -> {
      // Keeps the started_at DESC order for the returned list and lets the later queries find each
      // summary by visit id.
      Map<Long, VisitSummary> visits = new LinkedHashMap<>();
      // list() only drives the mapper, which fills the map; files is all attachments minus DICOM
      // ones, e.g. 5 attachments with 2 DICOM give scans 2 and files 3.
      h.createQuery("""
                  SELECT v.id, v.uuid, v.started_at, v.ended_at,
                         (SELECT count(*) FROM prescription p WHERE p.visit_id = v.id AND p.voided = 0),
                         (SELECT count(*) FROM attachment a WHERE a.visit_id = v.id AND a.voided = 0
                            AND a.content_type LIKE 'application/dicom%'),
                         (SELECT count(*) FROM attachment a WHERE a.visit_id = v.id AND a.voided = 0)
                  FROM visit v JOIN patient p ON p.id = v.patient_id
                  WHERE p.uuid = :uuid AND v.voided = 0 ORDER BY v.started_at DESC""")
          .bind("uuid", patientUuid)
          .map((rs, c) -> visits.put(rs.getLong(1), new VisitSummary(rs.getString(2), rs.getString(3),
              rs.getString(4), new ArrayList<>(), new ArrayList<>(),
              rs.getInt(5), rs.getInt(6), rs.getInt(7) - rs.getInt(6)))).list();
      // Returning here avoids binding an empty IN list in the two queries below.
      if (visits.isEmpty()) return List.of();
      // Forms are appended in encounter time order, showing the form title or the raw form code
      // when no form row matches.
      h.createQuery("""
              SELECT e.visit_id, coalesce(f.title, e.form_code) FROM encounter e LEFT JOIN form f ON f.code = e.form_code
              WHERE e.visit_id IN (<ids>) AND e.voided = 0 ORDER BY e.encounter_at""")
          .bindList("ids", List.copyOf(visits.keySet()))
          .map((rs, c) -> visits.get(rs.getLong(1)).forms().add(rs.getString(2))).list();
      // Each diagnosis shows its English concept name, or its free text when none exists, ordered
      // by sort then id.
      h.createQuery("""
              SELECT d.visit_id,
                     coalesce((SELECT name FROM concept_name WHERE concept_id = d.concept_id AND locale = 'en' AND kind = 'name'), d.free_text)
              FROM diagnosis d WHERE d.visit_id IN (<ids>) AND d.voided = 0 ORDER BY d.sort, d.id""")
          .bindList("ids", List.copyOf(visits.keySet()))
          .map((rs, c) -> visits.get(rs.getLong(1)).diagnoses().add(rs.getString(2))).list();
      // The outer list is a fixed copy in map order; the forms and diagnoses lists inside stay
      // ArrayLists.
      return List.copyOf(visits.values());
    });
  }

  /**
   * Expects an ISO-8601 instant such as 2024-01-05T08:30:00Z; Instant.parse throws on any other
   * form, and the date is taken in the default zone.
   */
  private static LocalDate localDate(String instant) {
    return Instant.parse(instant).atZone(ZoneId.systemDefault()).toLocalDate();
  }

  /**
   * Builds a 404 error with a fixed message; it is returned, not thrown, so callers throw it.
   */
  static ApiException notFound() {
    return new ApiException(Response.Status.NOT_FOUND, "Visit not found.");
  }
}
