package app.clinic.followup;

import app.clinic.audit.AuditDao;
import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;
import app.clinic.visit.VisitRow;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.core.Response;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.statement.Update;

/**
 * Follow-up dates as {@code follow_up} rows: calendar, Reminders tab and visit-linked follow-ups.
 */
@ApplicationScoped
public class FollowUpService {

	/** {@link #closeDueOnVisit} closes a due follow-up dated up to this many days ahead. */
	static final int EARLY_DAYS = 14;

	private final Jdbi jdbi;

	FollowUpService(Jdbi jdbi) {
		this.jdbi = jdbi;
	}

	/** Next visit date + reason for a visit's follow-up. */
	public record FollowUpInput(String dueDate, String reason) {
	}

	public record FollowUpView(String uuid, String dueDate, String reason, String status, String visitUuid,
			String patientUuid, String patientDisplayId, String patientName, String patientPhone,
			String lastVisitAt, String reminderStatus, String remindedAt, String remindedBy,
			String reminderNote, String smsError, String whatsappError) {
	}

	/** Record the status of a reminder (or clear it with a null status). */
	public record ReminderInput(String status, String note) {
	}

	private static final String SELECT = """
			SELECT f.uuid, f.due_date, f.reason, f.status, v.uuid AS visit_uuid, p.uuid AS patient_uuid, p.display_id,
			       trim(p.given_name || ' ' || coalesce(p.family_name, '')) AS name, p.phone,
			       (SELECT max(started_at) FROM visit lv WHERE lv.patient_id = p.id AND lv.voided = 0) AS last_visit_at,
			       f.reminder_status, f.reminded_at, ru.display_name AS reminded_by, f.reminder_note, f.sms_error, f.whatsapp_error
			FROM follow_up f JOIN patient p ON p.id = f.patient_id LEFT JOIN visit v ON v.id = f.visit_id
			     LEFT JOIN user_account ru ON ru.id = f.reminded_by
			""";

	/** Open follow-ups dated on or before {@code until}, earliest first. */
	public List<FollowUpView> due(LocalDate until) {
		// Dates are bound as ISO yyyy-MM-dd strings, whose text order matches date order, so <=
		// and BETWEEN compare correctly. Rows beyond 500 are dropped without notice.
		return jdbi.withHandle(h -> h.createQuery(SELECT + """
				WHERE f.status = 'due' AND f.due_date <= :until AND p.voided = 0
				ORDER BY f.due_date, name LIMIT 500""")
				.bind("until", until.toString())
				.map((rs, c) -> view(rs)).list());
	}

	/**
	 * Today + tomorrow open follow-ups for the Reminders tab ({@code BETWEEN today AND tomorrow}, so
	 * overdue ones are left out) — those without a recorded reminder first.
	 */
	public List<FollowUpView> toRemind() {
		return jdbi.withHandle(h -> h.createQuery(SELECT + """
				WHERE f.status = 'due' AND f.due_date BETWEEN :today AND :tomorrow AND p.voided = 0
				ORDER BY f.reminder_status IS NOT NULL, f.due_date, name""")
				.bind("today", LocalDate.now().toString())
				.bind("tomorrow", LocalDate.now().plusDays(1).toString())
				.map((rs, c) -> view(rs)).list());
	}

	/**
	 * Count of today + tomorrow open follow-ups with no reminder recorded yet or marked unreachable
	 * (the Reminders-tab badge).
	 */
	public int toRemindCount() {
		return jdbi.withHandle(h -> h.createQuery("""
				SELECT count(*) FROM follow_up f JOIN patient p ON p.id = f.patient_id
				WHERE f.status = 'due' AND f.due_date BETWEEN :today AND :tomorrow AND p.voided = 0
				  AND (f.reminder_status IS NULL OR f.reminder_status = 'unreachable')""")
				.bind("today", LocalDate.now().toString())
				.bind("tomorrow", LocalDate.now().plusDays(1).toString())
				.mapTo(Integer.class).one());
	}

