/*
 * Serves the file behind a WeasisLinks token to a caller that has not logged in. The token is
 * checked against the caller's address, and a successful check also marks it fetched. A study is
 * handed to AttachmentResource.studyFiles; any other attachment goes out as its stored bytes.
 */
package app.clinic.attachment;

import app.clinic.platform.ApiException;

import io.vertx.core.http.HttpServerRequest;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

/** Open without login, because Weasis cannot log in: it fetches the file a live link names. */
@Path("/weasis")
@PermitAll
public class WeasisResource {
    private final WeasisLinks links;
    private final AttachmentService attachments;

    WeasisResource(WeasisLinks links, AttachmentService attachments) {
        this.links = links;
        this.attachments = attachments;
    }

    /** The file behind a live link; a study goes as its files. */
    @GET
    @Path("/{token}")
    public Response file(@PathParam("token") String token, @Context HttpServerRequest request) {
        // Derived the same way as when the link was made, so the address comparison in WeasisLinks
        // matches.
        String address = request.remoteAddress() == null ? "" : request.remoteAddress().host();
        // Unknown, expired and wrong-computer tokens all get the same not-found reply.
        String uuid = links.use(token, address)
                .orElseThrow(() -> ApiException.notFound(
                        "This link has expired. Open the file in ClinicNest again."));
        if (attachments.isStudy(uuid)) {
            return AttachmentResource.studyFiles(attachments, uuid);
        }
        var content = attachments.content(uuid);
        // The stored content type is not used; the body is always sent as an application/dicom
        // download.
        return Response.ok(content.data(), "application/dicom")
                .header("Content-Disposition", "attachment; filename=\"clinicnest.dcm\"")
                .header("Cache-Control", "no-store")
                .build();
    }
}
