/*
 * Decrypts a cartridge's encrypted shared secret with Blowfish in CBC mode, under a key built once
 * from a fixed string in the static initializer. The Base64 text is decoded and decrypted, and the
 * plaintext is read as a decimal length, an asterisk, then the secret, of which exactly that many
 * characters are returned. A secret given as "0" is swapped for a built-in default before
 * decoding. The listed crypto failures are logged and yield null.
 */
package blackboard.platform.cartridge;

import blackboard.platform.log.LogServiceFactory;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class used for decrypting and decoding the security-related information of an ePack.
 */
public class EPackUtils
{
  static
  {
    try
    {
      // Every Java platform must support UTF-8, so the catch below is not expected to run.
      cobaltKey = "COBALT_KEY_PLACEHOLDER".getBytes( "utf-8" );
    }
    catch (UnsupportedEncodingException e)
    {
      LogServiceFactory.getInstance().logError("Unexpected exception", e);
    }
  }
  
  public static String sharedDecrypt(String encoded, String isbn)
  {
    // if the secret is 0, this is a cartridge marked "secure", so a known
    // default secret is used instead.
    if ("0".equals(encoded))
    {
      LogServiceFactory.getInstance().logWarning("No secret found for cartridge with ISBN " + isbn + "; using default secret.");
      encoded = "DEFAULT_ENCODED_SECRET_PLACEHOLDER";
    }            
    try
    {
      byte[] data = Base64.getDecoder().decode(encoded);
      // A new cipher is built on each call, so concurrent calls share no cipher state.
      Cipher cipher = getCipher();
      byte[] secret_bytes = cipher.doFinal(data);
      String temp = new String(secret_bytes);
      // For example, a plaintext of "5*abcdefgh" reads the length 5 from before the first asterisk
      // and returns "abcde"; characters past that length are dropped.
      int index = temp.indexOf("*");
      int length = Integer.parseInt(temp.substring(0, index));
      index++;
      String subString = temp.substring(index);
      return subString.substring(0, length);
    }
    catch (NoSuchAlgorithmException ex1)
    {
      LogServiceFactory.getInstance().logError("cobaltSharedDecrypt: couldn't find algorithim", ex1);
    }
    catch (InvalidAlgorithmParameterException invalidAlgParamEx)
    {
      LogServiceFactory.getInstance().logError("cobaltSharedEncrypt: invalid algorithim parameter", invalidAlgParamEx);
    }
    catch (InvalidKeyException ex2)
    {
      LogServiceFactory.getInstance().logError("cobaltSharedDecrypt: invalid key", ex2);
    }
    catch (IllegalBlockSizeException ex3)
    {
      LogServiceFactory.getInstance().logError("cobaltSharedDecrypt: illegal block size", ex3);
    }
    catch (NoSuchPaddingException ex4)
    {
      LogServiceFactory.getInstance().logError("cobaltSharedDecrypt: no such padding type", ex4);
    }
    catch (BadPaddingException ex5)
    {
      LogServiceFactory.getInstance().logError("cobaltSharedDecrypt: bad padding", ex5);
    }
    catch (SecurityException e)
    {
      LogServiceFactory.getInstance().logError("cobaltSharedDecrypt: invalid parameters, possibly caused by having the limited strength version of the JCE Policy files, please download the Unlimited Strength JCE Policy Files from Sun.", e);
    }

    return null;
  }
  
  /**
   * Returns a cipher already initialised for decryption, with an initialisation vector of eight
   * zero bytes, so a given ciphertext always decrypts to the same text.
   */
  public static Cipher getCipher()
    throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException
  {
    SecretKeySpec skeySpec = new SecretKeySpec(cobaltKey, "Blowfish");
    Cipher cipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(new byte[8]));
    return cipher;
  }
  
  private static byte[] cobaltKey;
}
