/*
 * Exposes the billing operations as HTTP endpoints under /api/billing, and each method passes
 * straight through to BillingService. The class-level role list admits doctors and assistants, and
 * the fee editor and payment voiding narrow that to doctors. Writes pass the current user's id so
 * the service can stamp and audit the change. Charge, discount and payment endpoints return the
 * visit's recomputed bill, while saving fees returns the active fee list.
 */
package app.clinic.billing;

import app.clinic.auth.CurrentUser;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

/** The cash desk. Every figure of a bill comes from the charge and payment rows and the
 *  visit's discount. */
@Path("/api/billing")
@RolesAllowed({"doctor", "assistant"})
public class BillingResource {
    private final BillingService billing;
    private final CurrentUser currentUser;

    // Both dependencies arrive through this constructor; currentUser supplies the id recorded
    // against every write.
    BillingResource(BillingService billing, CurrentUser currentUser) {
        this.billing = billing;
        this.currentUser = currentUser;
    }

    @GET @Path("/fees")
    public List<BillingService.Fee> fees() {
        // Passing true lists only active fees, ordered by sort then id.
        return billing.fees(true);
    }

    @PUT @Path("/fees") @RolesAllowed("doctor")
    public List<BillingService.Fee> saveFees(List<BillingService.FeeInput> fees) {
        // The body replaces the whole list, so an empty or missing body deactivates every fee.
        return billing.saveFees(fees, currentUser.id());
    }

    @GET @Path("/visits/{uuid}/bill")
    public BillingService.Bill bill(@PathParam("uuid") String uuid) {
        return billing.bill(uuid);
    }

    @POST @Path("/visits/{uuid}/charges")
    public BillingService.Bill addCharge(@PathParam("uuid") String uuid, BillingService.ChargeInput input) {
        return billing.addCharge(uuid, input, currentUser.id());
    }

    @DELETE @Path("/charges/{uuid}")
    public BillingService.Bill removeCharge(@PathParam("uuid") String uuid) {
        // Keyed by the charge's own uuid, not the visit; the service finds the visit from the
        // charge row.
        return billing.removeCharge(uuid, currentUser.id());
    }

    @PUT @Path("/visits/{uuid}/discount")
    public BillingService.Bill discount(@PathParam("uuid") String uuid, BillingService.DiscountInput input) {
        return billing.setDiscount(uuid, input, currentUser.id());
    }

    @POST @Path("/visits/{uuid}/payments")
    public BillingService.Bill pay(@PathParam("uuid") String uuid, BillingService.PaymentInput input) {
        return billing.addPayment(uuid, input, currentUser.id());
    }

    @DELETE @Path("/payments/{uuid}") @RolesAllowed("doctor")
    public BillingService.Bill voidPayment(@PathParam("uuid") String uuid, @QueryParam("reason") String reason) {
        // The reason is an optional query parameter, and a blank one is stored as null.
        return billing.voidPayment(uuid, reason, currentUser.id());
    }

    @GET @Path("/collection/today")
    public BillingService.Collection collection() {
        // "Today" is the server's local date.
        return billing.collectionToday();
    }
}
