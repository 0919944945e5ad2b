/*
 * Logs the administrator into a new session and then removes the session, checking that the
 * authentication log counts one more login and one more logout. The log is written from a queue,
 * so logged polls the count until it reaches the expected value or runs out of tries.
 */
package blackboard.platform.authentication.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.data.user.User;
import blackboard.persist.SearchOperator;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.authentication.AuthenticationLogManager;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;
import blackboard.platform.authentication.EventType;
import blackboard.platform.authentication.SessionManager;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A login and a logout fire their events to the authentication listeners: the authentication log
 * gets an entry for each.
 */
class SessionManagerImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  /** The administrator's entries of the type, waited for (the log is written by a queue) until there are atLeast. */
  private static int logged(EventType type, int atLeast) throws Exception
  {
    // Up to 50 tries 100 ms apart, about five seconds. The last count is returned even if it is
    // still below atLeast, so the caller's assertion fails.
    int count = 0;
    for (int i = 0; i < 50; i++)
    {
      // Counts entries of this type whose user name equals administrator for the default provider.
      // The other filters are null.
      count = AuthenticationLogManager.Factory.getInstance().searchCount(DefaultAuthenticationProvider.getId(), SearchOperator.Equals,
                                                                         "administrator", null, type, null, null);
      if (count >= atLeast)
      {
        break;
      }
      Thread.sleep(100);
    }
    return count;
  }

  @Test
  void loginAndLogoutReachTheAuthenticationLog() throws Exception
  {
    // With atLeast 0, the first try already satisfies the loop, so this returns the current count
    // at once.
    int logins = logged(EventType.Login, 0);
    int logouts = logged(EventType.Logout, 0);
    User admin = UserDbLoader.Default.getInstance().loadByUserName("administrator");
    BbSession session = BbSessionManagerServiceExFactory.getInstance().createSession();
    SessionManager manager = SessionManager.Factory.getInstance();
    // Attaching the user to the session through the learn provider is what fires the Login event.
    manager.attachUserToSession(admin, AuthenticationProviderManagerEx.Factory.getInstance().loadAuthenticationProviderByHandle("learn"),
                                session, "test login", null);
    assertEquals(logins + 1, logged(EventType.Login, logins + 1));
    // Removing the session fires the Logout event.
    manager.removeSession(session, "test logout", null);
    assertEquals(logouts + 1, logged(EventType.Logout, logouts + 1));
  }
}
