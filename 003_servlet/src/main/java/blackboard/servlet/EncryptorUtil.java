package blackboard.servlet;

import blackboard.encryption.BlowfishKeyManager;
import blackboard.platform.security.authentication.BbSecurityException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts values that the server hands to the browser and must get back unchanged and unread (such
 * as the location of a temporary upload). The text is encrypted with the installation's Blowfish key
 * and a fresh random IV, and encoded URL-safe so it can travel as a request parameter.
 */
public final class EncryptorUtil
{
  private static final String TRANSFORMATION = "Blowfish/CBC/PKCS5Padding";
  private static final int IV_BYTES = 8;
  private static final SecureRandom RANDOM = new SecureRandom();

  private EncryptorUtil()
  {
  }

  /**
   * @return the encrypted, URL-safe form of the text; null stays null
   * @throws IllegalStateException when the key cannot be read or the cipher is not available
   */
  public static String encryptText(String text)
  {
    if (text == null)
    {
      return null;
    }
    try
    {
      byte[] iv = new byte[IV_BYTES];
      RANDOM.nextBytes(iv);
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, BlowfishKeyManager.getKey(), new IvParameterSpec(iv));
      byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
      byte[] all = Arrays.copyOf(iv, IV_BYTES + encrypted.length);
      System.arraycopy(encrypted, 0, all, IV_BYTES, encrypted.length);
      return Base64.getUrlEncoder().withoutPadding().encodeToString(all);
    }
    catch (GeneralSecurityException | IOException e)
    {
      throw new IllegalStateException("Could not encrypt", e);
    }
  }

  /**
   * @return the text that {@link #encryptText(String)} encrypted; null stays null
   * @throws BbSecurityException when the value was not made by encryptText with this installation's
   *           key (tampered, truncated or foreign)
   */
  public static String decryptText(String encrypted) throws BbSecurityException
  {
    if (encrypted == null)
    {
      return null;
    }
    try
    {
      byte[] all = Base64.getUrlDecoder().decode(encrypted);
      if (all.length <= IV_BYTES)
      {
        throw new BbSecurityException("Encrypted value is too short");
      }
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.DECRYPT_MODE, BlowfishKeyManager.getKey(), new IvParameterSpec(all, 0, IV_BYTES));
      byte[] plain = cipher.doFinal(all, IV_BYTES, all.length - IV_BYTES);
      return new String(plain, StandardCharsets.UTF_8);
    }
    catch (IllegalArgumentException | GeneralSecurityException | IOException e)
    {
      throw new BbSecurityException("Invalid encrypted value", e);
    }
  }
}
