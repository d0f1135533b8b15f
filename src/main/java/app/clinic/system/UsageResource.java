/*
 * A thin REST layer over UsageService, open only to the doctor role. Each call reads or changes
 * the usage state there and returns the resulting Usage, and writes an audit entry for each
 * change.
 */
package app.clinic.system;

import app.clinic.audit.AuditDao;
import app.clinic.auth.CurrentUser;
import app.clinic.platform.Clock;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

import org.jdbi.v3.core.Jdbi;

/** The doctor's controls for the anonymous usage count and the registration. */
@Path("/api/system/usage")
@RolesAllowed("doctor")
public class UsageResource {

    private final UsageService usage;
    private final CurrentUser currentUser;
    private final Jdbi jdbi;

    UsageResource(UsageService usage, CurrentUser currentUser, Jdbi jdbi) {
        this.usage = usage;
        this.currentUser = currentUser;
        this.jdbi = jdbi;
    }

    @GET
    public UsageService.Usage get() {
        return usage.usage();
    }

    @PUT
    public UsageService.Usage setCount(CountInput in) {
        // The audit entry is written before the setting is stored, so it is recorded even if
        // storing then fails.
        jdbi.useExtension(AuditDao.class, audit -> audit.log(
                Clock.now(), currentUser.id(), "usage_count_" + (in.count() ? "on" : "off"), "system", null, null));
        return usage.setCount(in.count(), currentUser.id());
    }

    @POST
    @Path("/register")
    public UsageService.Usage register(UsageService.Registration in) {
        // register throws on missing fields or a failed send, so the audit line below is reached
        // only after the registration was accepted.
        UsageService.Usage u = usage.register(in, currentUser.id());
        jdbi.useExtension(AuditDao.class, audit -> audit.log(
                Clock.now(), currentUser.id(), "registered", "system", null, null));
        return u;
    }

    public record CountInput(boolean count) {}
}
