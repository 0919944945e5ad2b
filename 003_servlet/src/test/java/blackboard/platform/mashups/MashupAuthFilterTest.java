/*
 * Drives a MashupAuthFilter with mocked requests and responses. The helper builds a fresh session
 * per call, authenticates it as the administrator when asked, attaches it to the request, runs the
 * filter into a counting chain and returns that chain. The test reads the chain to see whether the
 * request got through, and reads the response mock to see the redirect or status the filter set.
 */
package blackboard.platform.mashups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.user.User;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceEx;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.test.PlatformTestSupport;
import blackboard.test.servlet.ServletMocks;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A mashup page is served to any logged-in session (GET, POST or HEAD); an anonymous request, or
 * another method, is sent to the login page, and a folder URI is refused.
 */
class MashupAuthFilterTest
{
  /**
   * The platform must run before any test, since the helper loads users and creates sessions
   * through platform services.
   */
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  private static ServletMocks.Chain filter(String method, String uri, boolean loggedIn, ServletMocks.Response response)
      throws Exception
  {
    // Drops any context an earlier call left on the thread, so each filter run starts without a
    // prior user.
    ContextManagerFactory.getInstance().purgeContext();
    ServletMocks.Request request = new ServletMocks.Request(method, uri);
    BbSessionManagerServiceEx sessions = BbSessionManagerServiceExFactory.getInstance();
    // A new session per call keeps the cases from sharing state; unless it is authenticated below,
    // it stays anonymous.
    BbSession session = sessions.createSession();
    if (loggedIn)
    {
      User user = UserDbLoader.Default.getInstance().loadByUserName("administrator");
      sessions.authenticateSession(user, session);
    }
    sessions.setSession(request.proxy(), session);
    ServletMocks.Chain chain = new ServletMocks.Chain();
    MashupAuthFilter filter = new MashupAuthFilter();
    // Called before doFilter, as a container would, with no filter configuration.
    filter.init(null);
    filter.doFilter(request.proxy(), response.proxy(), chain);
    return chain;
  }

  @Test
  void onlyLoggedInSessionsReachMashups() throws Exception
  {
    ServletMocks.Response served = new ServletMocks.Response();
    // calls counts chain invocations: 1 means the request reached the page, 0 that the filter
    // stopped it.
    assertEquals(1, filter("GET", "/webapps/mashups/youtube/view.jsp", true, served).calls);
    assertNull(served.redirect);

    ServletMocks.Response anonymous = new ServletMocks.Response();
    assertEquals(0, filter("GET", "/webapps/mashups/youtube/view.jsp", false, anonymous).calls);
    assertNotNull(anonymous.redirect);
    assertTrue(anonymous.redirect.contains("login"), anonymous.redirect);

    ServletMocks.Response delete = new ServletMocks.Response();
    assertEquals(0, filter("DELETE", "/webapps/mashups/youtube/view.jsp", true, delete).calls);
    assertNotNull(delete.redirect);

    ServletMocks.Response folder = new ServletMocks.Response();
    // A URI ending in a slash is refused with 403 rather than a redirect, even for a logged-in
    // session.
    assertEquals(0, filter("GET", "/webapps/mashups/youtube/", true, folder).calls);
    assertEquals(HttpServletResponse.SC_FORBIDDEN, folder.status);
  }
}
