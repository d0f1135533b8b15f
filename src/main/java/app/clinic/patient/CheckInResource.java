package app.clinic.patient;

import app.clinic.auth.CurrentUser;
import app.clinic.setting.SettingDao;

import io.quarkus.qute.Location;
import io.quarkus.qute.Template;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.jdbi.v3.core.Jdbi;

/**
 * The page the patient card encodes: {@code /c/<code>}.
 *
 * <ul>
 *   <li><b>front desk</b> — a GET only renders the check-in button; the POST behind it admits the
 *       card holder;</li>
 *   <li><b>anyone else</b> — sent to {@code /} with the card path as {@code ?q=};</li>
 *   <li><b>unknown code</b> — a "not a patient card" page.</li>
 * </ul>
 */
@Path("/c/{code}")
@PermitAll
public class CheckInResource {

    private final Jdbi jdbi;
    private final PatientCards cards;
    private final FrontDeskResource.CheckIn checkIn;
    private final CurrentUser currentUser;
    private final Template page;

    CheckInResource(Jdbi jdbi, PatientCards cards, FrontDeskResource.CheckIn checkIn,
                    CurrentUser currentUser, @Location("checkin.html") Template page) {
        this.jdbi = jdbi;
        this.cards = cards;
        this.checkIn = checkIn;
        this.currentUser = currentUser;
        this.page = page;
    }

    /**
     * A GET never checks anyone in. At most it renders the "ready" state with the button, so
     * opening or prefetching the link admits no one.
     */
    @GET
    public Response show(@PathParam("code") String code) {
        // The role check comes before any card lookup, so anyone who is not front desk learns
        // nothing about whether the code exists. The card path goes along URL-encoded as the q
        // parameter.
        if (!"frontdesk".equals(currentUser.role())) {
            return Response.seeOther(URI.create(
                "/?q=" + URLEncoder.encode("/c/" + code, StandardCharsets.UTF_8))).build();
        }
        // holder() returns empty for a malformed code as well as an unknown one, so both get the
        // same 404 "unknown" page.
        return cards.holder(code)
            .map(h -> html(200, "ready", h.givenName(), null))
            .orElseGet(() -> html(404, "unknown", null, null));
    }

    /** The check-in button on the page: starts the visit and shows the waiting-room token. */
    @POST
    public Response checkIn(@PathParam("code") String code) {
        // This is the same role gate as the GET. A POST from anyone else starts no visit.
        if (!"frontdesk".equals(currentUser.role())) return Response.seeOther(URI.create("/")).build();
        return checkIn.byCard(code)
            .map(r -> html(200, "done", r.name(), r.token()))
            .orElseGet(() -> html(404, "unknown", null, null));
    }

    /**
     * Every state, the 404 included, gets these headers. The clinic name falls back to "Clinic"
     * when the setting is absent.
     */
    private Response html(int status, String state, String name, Integer token) {
        var clinic = jdbi.withExtension(SettingDao.class, d -> d.get("clinic.name")).orElse("Clinic");
        String body = page.data("clinic", clinic).data("state", state).data("name", name)
                          .data("token", token).render();
        return Response.status(status).type(MediaType.TEXT_HTML_TYPE.withCharset("utf-8"))
            .entity(body).header("Cache-Control", "no-store")
            .header("Referrer-Policy", "no-referrer") // the URL carries the card
            .header("X-Frame-Options", "DENY").build();
    }
}
