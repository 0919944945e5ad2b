package blackboard.platform.authentication.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;

/**
 * The built-in provider that checks user names and passwords against the users table
 * (DefaultUsernamePasswordValidator).
 */
public final class DefaultAuthenticationProvider
{
  /**
   * Handle of the default provider's row in auth_provider.
   */
  public static final String HANDLE = "learn";

  /**
   * volatile so that an id stored by one thread is seen by the others. There is no lock, so two
   * first calls may both query, and each stores the id it read.
   */
  private static volatile Id _id;

  private DefaultAuthenticationProvider()
  {
  }

  /**
   * @return the id of the default provider (looked up once)
   * @throws PersistenceRuntimeException when there is no default provider
   */
  public static Id getId()
  {
    Id id = _id;
    if ( id == null )
    {
      AuthenticationProvider provider =
          AuthenticationProviderManagerEx.Factory.getInstance().loadAuthenticationProviderByHandle( HANDLE );
      if ( provider == null )
      {
        // A missing row is not cached, so every later call queries again until the row exists.
        throw new PersistenceRuntimeException( "There is no authentication provider with handle " + HANDLE );
      }
      id = provider.getId();
      _id = id;
    }
    return id;
  }
}
