/*
 * Formats instants as fixed-width UTC text with milliseconds, the form used to stamp rows and
 * audit entries.
 */
package app.clinic.platform;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * The one way times are written down: UTC, ISO-8601, always with milliseconds,
 * for example {@code 2026-03-01T09:30:00.000Z}. Every such string has the same
 * width, so comparing two of them as text (as the SQL does) compares the times,
 * and {@link Instant#parse} reads them back.
 */
public final class Clock {

    /**
     * withZone(UTC) is required because an Instant has no year or hour fields of its own, and a
     * pattern formatter without a zone throws on it.
     */
    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private Clock() {
    }

    /** The current time, written as {@link #format} writes it. */
    public static String now() {
        return format(Instant.now());
    }

    /** The given time in the fixed-width UTC form. */
    public static String format(Instant instant) {
        return FORMAT.format(instant);
    }
}
