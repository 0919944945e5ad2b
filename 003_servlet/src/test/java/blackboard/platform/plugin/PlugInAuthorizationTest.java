/*
 * Runs PlugInUtil.authorizeForSystemAdmin on one plug-in admin URI for three users: the built-in
 * administrator, a plain user inserted straight into the users table, and no user. The helper
 * creates a session, authenticates it when a user is named, and sets the thread's context to the
 * default virtual host with that same user, so session and context agree. The test then checks the
 * boolean result and what the response mock recorded.
 */
package blackboard.platform.plugin;

import static blackboard.test.TestDb.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceEx;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.test.PlatformTestSupport;
import blackboard.test.servlet.ServletMocks;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A plug-in's system administration page lets in the logged-in administrator; a logged-in user
 * without the entitlement is refused (403) and an anonymous one to the login page.
 */
class PlugInAuthorizationTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    // Runs first so that a row left by an aborted earlier run does not break the insert.
    cleanUp();
    // The inserted user has system role 'N' and serves as the logged-in user without the system
    // administration entitlement.
    sql("INSERT INTO users (user_id, firstname, lastname, system_role) VALUES ('h11piz-plain', 'Pat', 'Plain', 'N')");
  }

  /**
   * Also runs after all tests to remove the inserted user.
   */
  @AfterAll
  static void cleanUp() throws Exception
  {
    sql("DELETE FROM users WHERE user_id = 'h11piz-plain'");
  }

  /** Runs the system administration check for a request whose session (and context) is the user's. */
  private static boolean adminCheck(String userName, ServletMocks.Response response) throws Exception
  {
    ServletMocks.Request request = new ServletMocks.Request("GET", "/webapps/h11piz-tool/admin/settings.jsp");
    HttpServletRequest req = request.proxy();
    BbSessionManagerServiceEx sessions = BbSessionManagerServiceExFactory.getInstance();
    BbSession session = sessions.createSession();
    // Stays UNSET_ID when no user name is given, which puts no user in the context for the
    // anonymous case.
    Id userId = Id.UNSET_ID;
    if (userName != null)
    {
      User user = UserDbLoader.Default.getInstance().loadByUserName(userName);
      sessions.authenticateSession(user, session);
      userId = user.getId();
    }
    sessions.setSession(req, session);
    // The context manager is used as its server implementation to set the context directly;
    // purging first drops the context of the previous check.
    ContextManagerServerImpl cMgr = (ContextManagerServerImpl) ContextManagerFactory.getInstance();
    cMgr.purgeContext();
    // Only the virtual host and the user are set; the other ids stay unset.
    cMgr.setContext(VirtualInstallationManagerFactory.getInstance().getDefaultVirtualHost().getId(), Id.UNSET_ID,
                    userId, Id.UNSET_ID, Id.UNSET_ID);
    return PlugInUtil.authorizeForSystemAdmin(req, response.proxy());
  }

  @Test
  void systemAdminPagesNeedTheEntitlement() throws Exception
  {
    ServletMocks.Response admin = new ServletMocks.Response();
    assertTrue(adminCheck("administrator", admin));
    assertNull(admin.redirect);

    ServletMocks.Response plain = new ServletMocks.Response();
    assertFalse(adminCheck("h11piz-plain", plain));
    // A refused logged-in user gets status 403 and no redirect, unlike the anonymous case below.
    assertNull(plain.redirect);
    assertEquals(HttpServletResponse.SC_FORBIDDEN, plain.status);

    ServletMocks.Response anonymous = new ServletMocks.Response();
    assertFalse(adminCheck(null, anonymous));
    assertNotNull(anonymous.redirect);
    assertTrue(anonymous.redirect.contains("login"), anonymous.redirect);
  }
}
