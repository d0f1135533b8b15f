package app.clinic.messaging;

import app.clinic.audit.AuditDao;
import app.clinic.auth.CurrentUser;
import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;
import app.clinic.platform.QrCodes;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdbi.v3.core.Jdbi;

/**
 * Patient messaging: the channels a clinic uses to reach a patient by mobile phone — SMS or
 * WhatsApp — with their settings, a test send, phone setup and reminders from the follow-up list.
 * The two channels are one feature with two switches ({@link Channel}).
 */
@Path("/api/messaging")
public class MessageResource {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.ENGLISH);

    private final MessageService messages;
    private final MessageReminders reminders;
    private final Jdbi jdbi;
    private final CurrentUser currentUser;
    private final PhoneSetup phoneSetup;

    MessageResource(MessageService messages, MessageReminders reminders, Jdbi jdbi, CurrentUser currentUser,
                    PhoneSetup phoneSetup) {
        this.phoneSetup = phoneSetup;
        this.messages = messages;
        this.reminders = reminders;
        this.jdbi = jdbi;
        this.currentUser = currentUser;
    }

    // ---- phone connection ----------------------------------------------------------------------

    /**
     * Starts a phone setup and builds an address and QR code for each accepted base address.
     *
     * <p>A base is only accepted when it is a plain http(s) address of at most 200 characters, and
     * at most four are used.
     */
    @POST
    @Path("/sms/phone-setup")
    @RolesAllowed("doctor")
    public PhoneSetupStart startPhoneSetup(PhoneSetupInput in) {
        // Null input and null entries give no bases. The pattern requires a scheme, a host without
        // slashes or spaces and an optional path without spaces. The first four valid entries are
        // kept in order.
        List<String> bases = in == null || in.bases() == null ? List.of()
                : in.bases().stream()
                        .filter(b -> b != null && b.matches("https?://[^\\s/]+(/[^\\s]*)?") && b.length() <= 200)
                        .limit(4).toList();
        // The bases come from the calling computer's own addresses, so having none means it has no
        // reachable address.
        if (bases.isEmpty()) {
            throw ApiException.badRequest("This computer is not on a network at the moment.");
        }
        String code = phoneSetup.create(currentUser.id());
        List<PhoneSetupLink> links = bases.stream()
                .map(b -> b.replaceAll("/+$", "") + "/phone-setup/" + code)
                .map(url -> new PhoneSetupLink(url, QrCodes.svg(url)))
                .toList();
        return new PhoneSetupStart(code, (int) PhoneSetup.OPEN.toMinutes(), links);
    }

    public record PhoneSetupInput(List<String> bases) {}

    /** Whether the setup code is still open and whether the phone has completed it. */
    @GET
    @Path("/sms/phone-setup/{code}")
    @RolesAllowed("doctor")
    public PhoneSetupState phoneSetupState(@PathParam("code") String code) {
        // A null result means the code is not open for this user. Otherwise the value says whether
        // the phone finished.
        Boolean done = phoneSetup.done(code, currentUser.id());
        return new PhoneSetupState(done != null, Boolean.TRUE.equals(done));
    }

    /** Which channels are switched on, by channel code. */
    @GET
    @Path("/status")
    @RolesAllowed({"doctor", "assistant"})
    public Map<String, Boolean> status() {
        // Insertion order keeps the enum order, SMS then WhatsApp, in the response.
        Map<String, Boolean> on = new LinkedHashMap<>();
        for (Channel ch : Channel.values()) on.put(ch.code(), messages.enabled(ch));
        return on;
    }

    // ---- settings (doctor only) ----------------------------------------------------------------

    @GET
    @Path("/{channel}/settings")
    @RolesAllowed("doctor")
    public MessageService.Config settings(@PathParam("channel") String channel) {
        return messages.load(Channel.of(channel));
    }

    @PUT
    @Path("/{channel}/settings")
    @RolesAllowed("doctor")
    public MessageService.Config save(@PathParam("channel") String channel, MessageService.Config in) {
        return messages.save(Channel.of(channel), in, currentUser.id());
    }

    /** Removes the channel's provider. */
    @DELETE
    @Path("/{channel}/provider")
    @RolesAllowed("doctor")
    public MessageService.Config removeProvider(@PathParam("channel") String channel) {
        return messages.removeProvider(Channel.of(channel), currentUser.id());
    }

    /** Sends a test message to a chosen number and records it in the audit log. */
    @POST
    @Path("/{channel}/test")
    @RolesAllowed("doctor")
    public MessageService.Result test(@PathParam("channel") String channel, TestInput in) {
        // Resolving the channel first means an unknown channel answers 404 before the phone is
        // checked.
        Channel ch = Channel.of(channel);
        if (in == null || in.phone() == null || in.phone().isBlank()) {
            throw ApiException.invalid("testPhone", "Enter the mobile number to send the test to.");
        }
        // The test uses the same placeholders a reminder fills, with a fixed name and tomorrow's
        // date.
        MessageService.Result r = messages.send(ch, in.phone(),
                Map.of("name", "Test Patient",
                        "date", LocalDate.now().plusDays(1).format(DAY)));
        String now = Clock.now();
        // Success and failure are both audited, e.g. "whatsapp_test_sent", against the setting
        // named by the channel code.
        jdbi.useExtension(AuditDao.class, a -> a.log(now, currentUser.id(),
                ch.code() + (r.ok() ? "_test_sent" : "_test_failed"), "setting", ch.code(), null));
        return r;
    }

    public record TestInput(String phone) {}

    // ---- reminders from the follow-up list -----------------------------------------------------

    /** Sends one follow-up reminder in the chosen channel, when that channel is switched on. */
    @POST
    @Path("/{channel}/follow-ups/{uuid}")
    @RolesAllowed({"doctor", "assistant"})
    public MessageService.Result remind(@PathParam("channel") String channel,
                                        @PathParam("uuid") String followUpUuid) {
        Channel ch = Channel.of(channel);
        // The manual send checks the switch here, because MessageReminders.send does not. The
        // automatic run checks its own config.
        if (!messages.enabled(ch)) {
            throw ApiException.badRequest(ch.label() + " is switched off (Clinic settings → " + ch.label() + ").");
        }
        return reminders.send(ch, followUpUuid, currentUser.id());
    }

    public record PhoneSetupLink(String url, String qrSvg) {}

    public record PhoneSetupStart(String code, int minutes, List<PhoneSetupLink> links) {}

    public record PhoneSetupState(boolean open, boolean done) {}
}
