/*
 * Works out each visit's bill from its unvoided charge and payment rows plus the discount stored
 * on the visit, and handles the writes that change those inputs: the price list, charges, the
 * discount and payments. Validation of the request body happens before any transaction opens, so
 * bad input touches nothing. Each visit write then runs in one transaction that looks up the
 * visit, writes, usually logs an audit row, and calls bill(Handle, long) on the same handle so the
 * returned figures include the change. Removals are soft: rows are marked voided, and the bill and
 * collection queries skip them.
 */
package app.clinic.billing;

import app.clinic.audit.AuditDao;
import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;
import app.clinic.visit.VisitRow;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.core.Response;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;

/** The cash desk.
 *
 *  Bills are derived, not stored: they are built from the charge and payment rows and
 *  the visit's discount, so the running total can't drift from the rows that make it up. */
@ApplicationScoped
public class BillingService {

    /** The fixed list of ways money changes hands. */
    static final List<String> MODES = List.of("cash", "upi", "card", "other");
    /** Upper limit for any single amount. */
    static final long MAX_AMOUNT = 100_000_000L * 100;

    /**
     * Shared by every method; each opens its own handle or transaction through it.
     */
    private final Jdbi jdbi;

    BillingService(Jdbi jdbi) {
        this.jdbi = jdbi;
    }

    public record Fee(long id, String name, long amount, boolean active) {}
    /**
     * amount is quantity × unitAmount, worked out when read; feeId is null for a typed-in charge.
     */
    public record Charge(String uuid, Long feeId, String description, int quantity,
                         long unitAmount, long amount) {}
    /**
     * receivedBy holds the receiver's display name from the join, not the user id.
     */
    public record Payment(String uuid, String receiptNo, long amount, String mode,
                          String reference, String receivedAt, String receivedBy) {}

    /** A visit's bill. */
    public record Bill(List<Charge> charges, long subtotal, long discount, String discountReason,
                       long total, List<Payment> payments, long paid, long due,
                       String status) {}

    /**
     * Boxed fields let missing JSON values arrive as null, and each method chooses its own default
     * for them.
     */
    public record ChargeInput(Long feeId, String description, Integer quantity, Long unitAmount) {}
    public record DiscountInput(Long amount, String reason) {}
    public record PaymentInput(Long amount, String mode, String reference) {}
    public record FeeInput(Long id, String name, Long amount) {}

    /** One day's collection. */
    public record Collection(String date, Map<String, Long> byMode, long total, int payments) {}

    // ---- price list ------------------------------------------------------------------

    public List<Fee> fees(boolean activeOnly) {
        // With activeOnly the WHERE clause is spliced in; ordering by id after sort keeps ties in
        // insertion order.
        return jdbi.withHandle(h -> h.createQuery(
                    "SELECT id, name, amount, active FROM fee "
                            + (activeOnly ? "WHERE active = 1 " : "") + "ORDER BY sort, id")
                .map((rs, ctx) -> new Fee(rs.getLong(1), rs.getString(2), rs.getLong(3), rs.getBoolean(4)))
                .list());
    }

