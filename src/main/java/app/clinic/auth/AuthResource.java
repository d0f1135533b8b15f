/*
 * Serves login, logout, user switching, password, PIN, recovery and who-am-I over HTTP. Credential
 * checks go to AuthService and self-service changes to UserService. The endpoints that sign
 * someone in first check the device cookie through DeviceService, so a personal device admits only
 * its owner. They then set the session cookie from the raw token AuthService returns. CurrentUser
 * supplies the caller's id, role and session token from the request identity.
 */
package app.clinic.auth;

import app.clinic.platform.ApiException;
import app.clinic.user.UserService;

import io.quarkus.security.Authenticated;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.CookieParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.List;

/**
 * Login, logout, user switching, password and PIN self-service, and the
 * current-user endpoint.
 */
@Path("/api/auth")
public class AuthResource {

    private final AuthService auth;
    private final CurrentUser currentUser;
    private final UserService users;
    private final DeviceService devices;

    AuthResource(AuthService auth, CurrentUser currentUser, UserService users, DeviceService devices) {
        this.auth = auth;
        this.currentUser = currentUser;
        this.users = users;
        this.devices = devices;
    }

    /** Only a personal device's owner may log in on it. */
    private void ownerOnly(String deviceSecret, String username) {
        // When bySecret finds no device, orElse(true) lets the request through. Only a known
        // device can refuse, through its allows check on the username.
        boolean allowed = devices.bySecret(deviceSecret).map(d -> d.allows(username)).orElse(true);
        if (!allowed) {
            throw ApiException.forbidden("This is another person's personal device. "
                    + "Only its owner can log in here.");
        }
    }

    public record LoginRequest(String username, String password) {
    }

    public record Me(String username, String displayName, String role) {
    }

    @POST
    @Path("/login")
    @PermitAll
    public Response login(LoginRequest body,
                          @HeaderParam("User-Agent") String userAgent,
                          @CookieParam(DeviceService.COOKIE) String device) {
        // role() returns the identity's first role, so this refuses any browser already holding a
        // frontdesk session. An anonymous caller has no role and passes.
        if ("frontdesk".equals(currentUser.role())) {
            throw ApiException.forbidden("This is the front-desk tablet: nobody logs in here.");
        }
        // The device check runs before AuthService.login, so a refused device never reaches verify
        // and never adds to the account's failed-attempt count. A null body passes null
        // credentials, and verify rejects those as unauthorized.
        ownerOnly(device, body == null ? null : body.username());
        String token = auth.login(body == null ? null : body.username(),
                body == null ? null : body.password(), userAgent);
        return Response.noContent().cookie(AuthService.sessionCookie(token)).build();
    }

    @POST
    @Path("/logout")
    @Authenticated
    public Response logout() {
        // Deletes the session row found by the token's sha256 and audits the logout.
        auth.logout(currentUser.sessionToken(), currentUser.id());
        // sessionCookie("") sets maxAge 0, so the browser drops the cookie.
        return Response.noContent().cookie(AuthService.sessionCookie("")).build();
    }

    /** Hand the tablet to another user for a moment. */
    public record SwitchRequest(String username, String pin) {
    }

    /** Change your own password; the session cookie is cleared. */
    public record PasswordChange(String currentPassword, String newPassword) {
    }

    /** Change your own login PIN. */
    public record PinChange(String password, String pin) {
    }

    /** Reset the password with the recovery code. */
    public record RecoverRequest(String username, String recoveryCode, String newPassword) {
    }

    @POST
    @Path("/switch")
    @Authenticated
    public Response switchUser(SwitchRequest body,
                               @HeaderParam("User-Agent") String userAgent,
                               @CookieParam(DeviceService.COOKIE) String device) {
        if (body == null) {
            throw ApiException.badRequest("Choose a user and enter the PIN.");
        }
        // The owner check uses the target username, so switching to someone else on a personal
        // device is refused.
        ownerOnly(device, body.username());
        // AuthService verifies the PIN before it deletes the current session. A wrong PIN or a
        // locked target therefore leaves the current user logged in.
        String token = auth.switchUser(currentUser.sessionToken(), currentUser.id(),
                body.username(), body.pin(), userAgent);
        return Response.noContent().cookie(AuthService.sessionCookie(token)).build();
    }

    /** Who can be switched to on this tablet (PIN holders only). */
    @GET
    @Path("/switch-users")
    @Authenticated
    public List<AuthService.SwitchUser> switchUsers() {
        // Lists only active accounts with a PIN, ordered by display name.
        return auth.switchCandidates();
    }

    @POST
    @Path("/password")
    @Authenticated
    public Response changePassword(PasswordChange body) {
        if (body == null) {
            throw ApiException.badRequest("Enter the passwords.");
        }
        users.changeOwnPassword(currentUser.id(), body.currentPassword(), body.newPassword());
        return Response.noContent().cookie(AuthService.sessionCookie("")).build();
    }

    @PUT
    @Path("/pin")
    @Authenticated
    public void setPin(PinChange body) {
        if (body == null) {
            throw ApiException.badRequest("Enter your password.");
        }
        // The method returns void, so a success answers 204 with no body.
        users.setOwnPin(currentUser.id(), body.password(), body.pin());
    }

    @POST
    @Path("/recover")
    @PermitAll
    public Response recover(RecoverRequest body,
                            @HeaderParam("User-Agent") String userAgent,
                            @CookieParam(DeviceService.COOKIE) String device) {
        if (body == null) {
            throw ApiException.badRequest("Enter username, recovery code and new password.");
        }
        // After recovery, AuthService has ended all of the doctor's sessions and opened a new one.
        // The cookie set here leaves the caller logged in.
        ownerOnly(device, body.username());
        String token = auth.recover(body.username(), body.recoveryCode(), body.newPassword(), userAgent);
        return Response.noContent().cookie(AuthService.sessionCookie(token)).build();
    }

    @GET
    @Path("/me")
    @Authenticated
    public Me me() {
        // Built entirely from the request identity: the principal name, the display-name attribute
        // and the first role.
        return new Me(currentUser.username(), currentUser.displayName(), currentUser.role());
    }
}
