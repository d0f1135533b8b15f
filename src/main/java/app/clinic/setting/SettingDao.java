/*
 * Key/value access to the setting table: single lookups, the full map, and an upsert that stamps
 * each write with its time and user.
 */
package app.clinic.setting;

import java.util.Map;
import java.util.Optional;

import org.jdbi.v3.sqlobject.config.KeyColumn;
import org.jdbi.v3.sqlobject.config.ValueColumn;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/** Key/value settings (see {@link Settings}). */
public interface SettingDao {

    /**
     * Empty when the key has no row.
     */
    @SqlQuery("SELECT value FROM setting WHERE key = :key")
    Optional<String> get(@Bind("key") String key);

    @SqlQuery("SELECT key, value FROM setting")
    @KeyColumn("key")
    @ValueColumn("value")
    Map<String, String> all();

    /**
     * Inserts or overwrites the key's row in one statement, so saving an existing key updates it
     * in place.
     */
    @SqlUpdate("""
                INSERT INTO setting (key, value, updated_at, updated_by) VALUES (:key, :value, :now, :userId)
                ON CONFLICT (key) DO UPDATE SET value = excluded.value, updated_at = excluded.updated_at,
                                                updated_by = excluded.updated_by""")
    void put(@Bind("key") String key, @Bind("value") String value, @Bind("now") String now, @Bind("userId") Long userId);

}
