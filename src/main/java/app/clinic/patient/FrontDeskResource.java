/*
 * Turns a scanned card into a started visit and hands back the holder's given name with the
 * waiting-room token. The REST endpoint pulls the code out of the scanned text with
 * PatientCards.codeIn, then passes it to the request-scoped CheckIn helper. CheckIn looks up the
 * live holder, starts a visit as the current user, and reads the new visit's token back.
 * Unreadable text gives a 400, and a well-formed code with no live patient gives a 404.
 */
package app.clinic.patient;

import app.clinic.auth.CurrentUser;
import app.clinic.platform.ApiException;
import app.clinic.visit.VisitService;

import jakarta.annotation.security.RolesAllowed;
import jakarta.enterprise.context.RequestScoped;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.Optional;

import org.jdbi.v3.core.Jdbi;

/**
 * Front desk check-in: a scanned card in, a visit started, the waiting-room token handed back.
 * Reused by {@link CheckInResource}.
 */
@Path("/api/frontdesk")
@RolesAllowed("frontdesk")
public class FrontDeskResource {

    private final CheckIn checkIn;

    FrontDeskResource(CheckIn checkIn) {
        this.checkIn = checkIn;
    }

    public record Scan(String text) {}

    @POST
    @Path("/checkin")
    public CheckIn.Result checkIn(Scan in) {
        // A null body or null text is matched as an empty string, so it fails here with the
        // bad-request error rather than a null dereference; both a bare 22-character code and a
        // URL ending in /c/<code> pass.
        var code = PatientCards.codeIn(in == null ? null : in.text()).orElseThrow(() ->
            ApiException.badRequest("This is not a patient card. Please ask at the reception."));
        // Empty means the code was well-formed but no non-voided patient holds it, for example
        // after a reissue.
        return checkIn.byCard(code).orElseThrow(() ->
            ApiException.notFound("Card not recognised – it may have been replaced. Please ask at the reception."));
    }

    /** Card ↦ check-in: the seam both entry points share, so they can never disagree. */
    @RequestScoped
    public static class CheckIn {

        private final Jdbi jdbi;
        private final PatientCards cards;
        private final VisitService visits;
        private final CurrentUser currentUser;

        CheckIn(Jdbi jdbi, PatientCards cards, VisitService visits, CurrentUser currentUser) {
            this.jdbi = jdbi;
            this.cards = cards;
            this.visits = visits;
            this.currentUser = currentUser;
        }

        /**
         * The token is boxed so that a missing token can pass through as null.
         */
        public record Result(String name, Integer token) {}

        public Optional<Result> byCard(String code) {
            // When no holder is found, the lambda never runs and no visit is started.
            return cards.holder(code).map(holder -> {
                String visit = visits.start(holder.uuid(), currentUser.id());
                // Read back the token of the visit just started.
                var token = jdbi.withHandle(h -> h.createQuery("SELECT token FROM visit WHERE uuid = :uuid")
                    .bind("uuid", visit).mapTo(Integer.class).findOne().orElse(null));
                // The token is null when the select by the returned visit uuid finds no row.
                return new Result(holder.givenName(), token);
            });
        }
    }
}
