package app.clinic.diagnosis;

import app.clinic.audit.AuditDao;
import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;
import app.clinic.visit.VisitRow;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;

/**
 * The diagnoses recorded on a visit.
 *
 * <p>A diagnosis is either found in the concept catalogue (and then shows its ICD-10 code) or typed
 * in as free text, which is stored as it was entered.
 */
@ApplicationScoped
public class DiagnosisService {

  /**
   * Any other value, or none, is stored as "confirmed". See certainty().
   */
  static final Set<String> CERTAINTIES = Set.of("provisional", "confirmed");

  /**
   * A blank site means none and is stored as null.
   */
  static final Set<String> SITES = Set.of("right", "left", "both");

  private final Jdbi jdbi;

  DiagnosisService(Jdbi jdbi) {
    this.jdbi = jdbi;
  }

  /** What the doctor sends. {@code conceptCode} is null for a diagnosis typed in rather than found. */
  public record DiagnosisInput(String conceptCode, String text, String certainty, String site) {}

  /**
   * name is the English concept name, or the free text. icd10 is null for free text or when no
   * ICD-10 mapping exists.
   */
  public record DiagnosisView(
      String uuid, String conceptCode, String name, String icd10, String certainty, String site) {}

  /** A visit's diagnoses, primary first. */
  public List<DiagnosisView> forVisit(Handle h, long visitId) {
    // Voided rows are left out. The LEFT JOIN keeps free-text rows, which have no concept. d.id
    // breaks ties between equal sort values.
    return h.createQuery(
            "SELECT d.uuid, c.code,\n"
                + "       coalesce((SELECT name FROM concept_name WHERE concept_id = c.id AND locale = 'en' AND kind = 'name'), d.free_text),\n"
                + "       (SELECT code FROM concept_mapping WHERE concept_id = c.id AND source = 'ICD-10'),\n"
                + "       d.certainty, d.site\n"
                + "FROM diagnosis d LEFT JOIN concept c ON c.id = d.concept_id\n"
                + "WHERE d.visit_id = :visit AND d.voided = 0\n"
                + "ORDER BY d.sort, d.id")
        .bind("visit", visitId)
        .map((rs, ctx) -> new DiagnosisView(
            rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
            rs.getString(6)))
        .list();
  }

  /**
   * Input is checked before the transaction. The visit must exist and be editable, or nothing is
   * written.
   */
  public DiagnosisView add(String visitUuid, DiagnosisInput input, long userId) {
    validate(input);
    var uuid = UUID.randomUUID().toString();
    var now = Clock.now();

    jdbi.useTransaction(h -> {
      var visit = VisitRow.require(h, visitUuid);
      VisitRow.requireEditable(h, visit.id());

      var conceptId = conceptId(h, input.conceptCode());
      // One diagnosis per (concept, site) within a visit. The same condition on two sides ("dry
      // eyes — right", "dry eyes — left") is two different findings; the same one twice is not.
      if (conceptId != null
          && h.createQuery(
                  "SELECT count(*) FROM diagnosis WHERE visit_id = :visit AND concept_id = :concept AND voided = 0\n"
                      + "  AND coalesce(site, '') = coalesce(:site, '')")
              .bind("visit", visit.id())
              .bind("concept", conceptId)
              .bind("site", trim(input.site()))
              .mapTo(Integer.class)
              .one() > 0) {
        // Only catalogue diagnoses are checked for duplicates, so the same free text can be added
        // twice. coalesce makes "no site" match "no site", which plain = on nulls would not.
        throw ApiException.conflict("This diagnosis is already added.");
      }

      // New diagnoses go on the end of the list.
      int sort = h.createQuery(
              "SELECT coalesce(max(sort) + 1, 0) FROM diagnosis WHERE visit_id = :visit AND voided = 0")
          .bind("visit", visit.id())
          .mapTo(Integer.class)
          .one();

      // A catalogue diagnosis stores no text. Free text is stored stripped. Its length was checked
      // before stripping.
      h.createUpdate(
              "INSERT INTO diagnosis (uuid, visit_id, patient_id, concept_id, free_text, certainty, site, sort,\n"
                  + "                       created_at, created_by)\n"
                  + "VALUES (:uuid, :visit, :patient, :concept, :text, :certainty, :site, :sort, :now, :user)")
          .bind("uuid", uuid)
          .bind("visit", visit.id())
          .bind("patient", visit.patientId())
          .bind("concept", conceptId)
          .bind("text", conceptId == null ? input.text().strip() : null)
          .bind("certainty", certainty(input))
          .bind("site", trim(input.site()))
          .bind("sort", sort)
          .bind("now", now)
          .bind("user", userId)
          .execute();

      // Runs in the same transaction, so the diagnosis and the attendance commit or fail together.
      VisitRow.markAttended(h, visit.id(), userId, now);
    });
    // Read back after commit, through forVisit, so the result matches what the list shows.
    return get(uuid);
  }

