/*
 * Exposes user administration over REST under /api/users, open only to callers with the doctor
 * role. Each endpoint forwards to UserService and passes the caller's id from CurrentUser. The
 * service uses that id for audit entries and to flag the caller's own row in the views it returns.
 */
package app.clinic.user;

import app.clinic.auth.CurrentUser;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

/** Doctor-only user administration. */
@Path("/api/users")
@RolesAllowed(Role.DOCTOR)
public class UserResource {
    private final UserService users;
    private final CurrentUser currentUser;

    UserResource(UserService users, CurrentUser currentUser) {
        this.users = users;
        this.currentUser = currentUser;
    }

    /** Only the password bind target — the service validates. */
    public record PasswordInput(String password) {
    }

    @GET
    public List<UserService.UserView> list() {
        return users.list(currentUser.id());
    }

    @POST
    public UserService.UserView create(UserService.UserInput input) {
        return users.create(input, currentUser.id());
    }

    @PUT
    @Path("/{uuid}")
    public UserService.UserView update(@PathParam("uuid") String uuid, UserService.UserInput input) {
        return users.update(uuid, input, currentUser.id());
    }

    @POST
    @Path("/{uuid}/password")
    public void resetPassword(@PathParam("uuid") String uuid, PasswordInput input) {
        // A missing request body becomes a null password, so the service's validation decides the
        // outcome instead of a NullPointerException here.
        users.resetPassword(uuid, input == null ? null : input.password(), currentUser.id());
    }
}