    /** Replace the whole price list (the doctor edits it as one list). Fees no longer in
     *  the list are deactivated, not deleted. */
    public List<Fee> saveFees(List<FeeInput> input, long userId) {
        // A null body is treated as an empty list.
        List<FeeInput> fees = input == null ? List.of() : input;
        // Errors are collected under keys such as "2.name" so every bad row is reported at once;
        // the amount is checked only when the name is present.
        var checks = new ApiException.Checks();
        for (int i = 0; i < fees.size(); i++) {
            FeeInput f = fees.get(i);
            if (f.name() == null || f.name().isBlank()) {
                checks.add(i + ".name", "Every fee needs a name.");
            } else {
                checks.run(i + ".amount", () -> amount(f.amount(), "Fee \"" + f.name().strip() + "\"", true));
            }
        }
        // Throwing here, before the transaction, means nothing is written if any row fails.
        checks.throwIfAny();

        String now = Clock.now();
        jdbi.useTransaction(h -> {
            var kept = new ArrayList<Long>();
            // The sort value follows list position, so the third entry gets 2 whether it is
            // updated or inserted.
            int sort = 0;
            for (FeeInput f : fees) {
                // An entry with an id overwrites that row and reactivates it, which is how a
                // retired fee comes back.
                if (f.id() != null) {
                    h.execute("UPDATE fee SET name = ?, amount = ?, sort = ?, active = 1 WHERE id = ?",
                            f.name().strip(), f.amount(), sort++, f.id());
                    kept.add(f.id());
                } else {
                    long id = h.createUpdate(
                                    "INSERT INTO fee (name, amount, sort) VALUES (:name, :amount, :sort)")
                            .bind("name", f.name().strip())
                            .bind("amount", f.amount())
                            .bind("sort", sort++)
                            .executeAndReturnGeneratedKeys("id").mapTo(Long.class).one();
                    kept.add(id);
                }
            }
            // SQL forbids an empty IN list, so with no kept ids -1 is bound instead and every fee
            // whose id is not -1 is deactivated.
            h.createUpdate("UPDATE fee SET active = 0 WHERE id NOT IN (<ids>)")
                    .bindList("ids", kept.isEmpty() ? List.of(-1L) : kept)
                    .execute();
            h.attach(AuditDao.class).log(now, userId, "fees_changed", "fee", null, null);
        });
        // Re-reads after the commit and keeps the active rows, the same set fees(true) returns.
        return fees(false).stream().filter(Fee::active).toList();
    }

    // ---- the bill --------------------------------------------------------------------

    public Bill bill(Handle h, long visitId) {
        // Line amounts are not stored; for example, quantity 3 at unit 500 gives 1500.
        List<Charge> charges = h.createQuery(
                        "SELECT uuid, fee_id, description, quantity, unit_amount FROM visit_charge "
                                + "WHERE visit_id = :v AND voided = 0 ORDER BY id")
                .bind("v", visitId)
                .map((rs, ctx) -> new Charge(rs.getString(1),
                        rs.getObject(2) == null ? null : Long.valueOf(rs.getLong(2)),
                        rs.getString(3), rs.getInt(4), rs.getLong(5), rs.getInt(4) * rs.getLong(5)))
                .list();

        // The left join keeps a payment even when its receiver has no matching user row.
        List<Payment> payments = h.createQuery(
                        "SELECT p.uuid, p.receipt_no, p.amount, p.mode, p.reference, p.received_at, u.display_name "
                                + "FROM payment p LEFT JOIN user_account u ON u.id = p.received_by "
                                + "WHERE p.visit_id = :v AND p.voided = 0 ORDER BY p.id")
                .bind("v", visitId)
                .map((rs, ctx) -> new Payment(rs.getString(1), rs.getString(2), rs.getLong(3),
                        rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7)))
                .list();

        // one() requires the visit row to exist exactly once.
        Object[] d = h.createQuery("SELECT discount, discount_reason FROM visit WHERE id = :v")
                .bind("v", visitId)
                .map((rs, ctx) -> new Object[] { rs.getLong(1), rs.getString(2) })
                .one();

