/*
 * REST endpoints for one visit, addressed by its uuid, each handing the work to a visit,
 * encounter, diagnosis, prescription or follow-up service. Writes pass the current user's id, and
 * reads and form bookings pass the caller's role. Lock, unlock and end re-read the visit through
 * get() so the response shows its state after the change. Doctors and assistants may call the
 * class, while the note, advice, diagnosis and prescription endpoints carry a method-level
 * doctor-only role that replaces the class-level list. A missing request body becomes a null value
 * or false before it is delegated.
 */
package app.clinic.visit;

import app.clinic.auth.CurrentUser;
import app.clinic.diagnosis.DiagnosisService;
import app.clinic.followup.FollowUpService;
import app.clinic.prescription.PrescriptionService;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.Map;

@Path("/api/visits/{uuid}")
@RolesAllowed({"doctor", "assistant"})
public class VisitResource {

    private final VisitService visits;
    private final EncounterService encounters;
    private final DiagnosisService diagnoses;
    private final PrescriptionService prescriptions;
    private final CurrentUser currentUser;
    private final FollowUpService followUps;

    VisitResource(
            VisitService visits,
            EncounterService encounters,
            DiagnosisService diagnoses,
            PrescriptionService prescriptions,
            CurrentUser currentUser,
            FollowUpService followUps
    ) {
        this.followUps = followUps;
        this.visits = visits;
        this.encounters = encounters;
        this.diagnoses = diagnoses;
        this.prescriptions = prescriptions;
        this.currentUser = currentUser;
    }

    public record AdviceInput(String advice) {}
    public record AttendedInput(boolean attended) {}
    public record UnlockInput(String reason) {}

    // reopens a closed visit for editing, with an optional reason
    @POST
    @Path("/unlock")
    public VisitService.VisitDetail unlock(@PathParam("uuid") String uuid, UnlockInput input) {
        // A request with no body sends a null reason instead of failing on input.reason().
        visits.unlock(uuid, input == null ? null : input.reason(), currentUser.id());
        // Re-reads through get() so the caller receives the visit's detail as it stands after
        // unlocking.
        return get(uuid);
    }

    @POST
    @Path("/lock")
    public VisitService.VisitDetail lock(@PathParam("uuid") String uuid) {
        visits.lock(uuid, currentUser.id());
        return get(uuid);
    }

    @GET
    public VisitService.VisitDetail get(@PathParam("uuid") String uuid) {
        // The detail is built with the caller's role, not their id.
        return visits.detail(uuid, currentUser.role());
    }

    @DELETE
    public void delete(@PathParam("uuid") String uuid) {
        // Returns no body, so JAX-RS answers 204 No Content.
        visits.delete(uuid, currentUser.id());
    }

    @POST
    @Path("/end")
    public VisitService.VisitDetail end(@PathParam("uuid") String uuid) {
        visits.end(uuid, currentUser.id());
        return get(uuid);
    }

    // marks the patient as being attended, or takes that back.
    @PUT
    @Path("/attended")
    public void attended(@PathParam("uuid") String uuid, AttendedInput input) {
        // A missing body or a false flag both clear the attended state.
        visits.setAttended(uuid, input != null && input.attended(), currentUser.id());
    }

    public record NoteInput(String note) {}

    // The method-level role replaces the class-level pair, so an assistant is refused here.
    @PUT
    @Path("/diagnosis-note")
    @RolesAllowed("doctor")
    public void diagnosisNote(@PathParam("uuid") String uuid, NoteInput input) {
        visits.setDiagnosisNote(uuid, input == null ? null : input.note(), currentUser.id());
    }

    @PUT
    @Path("/advice")
    @RolesAllowed("doctor")
    public void advice(@PathParam("uuid") String uuid, AdviceInput input) {
        visits.setAdvice(uuid, input == null ? null : input.advice(), currentUser.id());
    }

    // end-of-visit: when to come back.
    @PUT
    @Path("/follow-up")
    public FollowUpService.FollowUpView followUp(
            @PathParam("uuid") String uuid, FollowUpService.FollowUpInput input) {
        // An empty Optional from the service becomes a null entity, which JAX-RS sends as 204 with
        // no body.
        return followUps.setForVisit(uuid, input, currentUser.id()).orElse(null);
    }

    // books a form on the visit; the caller's role is passed on to the encounter service.
    @POST
    @Path("/encounters")
    public EncounterService.EncounterView addEncounter(@PathParam("uuid") String uuid, EncounterService.EncounterInput input) {
        // Both the user id and the role go to create, which handles the booking as that caller.
        return encounters.create(uuid, input, currentUser.id(), currentUser.role());
    }

    @POST
    @Path("/diagnoses")
    @RolesAllowed("doctor")
    public DiagnosisService.DiagnosisView addDiagnosis(@PathParam("uuid") String uuid, DiagnosisService.DiagnosisInput input) {
        return diagnoses.add(uuid, input, currentUser.id());
    }

    @POST
    @Path("/prescriptions")
    @RolesAllowed("doctor")
    public PrescriptionService.PrescriptionView addPrescription(@PathParam("uuid") String uuid, PrescriptionService.PrescriptionInput input) {
        return prescriptions.add(uuid, input, currentUser.id());
    }

    // copies the previous visit's prescription onto this visit.
    @POST
    @Path("/prescriptions/copy-last")
    @RolesAllowed("doctor")
    public Map<String, Integer> copyLastPrescription(@PathParam("uuid") String uuid) {
        // Answers with a one-key map such as {"added": 4}, where the count is whatever
        // copyFromLastVisit reports.
        return Map.of("added", prescriptions.copyFromLastVisit(uuid, currentUser.id()));
    }
}