	/**
	 * Record (or clear, when {@code status} is blank) a reminder status and note. The due date stays
	 * unchanged.
	 */
	public void setReminder(String uuid, ReminderInput in, long userId) {
		String status = in == null || in.status() == null || in.status().isBlank() ? null : in.status();
		if (status != null && !List.of("confirmed", "messaged", "unreachable").contains(status)) {
			throw ApiException.badRequest("Unknown reminder status.");
		}
		String note = in == null || in.note() == null || in.note().isBlank() ? null : in.note().strip();
		String now = Clock.now();
		jdbi.useTransaction(h -> {
			int n = h.execute("""
					UPDATE follow_up SET reminder_status = ?, reminded_at = ?, reminded_by = ?, reminder_note = ?,
					    updated_at = ?, updated_by = ? WHERE uuid = ?""",
					status, status == null ? null : now, status == null ? null : userId, note, now, userId, uuid);
			if (n == 0) {
				// Throwing inside useTransaction rolls back, so an unknown uuid leaves no audit
				// entry.
				throw new ApiException(Response.Status.NOT_FOUND, "Follow-up not found.");
			}
			h.attach(AuditDao.class).log(now, userId, "reminder_" + (status == null ? "cleared" : status),
					"follow_up", uuid, null);
		});
	}

	/**
	 * Move an existing due follow-up to a new date — the Reminders tab's "Fix date" action. Resets
	 * the reminder and the SMS / WhatsApp send state so reminders start fresh against the new date.
	 * The new date must not be in the past.
	 */
	public void reschedule(String uuid, String dueDate, long userId) {
		try {
			// Today is accepted; only earlier dates are refused. A null date makes parse throw
			// NullPointerException and gets the invalid-date message.
			if (LocalDate.parse(dueDate).isBefore(LocalDate.now())) {
				throw ApiException.badRequest("The new date is in the past.");
			}
		} catch (DateTimeParseException | NullPointerException e) {
			throw ApiException.badRequest("Enter a valid date.");
		}
		String now = Clock.now();
		jdbi.useTransaction(h -> {
			int n = h.execute("""
					UPDATE follow_up SET due_date = ?, reminder_status = NULL, reminded_at = NULL, reminded_by = NULL,
					    reminder_note = NULL, sms_attempts = 0, sms_attempt_at = NULL, sms_error = NULL, sms_sent_at = NULL,
					    whatsapp_attempts = 0, whatsapp_attempt_at = NULL, whatsapp_error = NULL, whatsapp_sent_at = NULL, updated_at = ?, updated_by = ? WHERE uuid = ? AND status = 'due'""",
					dueDate, now, userId, uuid);
			if (n == 0) {
				throw new ApiException(Response.Status.NOT_FOUND, "Follow-up not found.");
			}
			h.attach(AuditDao.class).log(now, userId, "follow_up_rescheduled", "follow_up", uuid,
					"{\"dueDate\":\"" + dueDate + "\"}");
		});
	}

	/**
	 * Due and done follow-ups whose due date falls in an inclusive from..to window — the calendar's
	 * data source. Cancelled ones are excluded; capped at 2000 rows.
	 */
	public List<FollowUpView> between(LocalDate from, LocalDate to) {
		return jdbi.withHandle(h -> h.createQuery(SELECT + """
				WHERE f.status IN ('due', 'done') AND f.due_date BETWEEN :from AND :to AND p.voided = 0
				ORDER BY f.due_date, f.status, name LIMIT 2000""")
				.bind("from", from.toString())
				.bind("to", to.toString())
				.map((rs, c) -> view(rs)).list());
	}

	/**
	 * Includes overdue rows, like due(today), but without its 500-row cap.
	 */
	public int dueTodayCount() {
		return jdbi.withHandle(h -> h.createQuery("""
				SELECT count(*) FROM follow_up f JOIN patient p ON p.id = f.patient_id
				WHERE f.status = 'due' AND f.due_date <= :today AND p.voided = 0""")
				.bind("today", LocalDate.now().toString())
				.mapTo(Integer.class).one());
	}

	/** The patient's earliest open follow-up, if any. */
	public Optional<FollowUpView> nextForPatient(String patientUuid) {
		// Unlike the list queries, this does not filter voided patients. Ties on due_date come
		// back in no fixed order.
		return jdbi.withHandle(h -> h.createQuery(SELECT + """
				WHERE f.status = 'due' AND p.uuid = :patient ORDER BY f.due_date LIMIT 1""")
				.bind("patient", patientUuid)
				.map((rs, c) -> view(rs)).findOne());
	}

	/** The latest non-cancelled follow-up tied to a visit. */
	public Optional<FollowUpView> forVisit(Handle h, long visitId) {
		return h.createQuery(SELECT + """
				WHERE f.visit_id = :visit AND f.status <> 'cancelled' ORDER BY f.id DESC LIMIT 1""")
				.bind("visit", visitId)
				.map((rs, c) -> view(rs)).findOne();
	}

