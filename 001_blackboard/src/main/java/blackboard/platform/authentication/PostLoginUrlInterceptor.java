package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;

import javax.servlet.http.HttpServletRequest;

/**
 * May send a user who has just logged in somewhere else than the page asked for, registered at the
 * extension point "blackboard.platform.authPostLoginUrlInterceptor" (for example to accept terms of
 * use first).
 */
@PublicAPI
public interface PostLoginUrlInterceptor
{
  /**
   * @param request the login request (its session is authenticated)
   * @param url the page the user goes to otherwise
   * @return the page to go to instead, or null to keep the url
   */
  String getPostLoginUrl( HttpServletRequest request, String url );
}
