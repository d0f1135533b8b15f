/*
 * Hashes passwords, PINs and recovery codes slowly with a salt, digests tokens with SHA-256 for
 * lookup, and draws session tokens and recovery codes from one shared SecureRandom. hash writes
 * the self-describing form that matches later splits apart. matches takes the salt and iteration
 * count from the stored text rather than from the constants, so a hash made with another work
 * factor still verifies. Both go through derive.
 */
package app.clinic.auth;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Password hashes, token digests and the random secrets that sign-in hands out.
 * A stored hash names its own algorithm, work factor and salt
 * ({@code pbkdf2-sha256$iterations$salt$hash}), so it verifies on any
 * installation that a backup or an import moves it to.
 */
public final class Secrets {

    private static final String ALGORITHM = "pbkdf2-sha256";
    /**
     * Written into each new hash. Changing it affects only hashes made afterwards, since matches
     * uses the count stored in the hash.
     */
    private static final int ITERATIONS = 310_000;
    private static final int SALT_BYTES = 16;
    /**
     * 256 bits give a 32-byte key, 43 base64 characters without padding. A stored hash of any
     * other length never matches, since MessageDigest.isEqual is false for arrays of different
     * lengths.
     */
    private static final int HASH_BITS = 256;

    /** Upper-case letters and digits without the look-alikes I, O, 0 and 1: 5 bits each. */
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /**
     * SecureRandom may be used from several threads at once, so one instance serves every salt,
     * token and code.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A hash of a fixed text, so that {@link #dummyCheck} costs what a real check costs. */
    private static final String DUMMY = hash("not-a-real-secret-0");

    private Secrets() {
    }

    /** A slow, salted one-way hash of a password, PIN or recovery code. */
    public static String hash(String plain) {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        byte[] key = derive(plain, salt, ITERATIONS);
        var b64 = Base64.getEncoder().withoutPadding();
        return ALGORITHM + "$" + ITERATIONS + "$" + b64.encodeToString(salt) + "$" + b64.encodeToString(key);
    }

    /**
     * Whether the plain text gives the stored hash. A missing or malformed hash
     * never matches.
     */
    public static boolean matches(String plain, String stored) {
        if (plain == null || stored == null) {
            return false;
        }
        // split drops trailing empty strings, so a hash ending in a bare $ has three parts and is
        // refused here rather than compared.
        String[] parts = stored.split("\\$");
        if (parts.length != 4 || !ALGORITHM.equals(parts[0])) {
            return false;
        }
        try {
            // NumberFormatException and the base64 decoder's errors are both
            // IllegalArgumentException, so any unreadable part ends in the catch below and gives
            // false.
            int iterations = Integer.parseInt(parts[1]);
            byte[] salt = Base64.getDecoder().decode(parts[2]);
            byte[] expected = Base64.getDecoder().decode(parts[3]);
            if (iterations < 1 || expected.length == 0) {
                return false;
            }
            // Compared in constant time.
            return MessageDigest.isEqual(derive(plain, salt, iterations), expected);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Does the work of one check and throws the answer away, so that an unknown
     * user takes as long to refuse as a wrong password.
     */
    public static void dummyCheck(String plain) {
        // A null becomes an empty text because derive calls toCharArray on it, which would throw
        // on null.
        matches(plain == null ? "" : plain, DUMMY);
    }

    /**
     * The lower-case hex SHA-256 of a token, used to look sessions and devices up
     * without storing the token itself. A null token (a front-desk tablet's
     * identity has none) gives null.
     */
    public static String sha256(String token) {
        if (token == null) {
            return null;
        }
        try {
            // HexFormat.of() writes lower case, so every digest is 64 characters. SHA-256 is
            // required of every Java platform, so the exception is not expected.
            var digest = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 256 random bits, base64url without padding: safe in a cookie. */
    public static String newSessionToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        // 32 bytes become 43 characters of the URL alphabet, with no +, / or = to escape.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * A recovery code of 100 random bits in the printed shape: five upper-case
     * blocks of four joined by dashes, for example {@code ABCD-EFGH-JKLM-NPQR-STUV}.
     * It is the shape the device recovery page normalises a typed code to.
     */
    public static String newRecoveryCode() {
        var code = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            // A dash goes before characters 4, 8, 12 and 16, which gives 20 letters and 4 dashes,
            // 24 characters in all.
            if (i > 0 && i % 4 == 0) {
                code.append('-');
            }
            // The alphabet has exactly 32 characters, so each nextInt draw gives 5 bits and 20
            // draws give 100.
            code.append(CODE_ALPHABET.charAt(RANDOM.nextInt(CODE_ALPHABET.length())));
        }
        return code.toString();
    }

    private static byte[] derive(String plain, byte[] salt, int iterations) {
        try {
            // plain must not be null here. The spec asks for HASH_BITS of output whatever the
            // iteration count.
            var spec = new PBEKeySpec(plain.toCharArray(), salt, iterations, HASH_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
