/*
 * Encrypts and decrypts whole backup files with a password-derived AES-256-GCM key, streaming them
 * in fixed-size chunks so memory holds at most two chunks at a time. newKey or derive turns a
 * password into key bytes; encrypt writes a 41-byte header followed by length-prefixed sealed
 * chunks, and decrypt reads them back through readHeader and readChunk. Both directions build
 * every chunk's cipher through cipher, which binds the header bytes, the chunk number and a
 * last-chunk flag as associated data, so reordered, dropped or truncated chunks fail the tag
 * check. The header's key id lets decrypt reject a wrong key before any chunk is opened.
 */
package app.clinic.backup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One streaming envelope for a whole backup:
 *   "CNBK" | version (1B) | PBKDF2 iterations (4B BE) | salt (16B) | key id (8B) | chunk prefix (8B)
 * then fixed 1 MiB plaintext chunks, each AES-256-GCM with nonce = chunk prefix + chunk number (4B BE).
 * The key id is an HMAC of a fixed phrase under the key, so a wrong password is recognised
 * before any chunk is decrypted.
 */
final class BackupCrypto {

  /**
   * Iteration count for new keys only; each header stores its own count, so decryption re-derives
   * with whatever count the file was written with.
   */
  static final int ITERATIONS = 600_000;
  private static final byte[] MAGIC = "CNBK".getBytes(StandardCharsets.US_ASCII);
  private static final int VERSION = 1;
  /**
   * 1 << 20 = 1,048,576 plaintext bytes per chunk; a sealed chunk is at most this plus the 16-byte
   * tag, the bound readChunk enforces.
   */
  private static final int CHUNK = 1 << 20;
  private static final int TAG_BITS = 128;
  private static final SecureRandom RANDOM = new SecureRandom();

  private BackupCrypto() {}

  /**
   * Salt and iterations travel with the derived key so encrypt can write them into the header for
   * later re-derivation from the password.
   */
  record Key(byte[] salt, int iterations, byte[] key) {

    String id() {
      return HexFormat.of().formatHex(keyId(key));
    }
  }

  record Header(int iterations, byte[] salt, String keyId) {}

  /**
   * A fresh random 16-byte salt per call, so the same password yields a different key, and a
   * different key id, each time.
   */
  static Key newKey(char[] password) {
    var salt = new byte[16];
    RANDOM.nextBytes(salt);
    return new Key(salt, ITERATIONS, derive(password, salt, ITERATIONS));
  }

