package app.clinic.platform;

import jakarta.enterprise.context.ApplicationScoped;

import org.eclipse.microprofile.config.inject.ConfigProperty;

/**
 * What code may ask about the database beneath it: whether it is Postgres, a
 * transaction lock, and the edition.
 */
@ApplicationScoped
public class Db {

    private final boolean postgres;
    private final String edition;

    Db(@ConfigProperty(name = "quarkus.datasource.db-kind") String kind,
            @ConfigProperty(name = "clinic.edition", defaultValue = "portable") String edition) {
        // Both "postgresql" and "pg" count.
        this.postgres = kind.startsWith("postgres") || kind.equals("pg");
        this.edition = edition;
    }

    public boolean postgres() {
        return postgres;
    }

    /**
     * On Postgres, takes a transaction-scoped advisory lock on the key; on
     * other databases does nothing.
     */
    public void lock(org.jdbi.v3.core.Handle h, String key) {
        if (postgres) {
            // hashtext turns the key into an integer, so two keys with the same hash share a lock.
            // The lock is held until commit or rollback, and list() makes the query run.
            h.createQuery("SELECT pg_advisory_xact_lock(hashtext(:name))").bind("name", key).mapToMap().list();
        }
    }

    /** The configured {@code clinic.edition}, "portable" by default. */
    public String edition() {
        return edition;
    }
}