        long subtotal = charges.stream().mapToLong(Charge::amount).sum();
        // The discount is subtracted and the result is floored at zero; for example, subtotal 1500
        // with discount 200 gives total 1300.
        long total = Math.max(0, subtotal - (long) d[0]);
        long paid = payments.stream().mapToLong(Payment::amount).sum();
        // Continuing that example, paid 500 leaves due 800 and status "partial". An overpayment
        // makes due negative, which still counts as "paid".
        long due = total - paid;
        // "none" means there are no active charges and no payments.
        String status = subtotal == 0 && paid == 0 ? "none"
                : due <= 0 ? "paid"
                : paid > 0 ? "partial" : "unpaid";
        return new Bill(charges, subtotal, (long) d[0], (String) d[1], total, payments, paid, due, status);
    }

    public Bill bill(String visitUuid) {
        // Resolves the uuid to the visit id on the same handle before building the bill.
        return jdbi.withHandle(h -> bill(h, VisitRow.require(h, visitUuid).id()));
    }

    // ---- charges ---------------------------------------------------------------------

    public Bill addCharge(String visitUuid, ChargeInput in, long userId) {
        if (in == null) throw ApiException.badRequest("Choose a fee or type the charge.");
        // Quantity defaults to 1 and must be 1–100; this is checked before any database work.
        int quantity = in.quantity() == null ? 1 : in.quantity();
        if (quantity < 1 || quantity > 100) throw ApiException.badRequest("Quantity: 1–100.");
        String now = Clock.now();

        return jdbi.inTransaction(h -> {
            VisitRow v = VisitRow.require(h, visitUuid);
            // Charges are added only while VisitRow says the visit is editable.
            VisitRow.requireEditable(h, v.id());

            String description;
            long unit;
            // With a fee, the typed description and unit price are optional overrides of the fee's
            // name and price, and an overriding price may be zero. Without a fee, both are
            // required and the price must be above zero.
            if (in.feeId() != null) {
                Fee fee = h.createQuery("SELECT id, name, amount, active FROM fee WHERE id = :id")
                        .bind("id", in.feeId())
                        .map((rs, ctx) -> new Fee(rs.getLong(1), rs.getString(2), rs.getLong(3), rs.getBoolean(4)))
                        .findOne().orElseThrow(() -> ApiException.badRequest("Unknown fee."));
                // A fee retired from the list can still be charged.
                description = in.description() != null && !in.description().isBlank()
                        ? in.description().strip() : fee.name();
                unit = in.unitAmount() == null ? fee.amount() : amount(in.unitAmount(), "Amount", true);
            } else {
                if (in.description() == null || in.description().isBlank())
                    throw ApiException.badRequest("Enter what the charge is for.");
                description = in.description().strip();
                unit = amount(in.unitAmount(), "Amount", false);
            }
            // The length is checked after stripping, on either branch, so a fee name over 200
            // characters also fails here.
            if (description.length() > 200) throw ApiException.badRequest("Description is too long.");

            // fee_id is bound as null for a typed-in charge, and the line total is never stored.
            h.createUpdate(
                "INSERT INTO visit_charge (uuid, visit_id, patient_id, fee_id, description, quantity, unit_amount, "
                                + "                          created_at, created_by)"
                                + "VALUES (:uuid, :visit, :patient, :fee, :description, :quantity, :unit, :now, :user)")
                    .bind("uuid", UUID.randomUUID().toString())
                    .bind("visit", v.id()).bind("patient", v.patientId())
                    .bind("fee", in.feeId()).bind("description", description)
                    .bind("quantity", quantity).bind("unit", unit)
                    .bind("now", now).bind("user", userId)
                    .execute();
            // The bill is rebuilt inside the transaction, so it already includes the new row.
            return bill(h, v.id());
        });
    }

    /** Soft-remove: the row stays, marked voided. */
    public Bill removeCharge(String chargeUuid, long userId) {
        String now = Clock.now();
        return jdbi.inTransaction(h -> {
            // Only unvoided charges match, so removing the same charge twice gives 404.
            Long visitId = h.createQuery("SELECT visit_id FROM visit_charge WHERE uuid = :u AND voided = 0")
                    .bind("u", chargeUuid).mapTo(Long.class).findOne()
                    .orElseThrow(() -> new ApiException(Response.Status.NOT_FOUND, "Charge not found."));
            // The check uses the charge's visit, since the request names only the charge.
            VisitRow.requireEditable(h, visitId);
            h.execute("UPDATE visit_charge SET voided = 1, voided_at = ?, voided_by = ? WHERE uuid = ?",
                    now, userId, chargeUuid);
            h.attach(AuditDao.class).log(now, userId, "charge_removed", "visit_charge", chargeUuid, null);
            return bill(h, visitId);
        });
    }

    // ---- discount --------------------------------------------------------------------

    /** The discount is set outright (not added to). 0 clears it. */
    public Bill setDiscount(String visitUuid, DiscountInput in, long userId) {
        // A missing body or amount means 0, which clears the discount; other values are validated
        // before the transaction.
        long amount = in == null || in.amount() == null ? 0 : amount(in.amount(), "Discount", true);
        String reason = in == null || in.reason() == null || in.reason().isBlank()
                ? null : in.reason().strip();
        String now = Clock.now();
        return jdbi.inTransaction(h -> {
            VisitRow v = VisitRow.require(h, visitUuid);
            VisitRow.requireEditable(h, v.id());
            // The limit is the live subtotal, so with 1000 in charges a discount of 1200 is
            // refused but 1000 is accepted, giving a total of 0.
            long subtotal = bill(h, v.id()).subtotal();
            if (amount > subtotal) throw ApiException.badRequest("The discount is more than the charges.");
            h.execute("UPDATE visit SET discount = ?, discount_reason = ?, updated_at = ?, updated_by = ? "
                            + "WHERE id = ?",
                    amount, amount == 0 ? null : reason, now, userId, v.id());
            h.attach(AuditDao.class).log(now, userId, "discount_set", "visit", visitUuid,
                    "{\"discount\":" + amount + "}");
            return bill(h, v.id());
        });
    }

    // ---- payments --------------------------------------------------------------------

    public Bill addPayment(String visitUuid, PaymentInput in, long userId) {
        // The mode must match one of MODES exactly, in lower case.
        if (in == null || in.mode() == null || !MODES.contains(in.mode()))
            throw ApiException.badRequest("Choose the payment mode: cash, UPI, card or other.");
        long amount = amount(in.amount(), "Amount", false);
        String reference = in.reference() == null || in.reference().isBlank()
                ? null : in.reference().strip();
        // Every mode except cash needs a reference, and the message names what to enter for that
        // mode.
        if (!in.mode().equals("cash") && reference == null)
            throw ApiException.badRequest(switch (in.mode()) {
                case "upi" -> "Enter the UPI transaction ID / UTR.";
                case "card" -> "Enter the card transaction / approval number.";
                default -> "Enter the reference (cheque no., bank transfer ID …).";
            });
        if (reference != null && reference.length() > 100)
            throw ApiException.badRequest("Reference is too long.");

        String now = Clock.now();
        return jdbi.inTransaction(h -> {
            VisitRow v = VisitRow.require(h, visitUuid);
            // The amount is checked against the current due; for example, with 800 due a payment
            // of 900 is refused. When nothing is due, the message says so.
            Bill bill = bill(h, v.id());
            if (amount > bill.due())
                throw ApiException.badRequest(bill.due() <= 0
                        ? "Nothing is due for this visit." : "The amount is more than what is due.");

            // The counter is read and bumped in one statement; receipts look like R-00042.
            long n = h.createQuery(
                            "UPDATE sequence SET next_value = next_value + 1 "
                                    + "WHERE name = 'receipt' RETURNING next_value - 1")
                    .mapTo(Long.class).one();
            // %05d pads to at least five digits; 123456 becomes R-123456.
            String receiptNo = "R-" + String.format("%05d", n);

            String uuid = UUID.randomUUID().toString();
            h.createUpdate(
                "INSERT INTO payment (uuid, receipt_no, visit_id, patient_id, amount, mode, reference, "
                                + "                      received_at, received_by)"
                                + "VALUES (:uuid, :receipt, :visit, :patient, :amount, :mode, :reference, :now, :user)")
                    .bind("uuid", uuid).bind("receipt", receiptNo)
                    .bind("visit", v.id()).bind("patient", v.patientId())
                    .bind("amount", amount).bind("mode", in.mode())
                    .bind("reference", reference).bind("now", now).bind("user", userId)
                    .execute();
            // The audit entry names the receipt number, not the payment uuid.
            h.attach(AuditDao.class).log(now, userId, "payment_received", "payment", receiptNo,
                    "{\"amount\":" + amount + ",\"mode\":\"" + in.mode() + "\"}");
            return bill(h, v.id());
        });
    }

    /** Doctor-only at the resource level. The receipt number is not reused. */
    public Bill voidPayment(String paymentUuid, String reason, long userId) {
        String now = Clock.now();
        return jdbi.inTransaction(h -> {
            // Only unvoided payments match, so voiding twice gives 404.
            Object[] p = h.createQuery("SELECT visit_id, receipt_no FROM payment "
                            + "WHERE uuid = :u AND voided = 0")
                    .bind("u", paymentUuid)
                    .map((rs, ctx) -> new Object[] { rs.getLong(1), rs.getString(2) })
                    .findOne()
                    .orElseThrow(() -> new ApiException(Response.Status.NOT_FOUND, "Payment not found."));
            VisitRow.requireEditable(h, (long) p[0]);
            h.execute("UPDATE payment SET voided = 1, voided_at = ?, voided_by = ?, void_reason = ? "
                            + "WHERE uuid = ?",
                    now, userId, reason == null || reason.isBlank() ? null : reason.strip(), paymentUuid);
            h.attach(AuditDao.class).log(now, userId, "payment_voided", "payment", (String) p[1], null);
            // The voided payment no longer counts toward paid, so due rises by its amount.
            return bill(h, (long) p[0]);
        });
    }

    // ---- collection ------------------------------------------------------------------

    /** Today's collection, by mode. "Today" is the server's local date. */
    public Collection collectionToday() {
        LocalDate today = LocalDate.now();
        ZoneId zone = ZoneId.systemDefault();
        // The day runs from local midnight up to the next, as a half-open range formatted with
        // Clock.format, the same helper that stamps received_at through Clock.now.
        String from = Clock.format(today.atStartOfDay(zone).toInstant());
        String to = Clock.format(today.plusDays(1).atStartOfDay(zone).toInstant());

        return jdbi.withHandle(h -> {
            Map<String, Long> byMode = new LinkedHashMap<>();
            // Seeding each mode with 0 keeps all four in fixed order even on a day with no
            // payments.
            MODES.forEach(m -> byMode.put(m, 0L));
            // A one-element array lets the mapper lambda add to the count.
            int[] n = { 0 };
            h.createQuery("SELECT mode, sum(amount), count(*) FROM payment "
                            + "WHERE voided = 0 AND received_at >= :from AND received_at < :to GROUP BY mode")
                    .bind("from", from).bind("to", to)
                    .map((rs, ctx) -> {
                        // Rows overwrite the seeded zeros; a mode outside MODES would be appended
                        // after them.
                        byMode.put(rs.getString(1), rs.getLong(2));
                        n[0] += rs.getInt(3);
                        return null;
                    }).list();
            return new Collection(today.toString(), byMode,
                    byMode.values().stream().mapToLong(Long::longValue).sum(), n[0]);
        });
    }

    // ---- validation ------------------------------------------------------------------

    /** An amount from 0 up to MAX_AMOUNT; {@code allowZero} for prices/discounts, not payments. */
    private static long amount(Long value, String label, boolean allowZero) {
        // Null, negative and over-limit values fail, and zero fails only when allowZero is false;
        // for example, amount(0L, "Amount", false) throws "Amount: enter an amount above zero."
        if (value == null || value < 0 || (!allowZero && value == 0) || value > MAX_AMOUNT)
            throw ApiException.badRequest(label + ": enter an amount" + (allowZero ? "." : " above zero."));
        return value;
    }
}
