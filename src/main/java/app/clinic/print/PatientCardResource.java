package app.clinic.print;

import app.clinic.auth.CurrentUser;
import app.clinic.patient.PatientCards;
import app.clinic.patient.PatientService;
import app.clinic.platform.QrCodes;
import app.clinic.setting.SettingDao;

import io.quarkus.qute.Location;
import io.quarkus.qute.Template;
import io.quarkus.qute.TemplateInstance;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.UriInfo;

import java.util.Map;

import org.jdbi.v3.core.Jdbi;

/** The printable patient card with a QR link. */
@Path("/api/patient-card/{patient}")
@RolesAllowed({"doctor", "assistant"})
public class PatientCardResource {

    // A sex code not in this map is passed to the template as null.
    private static final Map<String, String> SEX = Map.of("M", "Male", "F", "Female", "O", "Other");

    private final Jdbi jdbi;
    private final PatientService patients;
    private final PatientCards cards;
    private final CurrentUser currentUser;
    private final Template card;

    PatientCardResource(Jdbi jdbi, PatientService patients, PatientCards cards, CurrentUser currentUser,
                        @Location("print/card.html") Template card) {
        this.jdbi = jdbi;
        this.patients = patients;
        this.cards = cards;
        this.currentUser = currentUser;
        this.card = card;
    }

    public record Card(String name, String displayId, String sex, String qrSvg) {}

    @GET
    @Produces("text/html")
    public TemplateInstance card(@PathParam("patient") String uuid, @Context UriInfo uri) {
        var patient = patients.get(uuid);
        var settings = jdbi.withHandle(h -> h.attach(SettingDao.class).all());

        // A link to localhost cannot be opened from a patient's phone, so the template is told
        // to warn about it
        var link = linkBase(settings.get("patient.card-link"), uri) + "/c/"
                + cards.code(uuid, currentUser.id());
        // The link always has "/c/" after the host, so a loopback host is always followed by ":"
        // or "/". Other hosts, including LAN addresses, are not flagged.
        var phoneCannotOpen = link.matches("https?://(localhost|127\\.0\\.0\\.1|\\[::1\\])[:/].*");

        return card.data("clinic", PrintResource.clinic(settings))
                .data("card", new Card(patient.name(), patient.displayId(),
                        SEX.get(patient.sex()), qrSvg(link)))
                .data("localLink", phoneCannotOpen);
    }

    /** Reissues the patient's card. */
    @POST
    @Path("/reissue")
    public void reissue(@PathParam("patient") String uuid) {
        cards.reissue(uuid, currentUser.id());
    }

    /**
     * A configured link is used (stripped); without one, the base URI of the current request.
     * Trailing slashes are dropped.
     */
    static String linkBase(String setting, UriInfo uri) {
        // An empty or blank setting falls back to the request's base URI. A base ending in
        // "/app//" becomes "/app", so exactly one slash precedes "c/".
        String base = (setting == null || setting.isBlank()) ? uri.getBaseUri().toString() : setting.strip();
        return base.replaceAll("/+$", "");
    }

    /** A QR as an inline SVG */
    static String qrSvg(String text) {
        return QrCodes.svg(text);
    }
}
