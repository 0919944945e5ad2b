package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;

import java.util.List;

/**
 * Chooses which username and password providers may check a login, registered at the extension
 * point "blackboard.platform.authUserPassFilter" (for example only the provider of the user's
 * institution).
 */
@PublicAPI
public interface UsernamePasswordAuthenticationProviderFilter
{
  /**
   * @param username the user name given
   * @param providers the enabled providers, in position order
   * @return the providers to ask, in the order to ask them
   */
  List<AuthenticationProvider> filterAuthenticationProviders( String username, List<AuthenticationProvider> providers );
}
