package app.clinic.setup;

import app.clinic.auth.AuthResource;
import app.clinic.auth.AuthService;
import app.clinic.auth.CurrentUser;
import app.clinic.auth.DeviceGate;
import app.clinic.auth.DeviceService;
import app.clinic.backup.BackupService;
import app.clinic.backup.PortableImport;
import app.clinic.pack.Packs;
import app.clinic.platform.ApiException;
import app.clinic.platform.Features;
import app.clinic.setting.ClinicProfile;
import app.clinic.setting.Country;
import app.clinic.setting.SettingDao;

import io.vertx.core.http.HttpServerRequest;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.microprofile.config.ConfigProvider;
import org.jdbi.v3.core.Jdbi;

@Path("/api")
public class SetupResource {

    private final SetupService setup;
    private final AuthService auth;
    private final Jdbi jdbi;
    private final CurrentUser currentUser;
    private final Packs packs;
    private final ClinicProfile profile;
    private final DeviceService devices;
    private final BackupService backups;
    private final PortableImport portableImport;
    private final Features features;

    SetupResource(SetupService setup, AuthService auth, Jdbi jdbi, CurrentUser currentUser,
            Packs packs, ClinicProfile profile, DeviceService devices, BackupService backups,
            PortableImport portableImport, Features features) {
        this.features = features;
        this.backups = backups;
        this.portableImport = portableImport;
        this.devices = devices;
        this.profile = profile;
        this.packs = packs;
        this.setup = setup;
        this.auth = auth;
        this.jdbi = jdbi;
        this.currentUser = currentUser;
    }

    /**
     * Specialty packs and the country list are offered only on a fresh install, so the
     * doctor can pick the type of practice on first run.
     */
    @GET
    @Path("/status")
    @PermitAll
    public Status status() {
        // Set once a staff account exists. Clinic name, phone and camera scan are read only when it
        // is set, while specialties and countries are listed only when it is not.
        boolean setupDone = setup.isSetupDone();
        String name = setupDone
                ? jdbi.withExtension(SettingDao.class, d -> d.get("clinic.name")).orElse(null)
                : null;
        AuthResource.Me me =
                currentUser.isLoggedIn()
                        ? new AuthResource.Me(
                                currentUser.username(), currentUser.displayName(), currentUser.role())
                        : null;
        List<Specialty> specialties =
                setupDone
                        ? List.of()
                        : packs.specialties().stream()
                                .map(p -> new Specialty(p.code(), p.title(), p.description()))
                                .toList();
        String phone =
                setupDone
                        ? jdbi.withExtension(SettingDao.class, d -> d.get("clinic.phone")).orElse(null)
                        : null;
        // The fields follow the record's order. setupRequired is the inverse of setupDone, so the
        // same flag decides what a fresh install and a set-up clinic get to see.
        return new Status(
                !setupDone,
                name,
                phone,
                me,
                specialties,
                profile.country(),
                ConfigProvider.getConfig()
                        .getOptionalValue("quarkus.application.version", String.class)
                        .orElse("dev"),
                ConfigProvider.getConfig().getOptionalValue("clinic.edition", String.class).orElse("portable"),
                setupDone
                        && jdbi.withExtension(SettingDao.class, d -> d.get("patient.camera-scan"))
                                .map("true"::equals)
                                .orElse(false),
                !setupDone && setupCode().isPresent(),
                setupDone && me == null ? loginNote() : null,
                text("clinic.feedback-url"),
                features.built(),
                setupDone ? List.of() : profile.countries());
    }

    /** The one-time setup code, if this installation requires one. */
    private static Optional<String> setupCode() {
        // A blank or whitespace-only value counts as no code, so first-run then needs no code at
        // all.
        return ConfigProvider.getConfig()
                .getOptionalValue("clinic.setup-code", String.class)
                .map(String::strip)
                .filter(c -> !c.isEmpty());
    }

    private static String loginNote() {
        return text("clinic.login-note");
    }

    /**
     * Returns null for an unset or blank property, so clients get either real text or nothing.
     */
    private static String text(String property) {
        return ConfigProvider.getConfig()
                .getOptionalValue(property, String.class)
                .map(String::strip)
                .filter(n -> !n.isEmpty())
                .orElse(null);
    }

    /** Reject the request unless it carries the setup code (when one was issued). */
    private static void requireSetupCode(String given) {
        setupCode()
                .ifPresent(
                        expected -> {
                            // A missing code is compared as empty. Because expected is never
                            // empty, a request without a code always fails once a code is
                            // configured.
                            String supplied = given == null ? "" : given.strip();
                            // MessageDigest.isEqual is used so the comparison time does not depend
                            // on where the two codes first differ.
                            boolean ok =
                                    MessageDigest.isEqual(
                                            expected.getBytes(StandardCharsets.UTF_8),
                                            supplied.getBytes(StandardCharsets.UTF_8));
                            if (!ok) {
                                throw ApiException.invalid(
                                        "setupCode",
                                        "Wrong setup code. It was shown at the end of the installation (also in the file .env in the ClinicNest folder on the server).");
                            }
                        });
    }

