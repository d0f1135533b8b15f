package app.clinic.messaging;

import app.clinic.platform.ApiException;

import jakarta.ws.rs.core.Response;

/**
 * A patient-messaging channel. SMS and WhatsApp share the same sending and reminder rules; the
 * channel decides which settings apply and which columns and audit entries are written.
 */
public enum Channel {
    SMS("sms", "SMS"),
    WHATSAPP("whatsapp", "WhatsApp");

    private final String code;
    private final String label;

    Channel(String code, String label) {
        this.code = code;
        this.label = label;
    }

    /** Lower-case code used in URLs, column names and audit entries. */
    public String code() {
        return code;
    }

    /** Readable name for messages, notes and logs. */
    public String label() {
        return label;
    }

    /**
     * This channel's version of a key written for SMS: the leading {@code sms} is replaced by this
     * channel's code.
     */
    String key(String smsKey) {
        // Only the length of the "sms" prefix is checked, not its text: "sms_api_key" becomes
        // "whatsapp_api_key" for WhatsApp and stays the same for SMS. A key shorter than three
        // characters throws.
        return code + smsKey.substring("sms".length());
    }

    /** The other channel. */
    Channel other() {
        return this == SMS ? WHATSAPP : SMS;
    }

    /**
     * Matching is exact and case-sensitive. Any other code, null included, becomes a 404.
     */
    static Channel of(String code) {
        for (Channel c : values()) if (c.code.equals(code)) return c;
        throw new ApiException(Response.Status.NOT_FOUND,
                "Unknown channel.");
    }
}
