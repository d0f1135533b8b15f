package app.clinic.system;

import app.clinic.audit.AuditDao;
import app.clinic.auth.CurrentUser;
import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.quarkus.runtime.Quarkus;
import io.vertx.core.http.HttpServerRequest;

import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;

import org.eclipse.microprofile.config.ConfigProvider;
import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.jboss.logging.Logger;
import org.jdbi.v3.core.Jdbi;

/**
 * Desktop-launcher integration. The launcher starts this server with a token in
 * CLINICNEST_LAUNCHER_TOKEN and may stop it by calling /api/system/shutdown with that token.
 * The update status and requests are exchanged with the launcher through files in the
 * data directory's update folder.
 */
@Path("/api/system")
public class LauncherResource {

    private static final Logger LOG = Logger.getLogger(LauncherResource.class);

    private final java.nio.file.Path updateDir;
    private final ObjectMapper mapper;
    private final CurrentUser currentUser;
    private final Jdbi jdbi;

    LauncherResource(@ConfigProperty(name = "clinic.data-dir") String dataDir, ObjectMapper mapper,
                     CurrentUser currentUser, Jdbi jdbi) {
        this.updateDir = Paths.get(dataDir, "update");
        this.mapper = mapper;
        this.currentUser = currentUser;
        this.jdbi = jdbi;
    }

    /** Stops the server. Only the launcher holding its token may call this (local requests only). */
    @POST
    @Path("/shutdown")
    @PermitAll
    public Map<String, String> shutdown(@HeaderParam("X-Launcher-Token") String token,
                                        @Context HttpServerRequest request) {
        String expected = System.getenv("CLINICNEST_LAUNCHER_TOKEN");
        String remote = request.remoteAddress() == null ? "" : request.remoteAddress().host();
        // Only loopback callers pass. An unknown remote address becomes "", which matches none of
        // these, so the request is refused.
        boolean local = remote.equals("127.0.0.1") || remote.equals("0:0:0:0:0:0:0:1") || remote.equals("::1");
        // Without a non-blank launcher token in the environment, shutdown is always refused,
        // whatever header is sent.
        if (expected == null || expected.isBlank() || token == null || !local
                || !equal(expected, token)) {
            throw new ForbiddenException();
        }
        LOG.info("Shutdown requested by the launcher");
        // The exit is asynchronous, so this response can still be returned before the server
        // stops.
        Quarkus.asyncExit();
        return Map.of("status", "stopping");
    }

    /** Asks the launcher to switch the address this installation fetches updates from. */
    @POST
    @Path("/update/address")
    @RolesAllowed("doctor")
    public UpdateStatus changeAddress(AddressInput in) {
        if (!update().managed()) {
            throw ApiException.badRequest(
                    "ClinicNest was started without its launcher; the update address cannot be changed here.");
        }
        // Null input or a null url becomes "", which fails the pattern below. Past that check, in
        // is therefore non-null, as the later in.replace() calls need.
        String url = in != null && in.url() != null ? in.url().strip() : "";
        if (!url.matches("https?://\\S+") || url.length() > 500) {
            throw ApiException.badRequest("Enter the full address, starting with https://");
        }
        try {
            Files.createDirectories(updateDir);
            // Two lines: the address, and "replace" when the replace flag is set.
            Files.writeString(updateDir.resolve("set-url"),
                    url + "\n" + (in.replace() ? "replace" : "") + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw ApiException.badRequest("Cannot request the change: " + e.getMessage());
        }
        // Record which address was requested and who requested it.
        String now = Clock.now();
        jdbi.useExtension(AuditDao.class, audit -> audit.log(
                now, currentUser.id(), "update_address_changed", "system", null,
                "{\"url\":\"" + new String(JsonStringEncoder.getInstance().quoteAsString(url))
                        + "\",\"replace\":" + in.replace() + "}"));
        return update();
    }

    @GET
    @Path("/update")
    @RolesAllowed({"doctor", "assistant"})
    public UpdateStatus update() {
        // Counts as managed when the variable exists, even when blank; shutdown additionally needs
        // a non-blank value.
        boolean managed = System.getenv("CLINICNEST_LAUNCHER_TOKEN") != null;
        java.nio.file.Path status = updateDir.resolve("status.json");
        // No status file yet means state "none" and no install requested.
        if (!Files.isRegularFile(status)) {
            return new UpdateStatus(version(), "none", null, null, null, null, false, managed, null);
        }
        try {
            JsonNode node = mapper.readTree(status.toFile());
            // A missing field falls back to its default: state becomes "none", and the other
            // fields become null.
            return new UpdateStatus(version(),
                    node.path("state").asText("none"),
                    node.path("availableVersion").asText(null),
                    node.path("notes").asText(null),
                    node.path("checkedAt").asText(null),
                    node.path("error").asText(null),
                    Files.exists(updateDir.resolve("install-now")),
                    managed,
                    node.path("updateUrl").asText(null));
        } catch (IOException e) {
            // An unreadable or invalid status file is reported as state "none" with an error text.
            // The request itself does not fail.
            return new UpdateStatus(version(), "none", null, null, null, "Cannot read the update status", false, managed, null);
        }
    }

    /** Asks the launcher to install the prepared update. */
    @POST
    @Path("/update/install")
    @RolesAllowed("doctor")
    public UpdateStatus installNow() {
        UpdateStatus s = update();
        // Installing is allowed only when the launcher started this run and its status reports
        // "ready".
        if (!s.managed() || !"ready".equals(s.state())) {
            throw ApiException.badRequest("No update is ready to install.");
        }
        try {
            Files.createDirectories(updateDir);
            // The file holds the request time, but update() checks only whether it exists.
            Files.writeString(updateDir.resolve("install-now"), Clock.now(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw ApiException.badRequest("Cannot request the update: " + e.getMessage());
        }
        // This is audited only after the request file was written, so a failed write leaves no
        // audit entry.
        String now = Clock.now();
        jdbi.useExtension(AuditDao.class, audit -> audit.log(
                now, currentUser.id(), "update_install_requested", "system", s.availableVersion(), null));
        return update();
    }

    static String version() {
        return ConfigProvider.getConfig()
                .getOptionalValue("quarkus.application.version", String.class).orElse("dev");
    }

    /**
     * MessageDigest.isEqual does not stop at the first differing byte, so response time does not
     * show how much of the token matched.
     */
    private static boolean equal(String a, String b) {
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param managed    this run was started by the launcher
     * @param updateUrl  the address the launcher checks for updates, as its status file reports it
     */
    public record UpdateStatus(String installedVersion, String state, String availableVersion,
                               String notes, String checkedAt, String error,
                               boolean installRequested, boolean managed, String updateUrl) {}

    /**
     * @param url     the http(s) address updates are fetched from
     * @param replace passed on to the launcher as the replace flag
     */
    public record AddressInput(String url, boolean replace) {}
}
