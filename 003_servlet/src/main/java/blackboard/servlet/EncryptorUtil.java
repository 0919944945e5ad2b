package blackboard.servlet;

import blackboard.encryption.BlowfishKeyManager;
import blackboard.platform.security.authentication.BbSecurityException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts values that the server hands to the browser and must get back unchanged and unread (such
 * as the location of a temporary upload). The text is encrypted with the installation's Blowfish key
 * and a fresh random IV, and encoded URL-safe so it can travel as a request parameter.
 */
public final class EncryptorUtil
{
  private static final String TRANSFORMATION = "Blowfish/CBC/PKCS5Padding";
  private static final int IV_BYTES = 8;
  private static final String MAC_ALGORITHM = "HmacSHA256";
  private static final int MAC_BYTES = 32;
  private static final SecureRandom RANDOM = new SecureRandom();

  private EncryptorUtil()
  {
  }

  /**
   * The MAC key is derived from the Blowfish key by an HMAC over a fixed label, so the cipher and
   * the MAC never use the same key bytes.
   */
  private static Mac newMac() throws GeneralSecurityException, IOException
  {
    Mac derive = Mac.getInstance(MAC_ALGORITHM);
    derive.init(new SecretKeySpec(BlowfishKeyManager.getKey().getEncoded(), MAC_ALGORITHM));
    byte[] macKey = derive.doFinal("EncryptorUtil MAC key".getBytes(StandardCharsets.UTF_8));
    Mac mac = Mac.getInstance(MAC_ALGORITHM);
    mac.init(new SecretKeySpec(macKey, MAC_ALGORITHM));
    return mac;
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
      // A fresh IV for each call makes two encryptions of the same text differ.
      byte[] iv = new byte[IV_BYTES];
      RANDOM.nextBytes(iv);
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, BlowfishKeyManager.getKey(), new IvParameterSpec(iv));
      byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
      // The layout is IV (8) | ciphertext | MAC (32). copyOf puts the IV first and reserves room
      // for the rest. Example: 5 bytes of text pad to one 8-byte block, so 8+8+32 = 48 bytes,
      // which is 64 Base64 characters without padding.
      byte[] all = Arrays.copyOf(iv, IV_BYTES + encrypted.length + MAC_BYTES);
      System.arraycopy(encrypted, 0, all, IV_BYTES, encrypted.length);
      Mac mac = newMac();
      // The MAC covers the IV and the ciphertext, so changing either one fails the check in
      // decryptText.
      mac.update(all, 0, IV_BYTES + encrypted.length);
      // Writes the 32 MAC bytes into the tail of the array.
      mac.doFinal(all, IV_BYTES + encrypted.length);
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
      // Rejects input that cannot hold the IV, the MAC and at least one ciphertext byte before any
      // slicing.
      if (all.length <= IV_BYTES + MAC_BYTES)
      {
        throw new BbSecurityException("Encrypted value is too short");
      }
      int macStart = all.length - MAC_BYTES;
      Mac mac = newMac();
      mac.update(all, 0, macStart);
      // The MAC is checked before decryption, so altered input never reaches the cipher. isEqual
      // compares without stopping at the first differing byte.
      if (!MessageDigest.isEqual(mac.doFinal(), Arrays.copyOfRange(all, macStart, all.length)))
      {
        throw new BbSecurityException("Invalid encrypted value");
      }
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.DECRYPT_MODE, BlowfishKeyManager.getKey(), new IvParameterSpec(all, 0, IV_BYTES));
      // Decrypts only the bytes between the IV and the MAC.
      byte[] plain = cipher.doFinal(all, IV_BYTES, macStart - IV_BYTES);
      return new String(plain, StandardCharsets.UTF_8);
    }
    catch (IllegalArgumentException | GeneralSecurityException | IOException e)
    {
      throw new BbSecurityException("Invalid encrypted value", e);
    }
  }
}
