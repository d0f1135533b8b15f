/*
 * Thin HTTP layer over MedicineService for the medicine list. Each write route passes the path
 * code, the body and the signed-in user's id, which the service records in its audit log, and
 * answers with the row as re-read after the change.
 */
package app.clinic.prescription;

import app.clinic.auth.CurrentUser;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

/** The medicine list. Every route is the doctor's alone. */
@Path("/api/master/medicines")
@RolesAllowed("doctor")
public class MedicineResource {

    private final MedicineService medicines;
    private final CurrentUser currentUser;

    MedicineResource(MedicineService medicines, CurrentUser currentUser) {
        this.medicines = medicines;
        this.currentUser = currentUser;
    }

    /**
     * Body of the hide/show route; only the hidden flag is read.
     */
    public record HiddenInput(boolean hidden) {}

    /** All of them, hidden included. */
    @GET
    public List<MedicineService.Medicine> list() {
        return medicines.list();
    }

    @POST
    public MedicineService.Medicine add(MedicineService.MedicineInput input) {
        return medicines.add(input, currentUser.id());
    }

    @PUT
    @Path("/{code}")
    public MedicineService.Medicine update(@PathParam("code") String code, MedicineService.MedicineInput input) {
        return medicines.update(code, input, currentUser.id());
    }

    @PUT
    @Path("/{code}/hidden")
    public MedicineService.Medicine hidden(@PathParam("code") String code, HiddenInput input) {
        // A missing body counts as hidden=false, so an empty PUT shows the medicine again.
        return medicines.setHidden(code, input != null && input.hidden(), currentUser.id());
    }

    /**
     * Only bundled medicines can be reset; the service refuses an own medicine with a bad-request
     * error.
     */
    @POST
    @Path("/{code}/reset")
    public MedicineService.Medicine reset(@PathParam("code") String code) {
        return medicines.reset(code, currentUser.id());
    }

    /**
     * The service refuses bundled medicines and any that have prescriptions; on success the answer
     * is empty.
     */
    @DELETE
    @Path("/{code}")
    public void delete(@PathParam("code") String code) {
        medicines.delete(code, currentUser.id());
    }
}
