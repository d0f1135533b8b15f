/*
 * Quarkus test resource that returns config overrides before the application starts. It always
 * supplies a fresh temporary data directory. When the test profile name contains "server", it also
 * creates a uniquely named PostgreSQL database through an admin connection to the configured URL,
 * and points the datasource at it. stop() drops that database only if start() created one, because
 * the field stays null otherwise.
 */
package app.clinic;

import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import io.quarkus.test.common.QuarkusTestResourceLifecycleManager;

/**
 * Gives each test run a new, empty data folder, so it starts as a fresh installation; on the
 * server edition (test profile "server") also a new, empty PostgreSQL database, dropped at the end.
 */
public class TestDataDir implements QuarkusTestResourceLifecycleManager {

    /**
     * Each setting falls back to its default when the environment variable is unset or blank. The
     * URL serves both as the admin connection and as the template for the test database's URL.
     */
    private static final String URL = env("CLINIC_DB_URL", "jdbc:postgresql://localhost:5432/clinic");
    private static final String USER = env("CLINIC_DB_USER", "clinic");
    private static final String PASSWORD = env("CLINIC_DB_PASSWORD", "clinic");

    private String database;

    @Override
    public Map<String, String> start() {
        var config = new HashMap<String, String>();
        try {
            config.put("clinic.data-dir", Files.createTempDirectory("clinic-test-").toString());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        if (System.getProperty("quarkus.test.profile", "").contains("server")) {
            // Hyphens are removed so the name is a plain identifier that can go unquoted into
            // CREATE DATABASE and DROP DATABASE.
            database = "clinic_test_" + UUID.randomUUID().toString().replace("-", "");
            admin("CREATE DATABASE " + database);
            // Keeps everything up to and including the last slash and swaps in the new name, so a
            // URL ending in /clinic ends in /clinic_test_ followed by 32 hex digits.
            config.put("quarkus.datasource.jdbc.url", URL.substring(0, URL.lastIndexOf('/') + 1) + database);
            config.put("quarkus.datasource.username", USER);
            config.put("quarkus.datasource.password", PASSWORD);
        }
        return config;
    }

    @Override
    public void stop() {
        if (database != null) {
            // WITH (FORCE) ends sessions still connected, such as the application's pool, which
            // would otherwise make the drop fail.
            admin("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
        }
    }

    private static void admin(String sql) {
        try (var c = DriverManager.getConnection(URL, USER, PASSWORD); var st = c.createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException("PostgreSQL for the server edition's tests (see README): " + e.getMessage(), e);
        }
    }

    private static String env(String name, String fallback) {
        var value = System.getenv(name);
        return value == null || value.isBlank() ? fallback : value;
    }
}
