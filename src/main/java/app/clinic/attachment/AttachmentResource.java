package app.clinic.attachment;

import app.clinic.auth.CurrentUser;
import app.clinic.platform.ApiException;

import io.vertx.core.http.HttpServerRequest;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;
import jakarta.ws.rs.core.UriInfo;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/** Pictures, documents, links and DICOM files of a patient or visit: listed, added, fetched and removed by the doctor and assistant. */
@Path("/api/attachments")
@RolesAllowed({"doctor", "assistant"})
public class AttachmentResource {
    // Built once by the container; the constructor holds no logic.
    private final AttachmentService attachments;
    private final CurrentUser currentUser;
    private final WeasisLinks weasis;

    AttachmentResource(AttachmentService attachments, CurrentUser currentUser,
                       WeasisLinks weasis) {
        this.attachments = attachments;
        this.currentUser = currentUser;
        this.weasis = weasis;
    }

    public record WeasisLink(String url, String token) {}

    public record WeasisFetched(boolean fetched) {}

    /** Whether Weasis has fetched the file behind a link. */
    @GET
    @Path("/weasis/{token}/fetched")
    public WeasisFetched weasisFetched(@PathParam("token") String token) {
        // True only once WeasisLinks.use has accepted this token, which the /weasis/{token}
        // endpoint does when it serves the file; an unknown token gives false.
        return new WeasisFetched(weasis.fetched(token));
    }

    /** Creates the short-lived link Weasis fetches the file through. */
    @POST
    @Path("/{uuid}/weasis")
    public WeasisLink weasis(@PathParam("uuid") String uuid,
                             @Context UriInfo uri, @Context HttpServerRequest request) {
        // Runs before the token is registered, so a failure here leaves no link behind.
        attachments.openedInWeasis(uuid, currentUser.id());
        // WeasisResource derives the address the same way, so the later comparison in WeasisLinks
        // compares like with like.
        String address = request.remoteAddress() == null ? "" : request.remoteAddress().host();
        String token = weasis.create(uuid, address);

        // The address Weasis fetches is the application's base URI followed by the segments weasis
        // and the token, which WeasisResource serves.
        String file = uri.getBaseUriBuilder().path("weasis").path(token)
                .build().toString();
        // -r opens a single file from its address, -z an archive a series is unpacked from; a
        // study made of a single file takes the -r route.
        String option = attachments.isStudy(uuid) && attachments.onlyFile(uuid).isEmpty()
                ? "-z" : "-r";
        String command = "$dicom:get " + option + " \"" + file + "\"";
        return new WeasisLink("weasis://"
                + URLEncoder.encode(command, StandardCharsets.UTF_8), token);
    }

    // Shared with WeasisResource. When onlyFile yields bytes they go out as one .dcm download;
    // otherwise writeStudy writes a zip straight to the response stream as it is sent. no-store
    // keeps either form out of caches.
    static Response studyFiles(AttachmentService attachments, String uuid) {
        java.util.Optional<byte[]> only = attachments.onlyFile(uuid);
        if (only.isPresent()) {
            return Response.ok(only.get(), "application/dicom")
                    .header("Content-Disposition", "attachment; filename=\"dicom.dcm\"")
                    .header("Cache-Control", "no-store")
                    .build();
        }
        StreamingOutput body = out -> attachments.writeStudy(uuid, out);
        return Response.ok(body, "application/zip")
                .header("Content-Disposition", "attachment; filename=\"dicom-study.zip\"")
                .header("Cache-Control", "no-store")
                .build();
    }

    /** The attachments of a visit, or else of a patient. */
    @GET
    public List<AttachmentService.AttachmentView> list(@QueryParam("patient") String patient,
                                                       @QueryParam("visit") String visit) {
        // A non-blank visit wins over the patient, and blank values count as absent. With neither
        // given, the request fails as a bad request.
        if (visit != null && !visit.isBlank()) {
            return attachments.forVisit(visit, currentUser.id(), doctor());
        }
        if (patient != null && !patient.isBlank()) {
            return attachments.forPatient(patient, currentUser.id(), doctor());
        }
        throw ApiException.badRequest("Give a patient or a visit.");
    }

    /** One picture, document or DICOM file sent as the request body. */
    @POST
    @Consumes({"image/jpeg", "image/png", "image/webp", "application/pdf", "application/dicom",
            MediaType.APPLICATION_OCTET_STREAM})
    public AttachmentService.AttachmentView add(@QueryParam("patient") String patient,
                                                @QueryParam("visit") String visit,
                                                @QueryParam("title") String title,
                                                byte[] data) {
        // Only the patient is checked here; visit and title are passed on as given, possibly null.
        // The @Consumes list limits which request types JAX-RS will bind to the byte array.
        if (patient == null || patient.isBlank()) {
            throw ApiException.badRequest("Give the patient.");
        }
        return attachments.add(patient, visit, title, data, currentUser.id());
    }

    /** An address kept beside the patient's files. */
    public record LinkInput(String patient, String visit, String title, String url, String note) {}

