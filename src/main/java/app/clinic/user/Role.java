package app.clinic.user;

/** Values of {@code user_account.role}, also available as plain strings. */
public enum Role {
    doctor, assistant;

    public static final String DOCTOR = "doctor";
    public static final String ASSISTANT = "assistant";
    /** The clinic-wide desk account. */
    public static final String FRONTDESK = "frontdesk";
}
