/*
 * Doctor-only routes to edit or delete one prescription, each passing the signed-in user's id
 * along to PrescriptionService.
 */
package app.clinic.prescription;

import app.clinic.auth.CurrentUser;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

/**
 * The uuid in the path selects the prescription for both routes.
 */
@Path("/api/prescriptions/{uuid}")
@RolesAllowed("doctor")
public class PrescriptionResource {

    private final PrescriptionService prescriptions;
    private final CurrentUser currentUser;

    PrescriptionResource(PrescriptionService prescriptions, CurrentUser currentUser) {
        this.prescriptions = prescriptions;
        this.currentUser = currentUser;
    }

    /** Edits a prescription. */
    @PUT
    public PrescriptionService.PrescriptionView update(@PathParam("uuid") String uuid, PrescriptionService.PrescriptionInput input) {
        return prescriptions.update(uuid, input, currentUser.id());
    }

    @DELETE
    public void delete(@PathParam("uuid") String uuid) {
        prescriptions.delete(uuid, currentUser.id());
    }
}
