/*
 * Exposes the clinic's own diagnosis entries and the answers inside each answer list as REST
 * routes under /api/master, passing every call straight to MasterListService. Diagnosis routes
 * take the diagnosis code in the path and return the single affected entry. Answer routes take a
 * list code, plus an answer code where needed, and every answer write returns the whole updated
 * list detail. This class holds no state of its own beyond its two injected collaborators.
 */
package app.clinic.concept;

import app.clinic.auth.CurrentUser;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

/**
 * Clinic-owned concept lists: the diagnosis list and the answer lists. Doctors only. Each write
 * is handed to the service with the acting user's id.
 */
@Path("/api/master")
@RolesAllowed("doctor")
public class MasterListResource {

    /**
     * The service that reads and changes the lists; this resource adds no checks of its own.
     */
    private final MasterListService lists;
    /**
     * Gives the id of the signed-in user for the current request; it is read inside each write
     * method, not once at construction.
     */
    private final CurrentUser currentUser;

    /**
     * Package-private constructor used for injection by the container.
     */
    MasterListResource(MasterListService lists, CurrentUser currentUser) {
        this.lists = lists;
        this.currentUser = currentUser;
    }

    /** A {@code {"hidden": true}} body on the show/hide routes. */
    public record HiddenInput(boolean hidden) {}

    // --- Diagnosis list ---------------------------------------------------------------------

    @GET
    @Path("/diagnoses")
    public List<MasterListService.Diagnosis> diagnoses() {
        return lists.diagnoses();
    }

    @POST
    @Path("/diagnoses")
    public MasterListService.Diagnosis addDiagnosis(MasterListService.DiagnosisInput input) {
        // The acting user's id travels with the input on every write.
        return lists.addDiagnosis(input, currentUser.id());
    }

    @PUT
    @Path("/diagnoses/{code}")
    public MasterListService.Diagnosis updateDiagnosis(@PathParam("code") String code,
                                                       MasterListService.DiagnosisInput input) {
        return lists.updateDiagnosis(code, input, currentUser.id());
    }

    /** Hide or show; a missing body shows the entry. */
    @PUT
    @Path("/diagnoses/{code}/hidden")
    public MasterListService.Diagnosis hideDiagnosis(@PathParam("code") String code,
                                                     HiddenInput input) {
        // A null body and an explicit false both end up as false, so only an explicit true hides
        // the entry.
        return lists.hideDiagnosis(code, input != null && input.hidden(), currentUser.id());
    }

    /** Deletes the entry. */
    @DELETE
    @Path("/diagnoses/{code}")
    public void deleteDiagnosis(@PathParam("code") String code) {
        // A void resource method, so JAX-RS answers a successful delete with no content.
        lists.deleteDiagnosis(code, currentUser.id());
    }

    // --- Generic answer lists ---------------------------------------------------------------

    @GET
    @Path("/lists")
    public List<MasterListService.AnswerList> lists() {
        return lists.lists();
    }

    @GET
    @Path("/lists/{code}")
    public MasterListService.AnswerListDetail list(@PathParam("code") String code) {
        return lists.list(code);
    }

    @POST
    @Path("/lists/{code}/answers")
    public MasterListService.AnswerListDetail addAnswer(@PathParam("code") String code,
                                                        MasterListService.AnswerInput input) {
        // Returns the full list detail rather than the new answer, so the caller can redraw the
        // list in one step.
        return lists.addAnswer(code, input, currentUser.id());
    }

    /** Renames an answer. */
    @PUT
    @Path("/lists/{code}/answers/{answer}")
    public MasterListService.AnswerListDetail renameAnswer(@PathParam("code") String code,
                                                           @PathParam("answer") String answer,
                                                           MasterListService.AnswerInput input) {
        return lists.renameAnswer(code, answer, input, currentUser.id());
    }

    @PUT
    @Path("/lists/{code}/answers/{answer}/hidden")
    public MasterListService.AnswerListDetail hideAnswer(@PathParam("code") String code,
                                                         @PathParam("answer") String answer,
                                                         HiddenInput input) {
        // Uses the same null-body rule as the diagnosis hide route: only an explicit true hides
        // the answer.
        return lists.hideAnswer(code, answer, input != null && input.hidden(), currentUser.id());
    }

    @DELETE
    @Path("/lists/{code}/answers/{answer}")
    public MasterListService.AnswerListDetail deleteAnswer(@PathParam("code") String code,
                                                           @PathParam("answer") String answer) {
        // Unlike deleting a diagnosis, this returns the list as it stands after the removal.
        return lists.deleteAnswer(code, answer, currentUser.id());
    }
}
