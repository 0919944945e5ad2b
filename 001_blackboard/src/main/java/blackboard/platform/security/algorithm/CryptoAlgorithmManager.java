package blackboard.platform.security.algorithm;

import blackboard.data.user.User;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.security.authentication.BbAuthenticationFailedException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Encodes passwords for storage with the current algorithm (salted PBKDF2 with HMAC-SHA256) and
 * moves stored credentials of older formats to it.
 * <p>
 * Stored form: <code>{PBKDF2}iterations$salt$hash</code>, salt and hash in Base64.
 */
public final class CryptoAlgorithmManager
{
  /** Prefix of passwords stored with the current algorithm. */
  public static final String PREFIX = "{PBKDF2}";

  private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
  /**
   * Only new encodings use this count; validatePassword reads the count stored with each hash, so
   * changing it keeps old values valid.
   */
  private static final int ITERATIONS = 120000;
  private static final int SALT_BYTES = 16;
  private static final int HASH_BITS = 256;

  private static final SecureRandom RANDOM = new SecureRandom();

  private CryptoAlgorithmManager()
  {
  }

  /**
   * @return the password encoded with the current algorithm and a new random salt
   * @throws GeneralSecurityException when the algorithm is not available
   */
  public static String encodePassword(String password) throws GeneralSecurityException
  {
    byte[] salt = new byte[SALT_BYTES];
    // Each encoding gets a fresh salt, so the same password is stored differently every time.
    RANDOM.nextBytes(salt);
    byte[] hash = derive(password, salt, ITERATIONS);
    Base64.Encoder b64 = Base64.getEncoder();
    // The 16-byte salt takes 24 Base64 characters and the 32-byte hash 44, as in
    // {PBKDF2}120000$<24 chars>$<44 chars>.
    return PREFIX + ITERATIONS + "$" + b64.encodeToString(salt) + "$" + b64.encodeToString(hash);
  }

  /**
   * @return true when the stored value uses the current algorithm
   */
  public static boolean isCurrentEncoding(String storedPassword)
  {
    return storedPassword != null && storedPassword.startsWith(PREFIX);
  }

  /**
   * Checks a password against a value stored with the current algorithm.
   *
   * @return true when they match; false also for values of other formats
   */
  public static boolean validatePassword(String password, String storedPassword) throws GeneralSecurityException
  {
    if (password == null || !isCurrentEncoding(storedPassword))
    {
      return false;
    }
    // '$' is not in the standard Base64 alphabet, so the split yields exactly iterations, salt and
    // hash.
    String[] parts = storedPassword.substring(PREFIX.length()).split("\\$");
    if (parts.length != 3)
    {
      return false;
    }
    // A count that is not a number, or invalid Base64, throws an unchecked exception instead of
    // returning false.
    int iterations = Integer.parseInt(parts[0]);
    byte[] salt = Base64.getDecoder().decode(parts[1]);
    byte[] expected = Base64.getDecoder().decode(parts[2]);
    // A stored hash of another length simply does not match.
    return MessageDigest.isEqual(expected, derive(password, salt, iterations));
  }

  /**
   * After a successful login: when the user's stored password is in an older format, stores the
   * given (verified) password again with the current algorithm.
   *
   * @throws BbAuthenticationFailedException when the new credentials cannot be stored
   */
  public static void resaveCredentialsIfNecessary(User user, String password) throws BbAuthenticationFailedException
  {
    // A value that is already in the current format is left alone, even one stored with fewer
    // iterations.
    if (isCurrentEncoding(user.getPassword()))
    {
      return;
    }
    try
    {
      user.setPassword(encodePassword(password));
      // Any failure while encoding or persisting is reported as a failed authentication.
      UserDbPersister.Default.getInstance().persist(user);
    }
    catch (Exception e)
    {
      throw new BbAuthenticationFailedException("Unable to store the credentials of user " + user.getUserName()
                                                + " with the current algorithm", e);
    }
  }

  private static byte[] derive(String password, byte[] salt, int iterations) throws GeneralSecurityException
  {
    // The key length is in bits: 256 bits give a 32-byte hash.
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, HASH_BITS);
    try
    {
      return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
    }
    finally
    {
      // The spec's copy of the password is cleared even when derivation fails.
      spec.clearPassword();
    }
  }
}
