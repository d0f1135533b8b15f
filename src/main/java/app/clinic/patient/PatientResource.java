/*
 * REST endpoints under /api/patients for the doctor and assistant roles, each a thin call into a
 * patient, visit, trend or follow-up service. Create, update and visit start pass the current
 * user's id for attribution. Trends and the last encounter pass the current user's role instead.
 * The two optional lookups return null when nothing is found, which JAX-RS sends as an empty 204
 * response.
 */
package app.clinic.patient;

import app.clinic.auth.CurrentUser;
import app.clinic.followup.FollowUpService;
import app.clinic.visit.EncounterService;
import app.clinic.visit.TrendService;
import app.clinic.visit.VisitService;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Map;

@Path("/api/patients")
@RolesAllowed({"doctor", "assistant"})
public class PatientResource {

    private final PatientService patients;
    private final VisitService visits;
    private final CurrentUser currentUser;
    private final FollowUpService followUps;
    private final TrendService trends;

    PatientResource(PatientService patients, VisitService visits, CurrentUser currentUser,
                    FollowUpService followUps, TrendService trends) {
        this.trends = trends;
        this.followUps = followUps;
        this.patients = patients;
        this.visits = visits;
        this.currentUser = currentUser;
    }

    @GET
    public List<PatientService.PatientView> search(@QueryParam("q") String q) {
        // The whole query string is handed to the service, which decides how to interpret it.
        return patients.search(q);
    }

    @POST
    public PatientService.PatientView create(PatientInput in) {
        return patients.create(in, currentUser.id());
    }

    @GET
    @Path("/{uuid}")
    public PatientService.PatientView get(@PathParam("uuid") String uuid) {
        return patients.get(uuid);
    }

    @PUT
    @Path("/{uuid}")
    public PatientService.PatientView update(@PathParam("uuid") String uuid, PatientInput in) {
        // Edits are recorded against the current user's id.
        return patients.update(uuid, in, currentUser.id());
    }

    @GET
    @Path("/{uuid}/visits")
    public List<VisitService.VisitSummary> visits(@PathParam("uuid") String uuid) {
        return visits.forPatient(uuid);
    }

    /** Measurement series across the patient's visits. */
    @GET
    @Path("/{uuid}/trends")
    public List<TrendService.Trend> trends(@PathParam("uuid") String uuid) {
        // The caller's role is passed so the service can shape the series for that role.
        return trends.forPatient(uuid, currentUser.role());
    }

    /** The most recent encounter under a form id, optionally excluding one visit. */
    @GET
    @Path("/{uuid}/last-encounter")
    public EncounterService.EncounterView lastEncounter(
            @PathParam("uuid") String uuid, @QueryParam("form") String formId,
            @QueryParam("exclude") String excludeVisit) {
        // excludeVisit lets a caller look past a given visit, such as the one currently open.
        return trends.lastOfForm(uuid, formId, excludeVisit, currentUser.role()).orElse(null);
    }

    /** The patient's upcoming follow-up, if one is set. */
    @GET
    @Path("/{uuid}/follow-up")
    public FollowUpService.FollowUpView nextFollowUp(@PathParam("uuid") String uuid) {
        return followUps.nextForPatient(uuid).orElse(null);
    }

    /** Starts a visit and returns its uuid. */
    @POST
    @Path("/{uuid}/visits")
    public Map<String, String> startVisit(@PathParam("uuid") String uuid) {
        // The new visit is attributed to the current user, and its uuid is wrapped in a one-key
        // JSON object.
        return Map.of("uuid", visits.start(uuid, currentUser.id()));
    }
}
