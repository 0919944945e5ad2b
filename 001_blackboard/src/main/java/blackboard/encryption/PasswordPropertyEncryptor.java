package blackboard.encryption;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts passwords kept in configuration files and database settings with the installation's
 * key ({@link BlowfishKeyManager}). An encrypted value is {@value #PREFIX} followed by the Base64
 * of IV and cipher text; any other value is taken to be a plain password, which
 * {@link #decrypt(String)} returns unchanged (so plain passwords in files keep working).
 */
public final class PasswordPropertyEncryptor
{
  /** Marks an encrypted value. */
  public static final String PREFIX = "{ENC}";

  private static final String TRANSFORMATION = "Blowfish/CBC/PKCS5Padding";
  private static final int IV_BYTES = 8;
  private static final SecureRandom RANDOM = new SecureRandom();

  private PasswordPropertyEncryptor()
  {
  }

  /**
   * @return the encrypted form of the value; null stays null
   */
  public static String encrypt(String value) throws GeneralSecurityException, IOException
  {
    if (value == null)
    {
      return null;
    }
    // A fresh random 8-byte IV (Blowfish's block size) per call, so the same password encrypts to
    // different text each time.
    byte[] iv = new byte[IV_BYTES];
    RANDOM.nextBytes(iv);
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.ENCRYPT_MODE, BlowfishKeyManager.getKey(), new IvParameterSpec(iv));
    byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
    // Layout is IV then cipher text. A 5-byte password pads to one 8-byte block: 8 + 8 = 16 bytes,
    // 24 Base64 characters after the prefix.
    byte[] all = Arrays.copyOf(iv, IV_BYTES + encrypted.length);
    System.arraycopy(encrypted, 0, all, IV_BYTES, encrypted.length);
    return PREFIX + Base64.getEncoder().encodeToString(all);
  }

  /**
   * @return the plain value: decrypted when the value is encrypted, else the value as given
   */
  public static String decrypt(String value) throws GeneralSecurityException, IOException
  {
    if (!isEncrypted(value))
    {
      return value;
    }
    // Malformed Base64 throws IllegalArgumentException, not GeneralSecurityException.
    byte[] all = Base64.getDecoder().decode(value.substring(PREFIX.length()));
    // At least one cipher block must follow the IV; a value holding only the IV, or less, cannot
    // be decrypted.
    if (all.length <= IV_BYTES)
    {
      throw new GeneralSecurityException("Encrypted value is too short");
    }
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.DECRYPT_MODE, BlowfishKeyManager.getKey(), new IvParameterSpec(all, 0, IV_BYTES));
    byte[] plain = cipher.doFinal(all, IV_BYTES, all.length - IV_BYTES);
    return new String(plain, StandardCharsets.UTF_8);
  }

  /**
   * @return true when the value is in the encrypted form
   */
  public static boolean isEncrypted(String value)
  {
    // Any value starting with the prefix counts as encrypted, so a plain password that begins with
    // it cannot be kept as plain text.
    return value != null && value.startsWith(PREFIX);
  }
}
