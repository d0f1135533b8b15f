package app.clinic.user;

/** A row of {@code user_account}. */
public record UserAccount(
        long id,
        String uuid,
        String username,
        String displayName,
        Role role,
        String passwordHash,
        String pinHash,
        boolean active,
        int failedAttempts,
        String lockedUntil,
        String title,
        String qualifications,
        String specialty,
        String registrationNo,
        String registrationCouncil) {
}
