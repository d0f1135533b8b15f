package app.clinic.attachment;

import app.clinic.auth.DeviceGate;

import jakarta.enterprise.context.ApplicationScoped;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The short-lived links handed to Weasis. A link names one attachment, lives five minutes
 * and opens only from the computer it was created for.
 */
@ApplicationScoped
public class WeasisLinks {

    /**
     * Five minutes.
     */
    static final long VALID_SECONDS = 300;

    record Link(String attachment, String address, Instant until) {}

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private final Set<String> fetched = ConcurrentHashMap.newKeySet();

    String create(String attachment, String address) {
        Instant now = Instant.now();
        // Expired links are purged only when a new link is created. Fetched marks are kept only
        // for links still held.
        links.values().removeIf(link -> link.until().isBefore(now));
        fetched.retainAll(links.keySet());
        // 24 random bytes give a 48-character hex token.
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        links.put(token, new Link(attachment, computer(address),
                now.plusSeconds(VALID_SECONDS)));
        return token;
    }

    /** The computer a request came from; all loopback addresses count as one. */
    private static String computer(String address) {
        return DeviceGate.loopback(address) ? "loopback" : address;
    }

    /** The attachment behind a live link asked for from its computer; marks the link fetched. */
    Optional<String> use(String token, String address) {
        Link link = token == null ? null : links.get(token);
        // Using a link does not remove it, so it can be fetched again from the same computer until
        // it expires.
        if (link == null || link.until().isBefore(Instant.now())
                || !link.address().equals(computer(address))) {
            return Optional.empty();
        }
        fetched.add(token);
        return Optional.of(link.attachment());
    }

    /** Whether Weasis has taken the file. */
    boolean fetched(String token) { return fetched.contains(token); }
}
