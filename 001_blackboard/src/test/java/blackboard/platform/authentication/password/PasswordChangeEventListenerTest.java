/*
 * Authenticates a new session as the administrator and confirms it loads. It then hands the
 * password-change listener a user update event whose one changed property is Password. Afterwards
 * the session must no longer load.
 */
package blackboard.platform.authentication.password;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import blackboard.data.user.User;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventProperty;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.BbSessionType;
import blackboard.platform.session.impl.BbSessionManagerServiceImpl;
import blackboard.platform.user.event.UserLifecycleEvent;
import blackboard.test.PlatformTestSupport;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A password change ends every session of the user.
 */
class PasswordChangeEventListenerTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void passwordUpdateInvalidatesSessions() throws Exception
  {
    User user = UserDbLoader.Default.getInstance().loadByUserName("administrator");
    // The cast to the implementation gives access to authenticateSession, which ties the user to
    // the session.
    BbSessionManagerServiceImpl sessions = (BbSessionManagerServiceImpl) BbSessionManagerServiceExFactory.getInstance();
    BbSession session = sessions.createSession();
    sessions.authenticateSession(user, session);
    // The session loads before the event, so the null at the end shows that the listener removed
    // it.
    assertNotNull(sessions.loadSession(session.getBbSessionIdMd5(), BbSessionType.Normal, false));

    UserLifecycleEvent event = new UserLifecycleEvent();
    event.setEventType(BaseLifecycleEvent.EventType.UPDATE);
    event.setUserId(user.getId());
    // The changed property is named Password, with an old and a new value.
    event.setProperties(Collections.singletonList(new ObjectLifecycleEventProperty()
    {
      public String getProperty()
      {
        return "Password";
      }

      public String getOldValue()
      {
        return "old";
      }

      public String getNewValue()
      {
        return "new";
      }
    }));
    // The listener is called directly, not through event dispatch, so the effect is visible as
    // soon as it returns.
    new PasswordChangeEventListener().processEvent(event);

    assertNull(sessions.loadSession(session.getBbSessionIdMd5(), BbSessionType.Normal, false));
  }
}
