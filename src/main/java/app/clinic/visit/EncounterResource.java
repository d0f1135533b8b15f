/*
 * Exposes one encounter, addressed by its uuid, through GET, PUT and DELETE for users in the
 * doctor or assistant role. Each request is handed straight to EncounterService together with the
 * signed-in user's role, and for writes also the user's id, both read from CurrentUser.
 */
package app.clinic.visit;

import app.clinic.auth.CurrentUser;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

@Path("/api/encounters/{uuid}")
@RolesAllowed({"doctor", "assistant"})
public class EncounterResource {

    private final EncounterService encounters;
    private final CurrentUser currentUser;

    EncounterResource(EncounterService encounters, CurrentUser currentUser) {
        this.encounters = encounters;
        this.currentUser = currentUser;
    }

    @GET
    public EncounterService.EncounterView get(@PathParam("uuid") String uuid) {
        // Reads need only the role, which the service uses to decide whether the returned view can
        // be edited.
        return encounters.get(uuid, currentUser.role());
    }

    @PUT
    public EncounterService.EncounterView update(@PathParam("uuid") String uuid, EncounterService.EncounterInput input) {
        return encounters.update(uuid, input, currentUser.id(), currentUser.role());
    }

    @DELETE
    public void delete(@PathParam("uuid") String uuid) {
        encounters.delete(uuid, currentUser.id(), currentUser.role());
    }
}
