/*
 * Exposes one diagnosis, addressed by uuid, to doctors: replacing its certainty and site, moving
 * it to the front of its visit's list, or voiding it, each passing the current user's id to
 * DiagnosisService as the editor.
 */
package app.clinic.diagnosis;

import app.clinic.auth.CurrentUser;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

@Path("/api/diagnoses/{uuid}")
@RolesAllowed("doctor")
public class DiagnosisResource {

  private final DiagnosisService diagnoses;
  private final CurrentUser currentUser;

  DiagnosisResource(DiagnosisService diagnoses, CurrentUser currentUser) {
    this.diagnoses = diagnoses;
    this.currentUser = currentUser;
  }

  @PUT
  public DiagnosisService.DiagnosisView update(@PathParam("uuid") String uuid, DiagnosisService.DiagnosisInput input) {
    return diagnoses.update(uuid, input, currentUser.id());
  }

  @POST
  @Path("/primary")
  public void makePrimary(@PathParam("uuid") String uuid) {
    diagnoses.makePrimary(uuid, currentUser.id());
  }

  @DELETE
  public void delete(@PathParam("uuid") String uuid) {
    // The row is voided, not deleted; repeating the call fails with not found.
    diagnoses.delete(uuid, currentUser.id());
  }
}
