/*
 * Serves FHIR Bundles built by FhirService as downloads for doctors, two per visit and one per
 * patient. Each endpoint builds its bundle before calling send, which records an audit entry and
 * returns the JSON with attachment and no-store headers.
 */
package app.clinic.fhir;

import app.clinic.audit.AuditDao;
import app.clinic.auth.CurrentUser;
import app.clinic.platform.Clock;

import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import org.jdbi.v3.core.Jdbi;

/**
 * FHIR export of the OP consult record and the prescription of a visit, and of a patient's
 * record. Each returns a Bundle as a downloadable {@code .fhir.json}, and each export is audited.
 */
@Path("/api/fhir")
@RolesAllowed("doctor")
public class FhirResource {

  private static final String FHIR_JSON = "application/fhir+json";

  private final FhirService fhir;
  private final CurrentUser currentUser;
  private final Jdbi jdbi;

  FhirResource(FhirService fhir, CurrentUser currentUser, Jdbi jdbi) {
    this.fhir = fhir;
    this.currentUser = currentUser;
    this.jdbi = jdbi;
  }

  @GET
  @Path("/visits/{uuid}/op-consult")
  public Response opConsult(@PathParam("uuid") String uuid) {
    return send(fhir.opConsult(uuid), "visit", uuid, "op-consult-record");
  }

  @GET
  @Path("/visits/{uuid}/prescription")
  public Response prescription(@PathParam("uuid") String uuid) {
    return send(fhir.prescription(uuid), "visit", uuid, "prescription-record");
  }

  /** The patient's record. */
  @GET
  @Path("/patients/{uuid}")
  public Response patient(@PathParam("uuid") String uuid) {
    return send(fhir.patientRecord(uuid), "patient", uuid, "patient-record");
  }

  private Response send(ObjectNode bundle, String entity, String uuid, String file) {
    // Logging happens only after the bundle was built, so a failed build leaves no audit row; the
    // file name doubles as the document value in the JSON audit details.
    jdbi.useHandle(h -> h.attach(AuditDao.class)
        .log(Clock.now(), currentUser.id(), "fhir_export", entity, uuid,
            "{\"document\":\"" + file + "\"}"));
    // The same file name becomes the download name with a .fhir.json suffix, and no-store keeps
    // the record out of caches.
    return Response.ok(bundle.toString(), FHIR_JSON)
        .header("Content-Disposition", "attachment; filename=\"" + file + ".fhir.json\"")
        .header("Cache-Control", "no-store")
        .build();
  }
}
