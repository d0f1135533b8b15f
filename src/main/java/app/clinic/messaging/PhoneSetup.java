/*
 * Keeps the started phone setups in one concurrent map from code to its owner, expiry and finished
 * flag. create adds a code and sweeps out expired ones. The page side asks waiting before
 * accepting the phone's details and calls finish afterwards, while the doctor's side polls done.
 * Every lookup goes through open, so an expired code behaves as unknown even before a sweep
 * removes it.
 */
package app.clinic.messaging;

import app.clinic.auth.Secrets;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.enterprise.context.ApplicationScoped;

/**
 * The codes that connect the clinic's phone as its SMS gateway. A doctor starts a setup and gets a
 * code; the phone opens {@code /phone-setup/<code>} and sends its gateway details there, which
 * finishes the code. A code stays open for 15 minutes and only in memory: a restart forgets it.
 */
@ApplicationScoped
public class PhoneSetup {

    /** How long a code stays open; MessageResource tells the user the same minutes. */
    static final Duration OPEN = Duration.ofMinutes(15);

    /** One started setup: who started it, until when it is open, whether the phone finished. */
    private record Entry(long userId, Instant expires, boolean done) {}

    private final Map<String, Entry> codes = new ConcurrentHashMap<>();

    /** Starts a setup for this user and returns its code, safe to put in a URL path. */
    public String create(long userId) {
        Instant now = Instant.now();
        // Expired codes are dropped here, so the map never grows past the codes of the last 15 minutes.
        codes.values().removeIf(e -> e.expires().isBefore(now));
        // A session token is 43 URL-alphabet characters, which fit in a path segment without
        // escaping.
        String code = Secrets.newSessionToken();
        codes.put(code, new Entry(userId, now.plus(OPEN), false));
        return code;
    }

    /**
     * Null when the code is not open for this user (unknown, expired or someone else's), else
     * whether the phone has finished it.
     */
    public Boolean done(String code, long userId) {
        Entry e = open(code);
        // Three answers: null when the code is not open to this user, false while it waits, true
        // once finished.
        return e == null || e.userId() != userId ? null : e.done();
    }

    /** The user who started the setup, while the code is open and the phone has not finished it. */
    Long waiting(String code) {
        Entry e = open(code);
        return e == null || e.done() ? null : e.userId();
    }

    /** Whether the phone has finished this code while it is open. */
    boolean finished(String code) {
        Entry e = open(code);
        return e != null && e.done();
    }

    /** Marks the code finished by the phone; false when it was no longer waiting. */
    boolean finish(String code) {
        Entry e = open(code);
        // replace with the old entry succeeds only if the map still holds that entry, and records
        // compare by value. So of two finishes at once, only one gets true.
        return e != null && !e.done() && codes.replace(code, e, new Entry(e.userId(), e.expires(), true));
    }

    private Entry open(String code) {
        Entry e = code == null ? null : codes.get(code);
        // isBefore keeps a code open up to and including its expiry instant.
        return e == null || e.expires().isBefore(Instant.now()) ? null : e;
    }
}
