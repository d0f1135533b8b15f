package app.clinic.auth;

import io.quarkus.security.AuthenticationFailedException;
import io.quarkus.security.identity.AuthenticationRequestContext;
import io.quarkus.security.identity.IdentityProvider;
import io.quarkus.security.identity.SecurityIdentity;
import io.quarkus.security.identity.request.TokenAuthenticationRequest;
import io.quarkus.security.runtime.QuarkusPrincipal;
import io.quarkus.security.runtime.QuarkusSecurityIdentity;
import io.smallrye.mutiny.Uni;

import jakarta.enterprise.context.ApplicationScoped;

/** Resolves {@link TokenAuthenticationRequest} from the session cookie into a {@link SecurityIdentity}
 *  by looking the session up through {@link AuthService}. */
@ApplicationScoped
public class SessionIdentityProvider implements IdentityProvider<TokenAuthenticationRequest> {

    /** Identity attributes the routes read back through {@code SecurityIdentity#getAttribute}. */
    public static final String USER_ID = "userId";
    /**
     * Read back from the identity under these keys; the mechanism sets the same keys for
     * front-desk devices.
     */
    public static final String DISPLAY_NAME = "displayName";
    /** The session token, kept on the identity. */
    public static final String TOKEN = "sessionToken";

    private final AuthService auth;

    SessionIdentityProvider(AuthService auth) {
        this.auth = auth;
    }

    @Override
    public Class<TokenAuthenticationRequest> getRequestType() {
        return TokenAuthenticationRequest.class;
    }

    /**
     * A missing session throws AuthenticationFailedException, which SessionAuthenticationMechanism
     * recovers to no identity. An expired cookie therefore leaves the request anonymous rather
     * than producing an error.
     */
    @Override
    public Uni<SecurityIdentity> authenticate(TokenAuthenticationRequest request, AuthenticationRequestContext context) {
        // The raw token, not its hash, is passed to resolve and stored on the identity under
        // TOKEN.
        String token = request.getToken().getToken();
        // Off the IO thread: this is a synchronous SQL read.
        return context.runBlocking(() -> auth.resolve(token)
                .map(s -> QuarkusSecurityIdentity.builder()
                        .setPrincipal(new QuarkusPrincipal(s.username()))
                        .addRole(s.role())
                        .addAttribute(USER_ID, s.userId())
                        .addAttribute(DISPLAY_NAME, s.displayName())
                        .addAttribute(TOKEN, token)
                        .build())
                // No valid session: authentication fails.
                .orElseThrow(() -> new AuthenticationFailedException("Session expired")));
    }
}
