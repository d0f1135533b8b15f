package app.clinic.messaging;

import app.clinic.audit.AuditDao;
import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;
import app.clinic.platform.SafeLog;

import io.quarkus.scheduler.Scheduled;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jboss.logging.Logger;
import org.jdbi.v3.core.Jdbi;

/**
 * Follow-up reminders by SMS or WhatsApp: an automatic send for the next day and the
 * one-at-a-time send from the follow-up list.
 *
 * <p>The two channels share every rule here — the same message, the same window, the same
 * attempt limit, the same 30-minute retry, the same one-message-per-patient-per-day. The only
 * thing that differs is which channel's settings apply and which channel's record is written, so a
 * channel is a parameter and not duplicated code.
 */
@ApplicationScoped
public class MessageReminders {

    private static final Logger LOG = Logger.getLogger(MessageReminders.class);

    /**
     * English day and month names are used whatever the server locale is.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.ENGLISH);

    /** Nobody wants a reminder about tomorrow's appointment in the middle of the night. */
    static final LocalTime LATEST = LocalTime.of(20, 0);

    /** Up to five automatic tries per channel, at least 30 minutes apart. */
    static final int MAX_ATTEMPTS = 5;
    static final int RETRY_MINUTES = 30;

    private final MessageService messages;
    private final Jdbi jdbi;

    MessageReminders(MessageService messages, Jdbi jdbi) {
        this.messages = messages;
        this.jdbi = jdbi;
    }

    /**
     * Sends one follow-up reminder by {@code ch} and records the attempt.
     *
     * <p>A successful send marks the follow-up as messaged; a failed one only counts the attempt
     * and keeps what went wrong.
     */
    public MessageService.Result send(Channel ch, String followUpUuid, Long userId) {
        // Only due follow-ups of non-voided patients are found. A closed follow-up or a voided
        // patient answers 404, like an unknown uuid.
        Map<String, Object> f = jdbi.withHandle(h -> h.createQuery("""
                        SELECT f.due_date, p.given_name AS name, p.phone
                        FROM follow_up f JOIN patient p ON p.id = f.patient_id
                        WHERE f.uuid = :uuid AND f.status = 'due' AND p.voided = 0""")
                .bind("uuid", followUpUuid).mapToMap().findOne()
                .orElseThrow(() -> new ApiException(Response.Status.NOT_FOUND, "Follow-up not found.")));
        String phone = (String) f.get("phone");
        if (phone == null || phone.isBlank()) {
            throw ApiException.badRequest("This patient has no phone number.");
        }
        MessageService.Result r = messages.send(ch, phone, Map.of(
                "name", String.valueOf(f.get("name")),
                "date", LocalDate.parse((String) f.get("due_date")).format(DAY)));

        String now = Clock.now();
        // A failure keeps at most 200 characters of the provider's answer. An empty answer is
        // replaced by its status, e.g. "The provider answered 503".
        String error = r.ok() ? null
                : (r.response() == null || r.response().isBlank()) ? "The provider answered " + r.status()
                : r.response().length() > 200 ? r.response().substring(0, 200) : r.response();
        // The code is put into column names by concatenation, so every channel code needs matching
        // sms_/whatsapp_ style columns. Only values are bound.
        String c = ch.code();
        // The update and its audit entry commit together. The message itself went out before this,
        // so a failed write does not undo it.
        jdbi.useTransaction(h -> {
            if (r.ok()) {
                h.execute("UPDATE follow_up SET reminder_status = 'messaged', reminded_at = ?, reminded_by = ?, "
                                + "reminder_note = ?, " + c + "_attempts = " + c + "_attempts + 1, "
                                + c + "_attempt_at = ?, " + c + "_sent_at = ?, " + c + "_error = NULL, "
                                + "updated_at = ? WHERE uuid = ?",
                        now, userId, ch.label() + (userId == null ? " (automatic)" : ""), now, now, now,
                        followUpUuid);
            } else {
                // reminder_status is left untouched on failure, so the automatic run retries until
                // MAX_ATTEMPTS.
                h.execute("UPDATE follow_up SET " + c + "_attempts = " + c + "_attempts + 1, "
                        + c + "_attempt_at = ?, " + c + "_error = ? WHERE uuid = ?", now, error, followUpUuid);
            }
            h.attach(AuditDao.class).log(now, userId,
                    "reminder_" + c + (r.ok() ? "_sent" : "_failed"), "follow_up", followUpUuid, null);
        });
        return r;
    }

    // ---- automatic send ------------------------------------------------------------------------

    @Scheduled(every = "{clinic.sms.auto-check}", delayed = "1m")
    void automatic() {
        for (Channel ch : Channel.values()) {
            try {
                automatic(ch);
            } catch (RuntimeException e) {
                // One broken channel must not stop the other from sending.
                LOG.warn("Automatic reminders by " + ch.label() + " failed: " + SafeLog.describe(e));
            }
        }
    }

    private void automatic(Channel ch) {
        MessageService.Config config = messages.load(ch);
        // The system default zone applies. autoTime must parse as an ISO local time, otherwise
        // this throws and only this channel's run is logged as failed. A start at or after LATEST
        // never sends.
        LocalTime now = LocalTime.now();
        if (!config.enabled() || !config.autoEnabled()
                || now.isBefore(LocalTime.parse(config.autoTime())) || !now.isBefore(LATEST)) {
            return; // switched off or outside the sending window
        }
        String c = ch.code();
        String o = ch.other().code();
        // For example, at 10:00Z this is 09:30Z, so an attempt made at 09:45Z waits for a later
        // check.
        String retryBefore = Instant.now().minusSeconds(RETRY_MINUTES * 60).toString();
        // Tomorrow's due follow-ups not yet sent by this channel, skipping any follow-up when an
        // earlier one for the same patient and day exists or one of them already went out.
        List<String> due = jdbi.withHandle(h -> h.createQuery("""
                        SELECT f.uuid FROM follow_up f JOIN patient p ON p.id = f.patient_id
                        WHERE f.status = 'due' AND f.due_date = :tomorrow AND p.voided = 0
                          AND f.<c>_sent_at IS NULL
                          AND (f.reminder_status IS NULL OR (f.reminder_status = 'messaged'
                               AND f.<o>_sent_at IS NOT NULL))
                          AND p.phone IS NOT NULL AND trim(p.phone) <> '' AND f.<c>_attempts < :max
                          AND (f.<c>_attempt_at IS NULL OR f.<c>_attempt_at < :retryBefore)
                          -- one message per patient and day, also when two follow-ups fall on the same day
                          AND NOT EXISTS (SELECT 1 FROM follow_up x WHERE x.patient_id = f.patient_id
                                          AND x.due_date = f.due_date AND x.status = 'due'
                                          AND (x.<c>_sent_at IS NOT NULL OR x.id < f.id))
                        ORDER BY f.id LIMIT 200""".replace("<c>", c).replace("<o>", o))
                .bind("tomorrow", LocalDate.now().plusDays(1).toString())
                .bind("max", MAX_ATTEMPTS).bind("retryBefore", retryBefore).mapTo(String.class).list());
        int sent = 0;
        for (String uuid : due) {
            // A null user marks the send as automatic in the note and the audit entry.
            MessageService.Result r = send(ch, uuid, null);
            if (r.ok()) {
                sent++;
            } else if (r.status() == 0) {
                break; // status 0 ends this run; the rest wait for the next check
            }
        }
        // Runs with nothing due log nothing.
        if (!due.isEmpty()) {
            LOG.infof("Automatic reminders by %s: %d of %d sent", ch.label(), sent, due.size());
        }
    }
}
