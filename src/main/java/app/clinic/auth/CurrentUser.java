package app.clinic.auth;

import io.quarkus.security.identity.SecurityIdentity;

import jakarta.enterprise.context.RequestScoped;

/**
 * The authenticated user for the current request. One place to read "who is
 * logged in".
 */
@RequestScoped
public class CurrentUser {

    private final SecurityIdentity identity;

    CurrentUser(SecurityIdentity identity) {
        this.identity = identity;
    }

    public boolean isLoggedIn() {
        return !identity.isAnonymous();
    }

    public long id() {
        // The attribute is unboxed to long, so on an anonymous request this throws. Call it only
        // behind @Authenticated.
        return identity.getAttribute(SessionIdentityProvider.USER_ID);
    }

    public String username() {
        return identity.getPrincipal().getName();
    }

    public String displayName() {
        return identity.getAttribute(SessionIdentityProvider.DISPLAY_NAME);
    }

    /** The user's first role (for example doctor or frontdesk), else null. */
    public String role() {
        // With several roles, which one comes back depends on the set's iteration order.
        return identity.getRoles().stream().findFirst().orElse(null);
    }

    String sessionToken() {
        return identity.getAttribute(SessionIdentityProvider.TOKEN);
    }
}
