package blackboard.platform.authentication.password;

import blackboard.platform.security.algorithm.CryptoAlgorithmManager;

import java.security.GeneralSecurityException;

/**
 * Checks passwords stored with the current encoding of {@link CryptoAlgorithmManager} (salted
 * PBKDF2). Bound to {@link PasswordValidationAlgorithm#EXTENSION_POINT} in the extension bindings.
 */
public class Pbkdf2PasswordValidationAlgorithm implements PasswordValidationAlgorithm
{
  @Override
  public String getPrefix()
  {
    // Hashes written by CryptoAlgorithmManager start with this prefix, so only those hashes are
    // sent here.
    return CryptoAlgorithmManager.PREFIX;
  }

  @Override
  public boolean validatePassword(String password, String storedHash)
  {
    try
    {
      return CryptoAlgorithmManager.validatePassword(password, storedHash);
    }
    catch (GeneralSecurityException e)
    {
      // A missing JCA algorithm is not a wrong password. It is thrown unchecked instead of
      // returning false, which would reject every login without a trace.
      throw new IllegalStateException("Password hash algorithm unavailable", e);
    }
  }
}
