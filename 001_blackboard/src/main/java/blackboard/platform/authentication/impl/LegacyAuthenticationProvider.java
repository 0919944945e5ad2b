package blackboard.platform.authentication.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;

/**
 * The provider that stands for the legacy authentication, the one bbconfig.auth.type selects. Its
 * events (LegacyLogin, LegacyLogout, LegacySessionExpire) are logged under its id.
 */
public final class LegacyAuthenticationProvider
{
  /**
   * Handle of the legacy provider's row in auth_provider.
   */
  public static final String HANDLE = "legacy";

  /**
   * volatile makes a cached id visible across threads. Concurrent first calls may each load the
   * row; that only repeats the lookup.
   */
  private static volatile Id _id;

  private LegacyAuthenticationProvider()
  {
  }

  /**
   * @return the id of the legacy provider (looked up once)
   * @throws PersistenceRuntimeException when there is no legacy provider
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
        // Nothing is cached on failure, so the next call looks the row up again. isUsingLegacyAuth
        // answers false in this case instead of throwing.
        throw new PersistenceRuntimeException( "There is no authentication provider with handle " + HANDLE );
      }
      id = provider.getId();
      _id = id;
    }
    return id;
  }
}