	/**
	 * Save the next visit date for a visit. At most one due follow-up per visit, so the save
	 * REPLACES — any existing due is cancelled, then a due is created only when a date is given
	 * (a blank date clears the follow-up; a past date is rejected). The reason rides along onto the row.
	 */
	public Optional<FollowUpView> setForVisit(String visitUuid, FollowUpInput input, long userId) {
		String now = Clock.now();
		String date = input == null || input.dueDate() == null || input.dueDate().isBlank()
				? null : input.dueDate().trim();
		// The date is checked before the transaction opens, so bad input never reaches the
		// database.
		if (date != null) {
			try {
				if (LocalDate.parse(date).isBefore(LocalDate.now())) {
					throw ApiException.badRequest("The next visit date is in the past.");
				}
			} catch (DateTimeParseException e) {
				throw ApiException.badRequest("Enter a valid date.");
			}
		}
		String reason = input == null || input.reason() == null || input.reason().isBlank()
				? null : input.reason().strip();
		return jdbi.inTransaction(h -> {
			VisitRow visit = VisitRow.require(h, visitUuid);
			VisitRow.requireEditable(h, visit.id());
			// At most one due per visit: cancel the old, insert the new one when a date was given.
			h.execute("UPDATE follow_up SET status = 'cancelled', updated_at = ?, updated_by = ?"
					+ " WHERE visit_id = ? AND status = 'due'", now, userId, visit.id());
			if (date != null) {
				h.createUpdate("""
						INSERT INTO follow_up (uuid, patient_id, visit_id, due_date, reason, created_at, created_by)
						VALUES (:uuid, :patient, :visit, :date, :reason, :now, :user)""")
						.bind("uuid", UUID.randomUUID().toString())
						.bind("patient", visit.patientId())
						.bind("visit", visit.id())
						.bind("date", date)
						.bind("reason", reason)
						.bind("now", now)
						.bind("user", userId)
						.execute();
			}
			// With a blank date this can still return a done follow-up of the visit, since only
			// cancelled ones are skipped. It uses the transaction's own handle, so it sees the new
			// row before commit.
			return forVisit(h, visit.id());
		});
	}

	/**
	 * A new visit exists for this patient: close any due follow-up of another visit dated up to
	 * {@link #EARLY_DAYS} days ahead (overdue ones included). Runs inside the caller's transaction.
	 * {@code done_visit_id} records which visit closed it.
	 */
	public void closeDueOnVisit(Handle h, long patientId, long newVisitId, String now) {
		// In SQL, visit_id <> :visit is NULL for a follow-up with no visit, so such rows are never
		// closed here. Only follow-ups of other visits are closed. With EARLY_DAYS at 14, a visit
		// today closes every overdue follow-up and every one due up to 14 days from today,
		// inclusive. No audit entry or updated_by is written.
		h.createUpdate("""
				UPDATE follow_up SET status = 'done', done_visit_id = :visit, updated_at = :now
				WHERE patient_id = :patient AND status = 'due' AND due_date <= :until AND visit_id <> :visit""")
				.bind("visit", newVisitId)
				.bind("now", now)
				.bind("patient", patientId)
				.bind("until", LocalDate.now().plusDays(EARLY_DAYS).toString())
				.execute();
	}

	/** Set a follow-up to {@code due}, {@code done}, or {@code cancelled}. */
	public void setStatus(String uuid, String status, long userId) {
		// No transition rules apply: any of the three statuses may replace any other.
		if (status == null || !List.of("due", "done", "cancelled").contains(status)) {
			throw ApiException.badRequest("Unknown status.");
		}
		String now = Clock.now();
		jdbi.useTransaction(h -> {
			int n = h.execute("UPDATE follow_up SET status = ?, updated_at = ?, updated_by = ? WHERE uuid = ?",
					status, now, userId, uuid);
			if (n == 0) {
				throw new ApiException(Response.Status.NOT_FOUND, "Follow-up not found.");
			}
			h.attach(AuditDao.class).log(now, userId, "follow_up_" + status, "follow_up", uuid, null);
		});
	}

	/**
	 * Column labels read here must match the aliases in SELECT.
	 */
	private static FollowUpView view(ResultSet rs) throws SQLException {
		return new FollowUpView(rs.getString("uuid"), rs.getString("due_date"), rs.getString("reason"),
				rs.getString("status"), rs.getString("visit_uuid"), rs.getString("patient_uuid"),
				rs.getString("display_id"), rs.getString("name"), rs.getString("phone"),
				rs.getString("last_visit_at"), rs.getString("reminder_status"), rs.getString("reminded_at"),
				rs.getString("reminded_by"), rs.getString("reminder_note"), rs.getString("sms_error"),
				rs.getString("whatsapp_error"));
	}
}
