package app.clinic.platform;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.jdbi.v3.core.Handle;

/**
 * Rejects an edit made from a screen that no longer matches the record: if the row has been
 * changed since, {@link #check} throws {@link ApiException#stale} naming who changed it and when.
 */
public final class StaleEdit {
    private StaleEdit() {}

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * A null or blank basedOn opts out, so calls that never carry a basis are not checked.
     */
    public static void check(Handle h, String table, String uuid, String basedOn, long userId, String what) {
        if (basedOn == null || basedOn.isBlank()) {
            return;
        }
        // The last-change time falls back to the creation time for a row that was never updated.
        // basedOn must equal this value exactly as stored, so the client has to send back the
        // string it was given.
        var row = h.createQuery("SELECT coalesce(t.updated_at, t.created_at), coalesce(t.updated_by, t.created_by), u.display_name"
                        + " FROM " + table + " t LEFT JOIN user_account u ON u.id = coalesce(t.updated_by, t.created_by)"
                        + " WHERE t.uuid = :uuid")
                .bind("uuid", uuid)
                .map((rs, ctx) -> new Object[]{rs.getString(1), rs.getObject(2), rs.getString(3)})
                .findOne().orElse(null);
        // If the row is gone, nothing is reported here. If basedOn matches, the screen is current.
        if (row == null || basedOn.equals(row[0])) {
            return;
        }
        // A change by the same user is worded as coming from another screen of their own. If the
        // changer is not found in user_account, no name is given.
        boolean me = row[1] != null && ((Number) row[1]).longValue() == userId;
        String who = me ? "by you on another screen" : (row[2] == null ? "on another screen" : "by " + row[2]);
        throw ApiException.stale(what + " was changed " + who + " at " + time((String) row[0]) + " after you opened it. "
                + "Reload the page to see that change, then make yours again.");
    }

    /**
     * Shows only the hour and minute in the server's zone. If the stored text does not parse as an
     * instant, it is shown as it is.
     */
    private static String time(String iso) {
        try {
            return TIME.format(Instant.parse(iso).atZone(ZoneId.systemDefault()));
        } catch (RuntimeException e) {
            return iso;
        }
    }
}
