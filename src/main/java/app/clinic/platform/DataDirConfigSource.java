package app.clinic.platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.eclipse.microprofile.config.spi.ConfigSource;

/**
 * Supplies a default for {@code clinic.data-dir}: where the operating system
 * convention keeps an application's data. Ordinal 50.
 */
public class DataDirConfigSource implements ConfigSource {

    static final String KEY = "clinic.data-dir";

    @Override
    public Set<String> getPropertyNames() {
        return Set.of(KEY);
    }

    @Override
    public String getValue(String propertyName) {
        // Each lookup recomputes the path and creates the directory if needed.
        return KEY.equals(propertyName) ? defaultDataDir().toString() : null;
    }

    @Override
    public Map<String, String> getProperties() {
        return Map.of(KEY, defaultDataDir().toString());
    }

    @Override
    public String getName() {
        return "clinic-data-dir-default";
    }

    @Override
    public int getOrdinal() {
        // Lower than the standard MicroProfile sources, such as system properties, environment and
        // application.properties, so any configured value wins over this default.
        return 50;
    }

    /**
     * Where a computer keeps its data by default — Windows, macOS, Linux —
     * chosen by the {@code os.name} property. The directory is created.
     */
    static Path defaultDataDir() {
        var os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        var home = System.getProperty("user.home");
        Path dir;
        if (os.contains("win")) {
            var programData = System.getenv("PROGRAMDATA");
            // Falls back to the home directory when PROGRAMDATA is unset.
            dir = Path.of(programData != null ? programData : home, "Clinic");
        } else if (os.contains("mac")) {
            dir = Path.of(home, "Library", "Application Support", "Clinic");
        } else {
            var xdg = System.getenv("XDG_DATA_HOME");
            // XDG_DATA_HOME takes precedence when set. Otherwise ~/.local/share/clinic is used.
            dir = xdg != null ? Path.of(xdg, "clinic") : Path.of(home, ".local", "share", "clinic");
        }
        return ensureExists(dir);
    }

    /** An install that cannot create its own data directory cannot run at all. */
    static Path ensureExists(Path dir) {
        try {
            return Files.createDirectories(dir);
        } catch (java.io.IOException e) {
            // Unchecked, so reading the configuration fails and startup stops.
            throw new java.io.UncheckedIOException("Cannot create data directory " + dir, e);
        }
    }
}