  /**
   * Produces 256 bits for AES-256; clearPassword wipes only the spec's internal copy, leaving the
   * caller's array as it was.
   */
  static byte[] derive(char[] password, byte[] salt, int iterations) {
    try {
      var spec = new PBEKeySpec(password, salt, iterations, 256);
      try {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
      } finally {
        spec.clearPassword();
      }
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  static byte[] keyId(byte[] key) {
    try {
      var mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      // Keeps the first 8 bytes of the HMAC, which become 16 hex characters in Key.id and
      // Header.keyId.
      return Arrays.copyOf(mac.doFinal("clinicnest-backup-key-id".getBytes(StandardCharsets.US_ASCII)), 8);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  static boolean isEncrypted(Path file) {
    try (var in = Files.newInputStream(file)) {
      // Checks only the 4-byte magic; a shorter or unreadable file counts as not encrypted instead
      // of throwing.
      return Arrays.equals(in.readNBytes(MAGIC.length), MAGIC);
    } catch (IOException e) {
      return false;
    }
  }

  static Header header(Path file) throws IOException {
    try (var in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
      return readHeader(in).header();
    }
  }

  static void encrypt(Path plain, Path target, Key key) throws IOException {
    var prefix = new byte[8];
    RANDOM.nextBytes(prefix);
    // These exact bytes are both written out and fed as AAD to every chunk, so altering
    // iterations, salt, key id or prefix breaks all tags.
    var header = ByteBuffer.allocate(MAGIC.length + 1 + 4 + 16 + 8 + 8)
        .put(MAGIC).put((byte) VERSION).putInt(key.iterations()).put(key.salt()).put(keyId(key.key())).put(prefix)
        .array();
    try (var in = new BufferedInputStream(Files.newInputStream(plain));
        var out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(target)))) {
      out.write(header);
      // Read one chunk ahead so the last chunk is known and can carry the final flag.
      var current = in.readNBytes(CHUNK);
      // Worked example: 2.5 MiB gives chunks 0 and 1 full and chunk 2 with 0.5 MiB flagged last;
      // exactly 1 MiB gives one full chunk flagged last; an empty file gives one 16-byte tag-only
      // chunk.
      for (var number = 0L; ; number++) {
        var next = in.readNBytes(CHUNK);
        var lastChunk = next.length == 0;
        var cipher = cipher(Cipher.ENCRYPT_MODE, key.key(), header, prefix, number, lastChunk);
        var sealed = cipher.doFinal(current);
        // 4-byte big-endian length before each sealed chunk, read back by readChunk.
        out.writeInt(sealed.length);
        out.write(sealed);
        if (lastChunk) {
          break;
        }
        current = next;
      }
    } catch (GeneralSecurityException e) {
      throw new IOException("Cannot encrypt the backup", e);
    }
  }

  /**
   * Takes raw key bytes, not a password; callers can get the salt and iteration count from
   * header() to derive them.
   */
  static void decrypt(Path source, Path target, byte[] key) throws IOException {
    try (var in = new DataInputStream(new BufferedInputStream(Files.newInputStream(source)));
        var out = new BufferedOutputStream(Files.newOutputStream(target))) {
      var parsed = readHeader(in);
      if (!parsed.header().keyId().equals(HexFormat.of().formatHex(keyId(key)))) {
        throw new IOException("This backup needs another backup password.");
      }
      // Chunk sealed with the final flag is the last one; the reader decrypts one behind it.
      var current = readChunk(in);
      // Encrypt always writes at least one chunk, so no chunk after the header means the file was
      // cut short.
      for (var number = 0L; ; number++) {
        if (current == null) {
          throw new IOException("The backup file is incomplete.");
        }
        var next = readChunk(in);
        // The end of the stream decides which chunk is last; if a file is cut at a chunk boundary,
        // the new final chunk was sealed with flag 0, so its tag fails.
        var lastChunk = next == null;
        try {
          out.write(cipher(Cipher.DECRYPT_MODE, key, parsed.bytes(), parsed.prefix(), number, lastChunk)
              .doFinal(current));
        } catch (AEADBadTagException e) {
          // The key id already matched, so a failing tag means truncation or corruption.
          throw new IOException("The backup file is damaged or incomplete.");
        }
        if (lastChunk) {
          break;
        }
        current = next;
      }
    } catch (GeneralSecurityException e) {
      throw new IOException("Cannot decrypt the backup", e);
    }
  }

  private record Parsed(Header header, byte[] bytes, byte[] prefix) {}

  /**
   * Reads fields in the order encrypt wrote them and rebuilds the same header bytes for use as
   * AAD.
   */
  private static Parsed readHeader(DataInputStream in) throws IOException {
    var magic = in.readNBytes(MAGIC.length);
    if (!Arrays.equals(magic, MAGIC)) {
      throw new IOException("Not an encrypted ClinicNest backup.");
    }
    var version = in.readUnsignedByte();
    if (version != VERSION) {
      throw new IOException("This backup was made by a newer ClinicNest (format " + version + ").");
    }
    var iterations = in.readInt();
    var salt = in.readNBytes(16);
    var id = in.readNBytes(8);
    var prefix = in.readNBytes(8);
    // The prefix is read last, so fewer than 8 bytes means the stream ended inside the header.
    if (prefix.length < 8 || iterations < 1) {
      throw new IOException("The backup file is damaged.");
    }
    var bytes = ByteBuffer.allocate(MAGIC.length + 1 + 4 + 16 + 8 + 8)
        .put(MAGIC).put((byte) version).putInt(iterations).put(salt).put(id).put(prefix).array();
    return new Parsed(new Header(iterations, salt, HexFormat.of().formatHex(id)), bytes, prefix);
  }

  /** null at a clean end; a length that makes no sense is a damaged file, not memory to allocate. */
  private static byte[] readChunk(DataInputStream in) throws IOException {
    final int length;
    try {
      length = in.readInt();
    } catch (EOFException e) {
      return null;
    }
    // 16 is the tag size (TAG_BITS / 8), so an empty final chunk is 16 bytes and a full one is
    // CHUNK + 16.
    if (length < 16 || length > CHUNK + 16) {
      throw new IOException("The backup file is damaged.");
    }
    var sealed = in.readNBytes(length);
    if (sealed.length != length) {
      throw new IOException("The backup file is incomplete.");
    }
    return sealed;
  }

  private static Cipher cipher(
      int mode, byte[] key, byte[] header, byte[] prefix, long number, boolean last)
      throws GeneralSecurityException {
    // The chunk number must fit the 4 nonce bytes, allowing numbers 0 through 4,294,967,295.
    if (number > 0xffffffffL) {
      throw new GeneralSecurityException("Backup too large");
    }
    // 8-byte prefix plus 4-byte chunk number gives the 96-bit GCM nonce; a new random prefix per
    // encrypt call keeps nonces distinct between files sealed with one key.
    var nonce = ByteBuffer.allocate(12).put(prefix).putInt((int) number).array();
    var c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
    c.updateAAD(header);
    // 9 bytes of AAD: the 8-byte chunk number and a flag byte that is 1 only on the last chunk.
    c.updateAAD(ByteBuffer.allocate(9).putLong(number).put((byte) (last ? 1 : 0)).array());
    return c;
  }
}
