/*
 * Tests the lifecycle records written for users. Saving a user and then changing one name field
 * should leave a CREATE event followed by an UPDATE event, and that update should list only the
 * changed field with its old and new values. Persisting a new password hash should leave the user
 * with no sessions. Each test makes its user name unique with System.nanoTime, so runs against the
 * same database do not collide.
 */
package blackboard.platform.user.event.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventPropertyImpl;
import blackboard.platform.lifecycle.event.service.impl.ObjectLifecycleEventDAO;
import blackboard.platform.lifecycle.event.service.impl.ObjectLifecycleEventPropertyImplDAO;
import blackboard.platform.security.algorithm.CryptoAlgorithmManager;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.impl.BbSessionManagerServiceImpl;
import blackboard.platform.user.UserManagerEx;
import blackboard.test.PlatformTestSupport;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserLifecycleEventManagerImplTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void updateOfAUserRecordsTheChangedProperty() throws Exception
  {
    UserManagerEx mgr = UserManagerEx.Factory.getInstance();
    String userName = "auditee" + System.nanoTime();
    User user = new User();
    user.setUserName( userName );
    user.setGivenName( "Ada" );
    user.setFamilyName( "Before" );
    Id id = mgr.saveUser( user, null, null, true );

    User stored = mgr.getUser( id );
    stored.setFamilyName( "After" );
    mgr.saveUser( stored, null, null, true );

    // The assertions expect the events in the order they were made: index 0 is the create and
    // index 1 is the update.
    List<ObjectLifecycleEvent> events = new ObjectLifecycleEventDAO().loadByObjectId( id );
    assertEquals( BaseLifecycleEvent.EventType.CREATE, events.get( 0 ).getEventType() );
    ObjectLifecycleEvent update = events.get( 1 );
    assertEquals( BaseLifecycleEvent.EventType.UPDATE, update.getEventType() );
    List<ObjectLifecycleEventPropertyImpl> changed = new ObjectLifecycleEventPropertyImplDAO().loadByParentEventId( update.getId() );
    // Only FamilyName differs between the two saves, since user name and given name are unchanged.
    // So exactly one changed property is expected, going from "Before" to "After".
    assertEquals( 1, changed.size() );
    assertEquals( "FamilyName", changed.get( 0 ).getProperty() );
    assertEquals( "Before", changed.get( 0 ).getOldValue() );
    assertEquals( "After", changed.get( 0 ).getNewValue() );
  }

  @Test
  void passwordChangeEndsTheUsersSessions() throws Exception
  {
    User user = new User();
    user.setUserName( "pwchange" + System.nanoTime() );
    user.setGivenName( "Pat" );
    user.setFamilyName( "Word" );
    user.setPassword( CryptoAlgorithmManager.encodePassword( "first" ) );
    UserDbPersister.Default.getInstance().persist( user );
    BbSessionManagerServiceImpl sessions = (BbSessionManagerServiceImpl) BbSessionManagerServiceExFactory.getInstance();
    // A new session is created and authenticated as this user, so the count below starts at one.
    sessions.authenticateSession( user, sessions.createSession() );
    assertEquals( 1, sessions.loadSessions( user.getId(), false ).size() );

    // the listener of the point (PasswordChangeEventListener) ends the sessions
    user.setPassword( CryptoAlgorithmManager.encodePassword( "second" ) );
    // The second persist with a differently encoded password is the change expected to end the
    // session. The count is then read again from the same session manager.
    UserDbPersister.Default.getInstance().persist( user );
    assertEquals( 0, sessions.loadSessions( user.getId(), false ).size() );
  }
}
