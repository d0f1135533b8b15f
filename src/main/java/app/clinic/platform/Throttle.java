package app.clinic.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A fixed-window brake on repeated attempts. Counts are per key and live in memory --
 * a restart resets them.
 */
public final class Throttle {
    private final int max;
    private final long windowMillis;
    private final Map<String, long[]> tries = new ConcurrentHashMap<>();

    public Throttle(int max, long windowMillis) {
        this.max = max;
        this.windowMillis = windowMillis;
    }

    /** Counts this attempt and answers whether it is still within the limit. */
    public boolean allow(String key) {
        long now = System.currentTimeMillis();
        // Once more than 10,000 keys are held, expired windows are swept out, which bounds the
        // map's memory.
        if (tries.size() > 10_000) {
            tries.values().removeIf(t -> now - t[0] > windowMillis);
        }
        // A null key shares its count with the empty key. A window restarts only after
        // windowMillis has passed since its first attempt. With max 5, the sixth attempt in a
        // window is refused. Refused attempts still count.
        long[] t = tries.compute(key == null ? "" : key,
                (k, v) -> (v == null || now - v[0] > windowMillis) ? new long[]{now, 1} : new long[]{v[0], v[1] + 1});
        return t[1] <= max;
    }
}