    /** Keeps an address beside the patient's files. */
    @POST
    @Path("/link")
    @Consumes(MediaType.APPLICATION_JSON)
    public AttachmentService.AttachmentView addLink(LinkInput in) {
        // A missing body gets the same bad-request error as a missing patient instead of a
        // NullPointerException; url and the other fields are left to addLink.
        if (in == null || in.patient() == null || in.patient().isBlank()) {
            throw ApiException.badRequest("Give the patient.");
        }
        return attachments.addLink(in.patient(), in.visit(), in.title(),
                in.url(), in.note(), currentUser.id());
    }

    /** The picture, or the file as it came. */
    @GET
    @Path("/{uuid}")
    public Response content(@PathParam("uuid") String uuid,
                            @QueryParam("original") boolean original) {
        // The original of a study is its files, as one file or a zip archive.
        if (original && attachments.isStudy(uuid)) {
            return studyFiles(attachments, uuid);
        }
        // Without original, the picture form is sent; with original, the stored bytes go out under
        // their stored content type.
        var content = original
                ? attachments.content(uuid)
                : attachments.picture(uuid);
        boolean dicom = "application/dicom".equals(content.contentType());
        // Letters, digits, spaces, dots, underscores and hyphens are kept, and every other
        // character becomes an underscore. A PDF gets .pdf unless the title already ends with it
        // (case ignored), and DICOM always gets .dcm. Example: a PDF titled "scan/1" gives
        // "scan_1.pdf", and a null title on DICOM gives "attachment.dcm".
        String name = (content.title() == null
                ? "attachment" : content.title().replaceAll("[^\\p{L}\\p{N} ._-]", "_"))
                + (content.contentType().equals("application/pdf")
                && (content.title() == null
                || !content.title().toLowerCase().endsWith(".pdf")) ? ".pdf" : "")
                + (dicom ? ".dcm" : "");
        // The name goes in the filename* UTF-8 form. URLEncoder writes spaces as + (a literal +
        // becomes %2B), so replacing + with %20 touches only spaces. DICOM is forced to download
        // while anything else shows inline, and nosniff stops the browser from guessing another
        // type.
        return Response.ok(content.data(), content.contentType())
                .header("Content-Disposition",
                        (dicom ? "attachment" : "inline") + "; filename*=UTF-8''"
                                + URLEncoder.encode(name, StandardCharsets.UTF_8)
                                .replace("+", "%20"))
                .header("X-Content-Type-Options", "nosniff")
                .build();
    }

    /** Reads a DICOM file for the frame viewer. */
    @GET
    @Path("/{uuid}/dicom")
    public AttachmentService.Viewer dicom(@PathParam("uuid") String uuid) {
        return attachments.dicomViewer(uuid);
    }

    /** One frame of one series as a picture, with the chosen windowing and inversion. */
    @GET
    @Path("/{uuid}/dicom/{frame}")
    public Response dicomPicture(@PathParam("uuid") String uuid, @PathParam("frame") int frame,
                                 @QueryParam("series") int series,
                                 @QueryParam("centre") Double centre, @QueryParam("width") Double width,
                                 @QueryParam("invert") boolean invert) {
        // centre and width are boxed, so an absent parameter arrives as null rather than 0. An
        // absent series binds as 0 and an absent invert as false.
        byte[] picture = attachments.dicomPicture(uuid, series, frame, centre, width, invert);
        return Response.ok(picture, "image/jpeg")
                .header("X-Content-Type-Options", "nosniff")
                .build();
    }

    /** One frame of one series, raw, gzipped when the client accepts it. */
    @GET
    @Path("/{uuid}/dicom/{frame}/raw")
    public Response dicomRaw(@PathParam("uuid") String uuid, @PathParam("frame") int frame,
                             @QueryParam("series") int series,
                             @QueryParam("max") @DefaultValue("4096") int max,
                             @HeaderParam("Accept-Encoding") String encodings) {
        // max is clamped to 256..8192 before it reaches the service: 100 becomes 256, 20000
        // becomes 8192, and the default 4096 passes unchanged.
        byte[] raw = attachments.dicomRaw(uuid, series, frame,
                Math.max(256, Math.min(max, 8192)));
        // A null from the service is answered with 204 No Content.
        if (raw == null) return Response.noContent().build();
        // A plain substring test on the header decides whether to compress.
        boolean gzip = encodings != null && encodings.contains("gzip");
        if (gzip) {
            // The buffer starts at half the raw size as a first guess at the compressed length and
            // grows if needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length / 2);
            // Closing the GZIP stream at the end of the try block writes its trailer, so
            // toByteArray must come after the block.
            try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
                zip.write(raw);
            } catch (java.io.IOException e) {
                // ByteArrayOutputStream does no real I/O; the wrap only satisfies the checked
                // exception.
                throw new IllegalStateException(e);
            }
            raw = out.toByteArray();
        }
        Response.ResponseBuilder builder = Response.ok(raw, MediaType.APPLICATION_OCTET_STREAM)
                .header("X-Content-Type-Options", "nosniff");
        // Content-Encoding is set only when the body was actually compressed.
        return (gzip ? builder.header("Content-Encoding", "gzip") : builder).build();
    }

    @DELETE
    @Path("/{uuid}")
    public void remove(@PathParam("uuid") String uuid) {
        // The caller id and doctor flag are passed on; the service decides what each role may
        // remove.
        attachments.remove(uuid, currentUser.id(), doctor());
    }

    private boolean doctor() {
        // Any role other than exactly "doctor", including assistant, gives false.
        return "doctor".equals(currentUser.role());
    }
}
