package blackboard.platform.authentication.impl;

import blackboard.data.user.User;
import blackboard.platform.authentication.AbstractUsernamePasswordValidator;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.ValidationResult;
import blackboard.platform.authentication.ValidationStatus;
import blackboard.platform.authentication.password.PasswordValidationAlgorithm;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.multitenancy.MultiTenancyUsernameHelper;
import blackboard.platform.security.algorithm.CryptoAlgorithmManager;
import blackboard.platform.security.authentication.BbAuthenticationFailedException;
import blackboard.util.BundleUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.regex.Pattern;

/**
 * The default implementation of the {@link AbstractUsernamePasswordValidator} which 
 * uses the username and password in the Blackboard database.
 * 
 */
public class DefaultUsernamePasswordValidator extends AbstractUsernamePasswordValidator
{
  private AuthenticationProvider _authenticationProvider;

  /**
   * Constructor which requires the associated AuthenticationProvider
   * @param authenticationProvider
   */
  public DefaultUsernamePasswordValidator(AuthenticationProvider authenticationProvider)
  {
    // Stored on every result this validator returns.
    _authenticationProvider = authenticationProvider;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public ValidationResult validate(String username, String password)
  {
    ValidationResult result = new ValidationResult(_authenticationProvider);

    // Lookup to see if we have a matching user in the database
    try
    {
      // An unknown username yields Continue so a later validator can try; a wrong password yields
      // UserDenied.
      User user = MultiTenancyUsernameHelper.Factory.getInstance().getUserByUserNameFromDB(username);
      if (user != null )
      {
        // compare what was provided with their stored password
        if (isValidPassword(password, user.getPassword()) )
        {
          result.setUserKey(username);
          result.setStatus(ValidationStatus.Success);
          // Make sure the credential of this user is using the latest version,
          // otherwise, update it with the latest version and resave. AccessController run is needed to resave the
          // user. This user may not have permission to do it when running as normal
          BbAuthenticationFailedException bafException = AccessController.doPrivileged(new PrivilegedAction<BbAuthenticationFailedException>()
            {
              @Override
              public BbAuthenticationFailedException run()
              {
                try
                {
                  // Credentials are resaved with the given password when needed; runs privileged
                  // because the signing-in user may lack the right to save users.
                  CryptoAlgorithmManager.resaveCredentialsIfNecessary(user, password);
                  return null;
                }
                catch (BbAuthenticationFailedException e)
                {
                  // The exception is returned from the privileged action and rethrown outside,
                  // where the catch below turns it into an Error result.
                  return e;
                }
              }
            });
          if (null != bafException)
          {
            throw bafException;
          }
        }
        else
        {
          result.setStatus(ValidationStatus.UserDenied);
          result.setMessage(BundleUtil.getMessage("auth_provider", "login.access.denied"));
        }
      }
      else 
      // not a recognized username from the database; let the next validator continue
      {
        result.setStatus(ValidationStatus.Continue);
      }
    } catch (Exception ex)
    {
      // Any failure, including a failed resave, gives Error with the same access-denied message as
      // a wrong password.
      result.setStatus(ValidationStatus.Error);
      result.setException(ex);
      result.setMessage(BundleUtil.getMessage("auth_provider", "login.access.denied"));
    }

    return result;
  }

  /**
   * True when any registered algorithm accepts the password; false when none does or none is
   * registered.
   */
  public static boolean isValidPassword(String password, String storedHash)
  {
    Collection<PasswordValidationAlgorithm> algorithms = ExtensionRegistryFactory.getInstance().
      getExtensions("blackboard.platform.authPasswordValidationAlgorithm");

    for (PasswordValidationAlgorithm algorithm : algorithms)
    {
      String prefix = algorithm.getPrefix();
      // An algorithm with a prefix is tried only on hashes that begin with that literal prefix; a
      // null prefix is tried on every hash.
      if (null != prefix && !storedHash.matches(String.format("^%s.*$", Pattern.quote(prefix))))
        continue;

      if (algorithm.validatePassword(password, storedHash))
        return true;
    }

    return false;
  }
}
