package blackboard.platform.authentication;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.Id;
import blackboard.platform.authentication.impl.AuthenticationProviderManagerExImpl;

import java.util.List;

/**
 * Loads the {@link AuthenticationProvider}s and answers how users log in.
 */
public interface AuthenticationProviderManagerEx
{
  /**
   * The instance is built when this interface is initialised, before the first getInstance call,
   * and every call returns that one instance.
   */
  IFactory<AuthenticationProviderManagerEx> Factory =
      SingletonFactory.getFactory( (AuthenticationProviderManagerEx) new AuthenticationProviderManagerExImpl() );

  /**
   * @return the provider with the id, or null when there is none
   */
  AuthenticationProvider loadAuthenticationProvider( Id id );

  /**
   * @return the provider with the handle, or null when there is none
   */
  AuthenticationProvider loadAuthenticationProviderByHandle( String handle );

  /**
   * @return all providers in position order
   */
  List<AuthenticationProvider> loadAllAuthenticationProviders();

  /**
   * @return whether logins go through the legacy authentication (bbconfig.auth.type): the legacy
   *         provider is enabled
   */
  boolean isUsingLegacyAuth();
}
