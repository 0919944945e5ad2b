/*
 * Walks one user through the user manager: save, load by id, count, exact user-name search and
 * removal. The total user count must rise by one and return to its starting value. The count is
 * taken before the save, so the test holds no matter how many users already exist.
 */
package blackboard.platform.user.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.SearchOperator;
import blackboard.persist.user.UserSearch;
import blackboard.platform.user.UserManagerEx;
import blackboard.test.PlatformTestSupport;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserManagerImplTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void savedUserIsFoundCountedAndRemoved() throws Exception
  {
    UserManagerEx mgr = UserManagerEx.Factory.getInstance();
    int before = mgr.getUsersCount();
    // The nanoTime suffix keeps the name unique, so the Equals search below can expect exactly one
    // row.
    String userName = "umtest" + System.nanoTime();

    User user = new User();
    user.setUserName( userName );
    user.setGivenName( "Ada" );
    user.setFamilyName( "Tester" );
    user.setEmailAddress( userName + "@localhost" );
    Id id = mgr.saveUser( user, null, null, true );

    assertEquals( userName, mgr.getUser( id ).getUserName() );
    assertEquals( before + 1, mgr.getUsersCount() );

    UserSearch search = new UserSearch();
    search.setNameParameter( UserSearch.SearchKey.UserName, SearchOperator.Equals, userName );
    List<User> found = mgr.loadByUserInfoSearch( search );
    assertEquals( 1, found.size() );
    assertEquals( id, found.get( 0 ).getId() );

    // The test treats an empty result from removeUsers as success for the single id passed.
    assertTrue( mgr.removeUsers( Collections.singletonList( id ) ).isEmpty() );
    assertEquals( before, mgr.getUsersCount() );
  }
}