  /**
   * Only certainty and site can change. To change the concept or text, void the diagnosis and add
   * a new one.
   */
  public DiagnosisView update(String uuid, DiagnosisInput input, long userId) {
    // A blank site is allowed and clears it.
    if (input == null || (input.site() != null && !input.site().isBlank() && !SITES.contains(input.site()))) {
      throw ApiException.badRequest("Unknown site.");
    }
    var now = Clock.now();
    int rows = jdbi.withHandle(h -> {
      VisitRow.requireEditable(h, "diagnosis", uuid);
      return h.createUpdate(
              "UPDATE diagnosis SET certainty = :certainty, site = :site, updated_at = :now, updated_by = :user\n"
                  + "WHERE uuid = :uuid AND voided = 0")
          .bind("certainty", certainty(input))
          .bind("site", trim(input.site()))
          .bind("now", now)
          .bind("user", userId)
          .bind("uuid", uuid)
          .execute();
    });
    // No row matched: the uuid is unknown or already voided.
    if (rows == 0) {
      throw notFound();
    }
    return get(uuid);
  }

  /**
   * Move one diagnosis to the front of its visit's list.
   *
   * <p>There is no separate "primary" field: the list order is the ranking. Every live diagnosis of
   * the visit moves down one place, keeping its relative order, and the chosen one is put first.
   */
  public void makePrimary(String uuid, long userId) {
    jdbi.useTransaction(h -> {
      VisitRow.requireEditable(h, "diagnosis", uuid);
      long visitId = h.createQuery("SELECT visit_id FROM diagnosis WHERE uuid = :uuid AND voided = 0")
          .bind("uuid", uuid)
          .mapTo(Long.class)
          .findOne()
          .orElseThrow(DiagnosisService::notFound);
      // This shift must run first. The chosen row is shifted too, then set to 0 below. For
      // example, sorts 0,1,2 choosing the third become 1,2,0. Gaps are allowed because sort only
      // orders.
      h.execute("UPDATE diagnosis SET sort = sort + 1 WHERE visit_id = ? AND voided = 0", visitId);
      h.execute(
          "UPDATE diagnosis SET sort = 0, updated_at = ?, updated_by = ? WHERE uuid = ?",
          Clock.now(),
          userId,
          uuid);
    });
  }

  /**
   * Soft delete. The void and its audit entry share one transaction. A second delete finds no live
   * row and returns 404.
   */
  public void delete(String uuid, long userId) {
    var now = Clock.now();
    jdbi.useTransaction(h -> {
      VisitRow.requireEditable(h, "diagnosis", uuid);
      int rows = h.execute(
          "UPDATE diagnosis SET voided = 1, voided_at = ?, voided_by = ?, void_reason = 'removed'"
              + " WHERE uuid = ? AND voided = 0",
          now,
          userId,
          uuid);
      if (rows == 0) {
        throw notFound();
      }
      h.attach(AuditDao.class).log(now, userId, "diagnosis_voided", "diagnosis", uuid, null);
    });
  }

  /**
   * Called only after add or update on a live diagnosis. A voided uuid would not be found in
   * forVisit.
   */
  private DiagnosisView get(String uuid) {
    return jdbi.withHandle(h -> {
      long visitId = h.createQuery("SELECT visit_id FROM diagnosis WHERE uuid = :uuid")
          .bind("uuid", uuid)
          .mapTo(Long.class)
          .one();
      return forVisit(h, visitId).stream().filter(d -> d.uuid().equals(uuid)).findFirst().orElseThrow();
    });
  }

  /**
   * A blank code means a free-text diagnosis. An unknown or retired code is a 400.
   */
  private static Long conceptId(Handle h, String code) {
    if (code == null || code.isBlank()) {
      return null;
    }
    return h.createQuery("SELECT id FROM concept WHERE code = :code AND retired = 0")
        .bind("code", code)
        .mapTo(Long.class)
        .findOne()
        .orElseThrow(() -> ApiException.badRequest("Unknown diagnosis " + code));
  }

  /**
   * A concept code or non-blank text is required. A site must match SITES exactly.
   */
  private static void validate(DiagnosisInput input) {
    if (input == null || (trim(input.conceptCode()) == null && trim(input.text()) == null)) {
      throw ApiException.badRequest("Choose a diagnosis or type it.");
    }
    if (input.text() != null && input.text().length() > 200) {
      throw ApiException.badRequest("Diagnosis text is too long.");
    }
    if (trim(input.site()) != null && !SITES.contains(input.site())) {
      throw ApiException.badRequest("Unknown site.");
    }
  }

  /** Anything the UI sends that we don't recognise is treated as the safe default, not as an error. */
  private static String certainty(DiagnosisInput input) {
    return input.certainty() != null && CERTAINTIES.contains(input.certainty())
        ? input.certainty()
        : "confirmed";
  }

  /**
   * Null or whitespace-only becomes null. Anything else is stripped.
   */
  private static String trim(String s) {
    return s == null || s.isBlank() ? null : s.strip();
  }

  private static ApiException notFound() {
    return new ApiException(Response.Status.NOT_FOUND, "Diagnosis not found.");
  }
}
