/*
 * Exposes backup status, manual runs, password and settings changes, downloads, restores and
 * portable imports under /api/backups, limited to the doctor role. Each endpoint hands off to
 * BackupService, PortableImport or DeviceService and passes the current user's id. Restore and
 * import both reply with a session cookie built from an empty value; import also registers the
 * calling device and sets its device cookie.
 */
package app.clinic.backup;

import app.clinic.auth.AuthService;
import app.clinic.auth.CurrentUser;
import app.clinic.auth.DeviceService;

import io.vertx.core.http.HttpServerRequest;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

@Path("/api/backups")
@RolesAllowed("doctor")
public class BackupResource {

  private final BackupService backups;
  private final CurrentUser currentUser;
  private final PortableImport portableImport;
  private final DeviceService devices;

  BackupResource(
      BackupService backups, CurrentUser currentUser, PortableImport portableImport, DeviceService devices) {
    this.portableImport = portableImport;
    this.devices = devices;
    this.backups = backups;
    this.currentUser = currentUser;
  }

  @GET
  public BackupService.BackupStatus status() {
    return backups.status();
  }

  @POST
  public BackupService.BackupFile backupNow() {
    // The "manual" label is passed to the service as the reason for this run.
    return backups.run("manual", currentUser.id());
  }

  @PUT
  @Path("/password")
  public BackupService.BackupStatus password(BackupService.PasswordInput input) {
    return backups.setPassword(input, currentUser.id());
  }

  @POST
  @Path("/encrypt-existing")
  public BackupService.BackupStatus encryptExisting() {
    return backups.encryptExisting(currentUser.id());
  }

  @PUT
  @Path("/settings")
  public BackupService.BackupStatus settings(BackupService.BackupSettings input) {
    return backups.saveSettings(input, currentUser.id());
  }

  @GET
  @Path("/{name}")
  public Response download(@PathParam("name") String name) {
    var file = backups.backupPath(name);
    return Response
        .ok(file.toFile(), name.endsWith(".db") ? "application/vnd.sqlite3" : "application/octet-stream")
        .header("Content-Disposition", "attachment; filename=\"" + name + "\"")
        .build();
  }

  public record RestoreInput(String password) {}

  @POST
  @Path("/{name}/import-portable")
  public Response importPortable(
      @PathParam("name") String name,
      RestoreInput input,
      @HeaderParam("User-Agent") String userAgent,
      @Context HttpServerRequest http) {
    // A missing request body passes a null password on to the import.
    var result = portableImport.importBackup(name, input == null ? null : input.password(), currentUser.id());
    // Clear the session cookie and register this device as a staff device.
    var address = http.remoteAddress() == null ? "" : http.remoteAddress().host();
    // registerStaff returns the device secret, which goes back to the client in the device cookie.
    var deviceSecret = devices.registerStaff("Device used for the import", address, userAgent, null, "portable import");
    return Response.ok(result)
        .cookie(AuthService.sessionCookie(""), DeviceService.cookie(deviceSecret))
        .build();
  }

  @POST
  @Path("/{name}/restore")
  public Response restore(@PathParam("name") String name, RestoreInput input) {
    // Returns 204 with no body once the restore call returns.
    backups.restore(name, input == null ? null : input.password(), currentUser.id());
    // Clear the session cookie after the restore.
    return Response.noContent()
        .cookie(AuthService.sessionCookie(""))
        .build();
  }
}
