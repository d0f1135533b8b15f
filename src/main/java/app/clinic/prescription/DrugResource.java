/*
 * Read-only drug search for doctors and assistants, handing the query text and a capped count to
 * PrescriptionService.
 */
package app.clinic.prescription;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

@Path("/api/drugs")
@RolesAllowed({"doctor", "assistant"})
public class DrugResource {

    private final PrescriptionService prescriptions;

    DrugResource(PrescriptionService prescriptions) {
        this.prescriptions = prescriptions;
    }

    /** Searches the drugs, returning at most 50. */
    @GET
    public List<PrescriptionService.DrugView> search(@QueryParam("q") String q,
                                                     @QueryParam("limit") @DefaultValue("15") int limit) {
        // Without a limit parameter 15 rows are asked for; a larger value, say 200, is cut to 50,
        // while smaller ones pass unchanged.
        return prescriptions.searchDrugs(q, Math.min(limit, 50));
    }
}