    /**
     * Guards the endpoints below that work without sign-in: refuses once a doctor account
     * exists. {@code setup()} is guarded by {@link SetupService} itself.
     */
    private void requireNotSetUp() {
        // Any existing staff account counts as set up. These endpoints then answer with a conflict
        // instead of exposing backups or allowing an import.
        if (setup.isSetupDone()) {
            throw ApiException.conflict(
                    "ClinicNest is already set up here. A doctor can bring in data in Clinic settings → Backup.");
        }
    }

    /**
     * The portable backups already sitting in the backup folder, so an existing clinic can be
     * imported instead of set up anew. Only offered before first setup.
     */
    @GET
    @Path("/setup/portable-backups")
    @PermitAll
    public Map<String, Object> portableBackups() {
        // Checked before the backup folder is read, so a set-up clinic never lists its backups
        // here.
        requireNotSetUp();
        // A configured folder name to show takes precedence over the backup directory.
        String folder =
                ConfigProvider.getConfig()
                        .getOptionalValue("clinic.backup.folder-shown", String.class)
                        .orElse(backups.status().dir());
        return Map.of("folder", folder, "backups", backups.portableBackups());
    }

    /**
     * Bring a clinic over from another installation while this one is still empty: importing
     * is the setup. The backup is picked by {@code name} and opened with its password; the
     * importing machine is then enrolled as a staff device.
     */
    @POST
    @Path("/setup/import")
    @PermitAll
    public Response importPortable(
            ImportRequest body,
            @HeaderParam("User-Agent") String userAgent,
            @Context HttpServerRequest request) {
        // Both checks run before the import touches anything. A null body gets the same refusal as
        // a missing code instead of a null dereference.
        requireNotSetUp();
        requireSetupCode(body == null ? null : body.setupCode());
        PortableImport.Result result =
                portableImport.importBackup(body == null ? null : body.name(),
                        body == null ? null : body.password(), null);

        // The import replaced the enrolled devices; refresh the gate's in-memory state.
        devices.reload();

        // Enrol the importing machine, unless it is a trusted loopback connection.
        String ip = request.remoteAddress() == null ? "" : request.remoteAddress().host();
        // Unlike first-run setup, no session is opened here, and the device is registered with no
        // doctor attached.
        var response = Response.ok(result);
        // The cookie is skipped only when localhost is trusted and the caller is loopback. With
        // trust off, every machine that imports gets enrolled.
        if (!devices.trustLocalhost() || !DeviceGate.loopback(ip)) {
            response.cookie(
                    DeviceService.cookie(
                            devices.registerStaff(
                                    "Device used for the import", ip, userAgent, null, "portable import")));
        }
        return response.build();
    }

    /**
     * There is no requireNotSetUp here. SetupService rejects a second setup inside its own
     * transaction, which also catches a setup racing ahead of this request.
     */
    @POST
    @Path("/setup")
    @PermitAll
    public Response setup(
            SetupService.SetupRequest body,
            @HeaderParam("User-Agent") String ua,
            @Context HttpServerRequest request) {
        // The setup code is checked before any field validation, so a wrong code is reported
        // alone.
        requireSetupCode(body == null ? null : body.setupCode());
        // This must complete, and the doctor row exist, before a session can be opened for
        // result.doctorId().
        var result = setup.setup(body);
        // Let the gate know about the new setup now rather than on the next restart.
        devices.reload();
        String token = auth.openSession(result.doctorId(), ua);
        // The plain recovery code leaves the server only in this response. The settings keep only
        // its hash.
        var response =
                Response.ok(Map.<String, Object>of("recoveryCode", result.recoveryCode()))
                        .cookie(AuthService.sessionCookie(token));
        // The machine that ran the setup is enrolled for the new doctor, unless it is a
        // trusted loopback connection.
        String ip = request.remoteAddress() == null ? "" : request.remoteAddress().host();
        if (!devices.trustLocalhost() || !DeviceGate.loopback(ip)) {
            response.cookie(
                    DeviceService.cookie(
                            devices.registerStaff(
                                    "Setup device", ip, ua, result.doctorId(), "first-run setup")));
        }
        return response.build();
    }

    /**
     * Any field may be null. A null body is passed on as nulls and left to the setup-code and
     * import checks.
     */
    public record ImportRequest(String name, String password, String setupCode) {}

    /** A specialty pack the first-run wizard offers, from {@code Packs.specialties()}. */
    public record Specialty(String code, String title, String description) {}

    /**
     * Null strings mean not set or not applicable in the current phase. The lists are empty rather
     * than null.
     */
    public record Status(
            boolean setupRequired,
            String clinicName,
            String clinicPhone,
            AuthResource.Me user,
            List<Specialty> specialties,
            Country country,
            String version,
            String edition,
            /** Whether the patient camera scan setting is on. */
            boolean cameraScan,
            /** Whether first-run needs the setup code printed at the end of the installation. */
            boolean setupCodeRequired,
            /** A short note for the login screen, sent only when set up and not signed in. */
            String loginNote,
            /** Where to send a problem report, as configured for this installation. */
            String feedbackUrl,
            /** The optional modules this build ships. */
            List<String> features,
            /** The countries offered in the wizard; empty once the clinic is set up. */
            List<Country> countries) {}
}
