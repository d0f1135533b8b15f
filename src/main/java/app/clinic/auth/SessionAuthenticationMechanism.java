package app.clinic.auth;

import io.quarkus.security.AuthenticationFailedException;
import io.quarkus.security.credential.TokenCredential;
import io.quarkus.security.identity.IdentityProviderManager;
import io.quarkus.security.identity.SecurityIdentity;
import io.quarkus.security.identity.request.AuthenticationRequest;
import io.quarkus.security.identity.request.TokenAuthenticationRequest;
import io.quarkus.security.runtime.QuarkusPrincipal;
import io.quarkus.security.runtime.QuarkusSecurityIdentity;
import io.quarkus.vertx.http.runtime.security.ChallengeData;
import io.quarkus.vertx.http.runtime.security.HttpAuthenticationMechanism;
import io.quarkus.vertx.http.runtime.security.HttpSecurityUtils;
import io.smallrye.mutiny.Uni;
import io.vertx.ext.web.RoutingContext;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.Optional;
import java.util.Set;

/** Authenticates requests either as the front-desk device attached to the request, or from the staff
 *  session cookie. A session on a device is only accepted if the device allows that account. */
@ApplicationScoped
public class SessionAuthenticationMechanism implements HttpAuthenticationMechanism {

    /**
     * Type tag on the session token credential, set when the cookie is wrapped.
     */
    static final String CREDENTIAL_TYPE = "clinic-session";

    @Override
    public Uni<SecurityIdentity> authenticate(RoutingContext context,
            IdentityProviderManager identityProviderManager) {
        // The device attached to the request context, if any.
        DeviceService.Device device = context.get(DeviceGate.DEVICE);
        // A front-desk device is authenticated by itself and returns before the cookie is read, so
        // a session cookie sent from it is ignored.
        if (device != null && device.frontDesk()) {
            return Uni.createFrom().item(QuarkusSecurityIdentity.builder()
                    .setPrincipal(new QuarkusPrincipal(device.username()))
                    .addRole("frontdesk")
                    .addAttribute(SessionIdentityProvider.USER_ID, device.userId())
                    .addAttribute(SessionIdentityProvider.DISPLAY_NAME, device.name())
                    .build());
        }
        var cookie = context.request().getCookie(AuthService.COOKIE);
        if (cookie == null || cookie.getValue().isBlank()) {
            // A missing or blank cookie yields no identity rather than a failure, leaving the
            // request anonymous.
            return Uni.createFrom().optional(Optional.empty());
        }
        var request = new TokenAuthenticationRequest(new TokenCredential(cookie.getValue(), CREDENTIAL_TYPE));
        // Attaches the routing context to the request so identity providers can reach it.
        HttpSecurityUtils.setRoutingContextAttribute(request, context);
        return identityProviderManager.authenticate(request)
                // An unknown or expired session yields no identity.
                .onFailure(AuthenticationFailedException.class).recoverWithNull()
                // A device restricted to certain accounts rejects other accounts' sessions.
                .map(identity -> identity == null || device == null
                        || device.allows(identity.getPrincipal().getName()) ? identity : null);
    }

    /**
     * The challenge is a bare 401 with no WWW-Authenticate header.
     */
    @Override
    public Uni<ChallengeData> getChallenge(RoutingContext context) {
        // Plain 401 without a WWW-Authenticate header.
        return Uni.createFrom().item(new ChallengeData(401, null, null));
    }

    @Override
    public Set<Class<? extends AuthenticationRequest>> getCredentialTypes() {
        return Set.of(TokenAuthenticationRequest.class);
    }
}
