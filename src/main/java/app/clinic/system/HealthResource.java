package app.clinic.system;

import app.clinic.backup.BackupService;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.microprofile.config.ConfigProvider;
import org.jdbi.v3.core.Jdbi;

/**
 * A small, public health endpoint: the version, whether the database answers and when the
 * last backup was made. It exposes no patient data.
 */
@Path("/q/health")
@PermitAll
@Produces("application/json")
public class HealthResource {

    private final Jdbi jdbi;
    private final BackupService backups;

    HealthResource(Jdbi jdbi, BackupService backups) {
        this.jdbi = jdbi;
        this.backups = backups;
    }

    @GET
    public Response health() {
        // Insertion order is kept, so the JSON keys always come out as version, then status, then
        // the rest.
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("version",
                ConfigProvider.getConfig().getOptionalValue("quarkus.application.version", String.class).orElse("dev"));
        try {
            // A 5-second timeout makes a hanging database report DOWN instead of stalling the
            // health check; any RuntimeException here or in the backup lookup lands in the DOWN
            // branch.
            jdbi.useHandle(h -> h.createQuery("SELECT 1").setQueryTimeout(5).mapTo(Integer.class).one());
            answer.put("status", "UP");
            // When the last backup was made, as the backup service reports it.
            answer.put("lastBackupAt", backups.status().lastBackupAt());
            return Response.ok(answer).header("Cache-Control", "no-store").build();
        } catch (RuntimeException e) {
            // Replaces the UP value if the backup lookup threw after the query succeeded; the key
            // keeps its original position.
            answer.put("status", "DOWN");
            answer.put("database", "not reachable");
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(answer)
                    .header("Cache-Control", "no-store").build();
        }
    }
}
