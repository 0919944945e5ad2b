/*
 * Creates a system availability rule for a content Id that combines a date range with a user
 * access list. It reads the rule back through the availability manager and then deletes it. The
 * checks run in order: hasDateRule, then the loaded rule's criteria, then hasDateRule again after
 * deleteDateRules.
 */
package blackboard.platform.content.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.content.Content;
import blackboard.data.content.avlrule.ACLCriteria;
import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.data.content.avlrule.DateRangeCriteria;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.content.AvailabilityManager;
import blackboard.test.PlatformTestSupport;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AvailabilityManagerImplTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void aclDateRuleIsStoredFoundAndDeleted() throws Exception
  {
    AvailabilityManager mgr = AvailabilityManager.Factory.getInstance();
    // The content Id is only generated, never inserted. The modulo keeps its key below one
    // billion: a nanoTime of 12345678901234 gives 678901234.
    Id contentId = Id.generateId( Content.DATA_TYPE, System.nanoTime() % 1000000000L );
    User admin = UserDbLoader.Default.getInstance().loadByUserName( "administrator" );
    Calendar start = Calendar.getInstance();
    Calendar end = (Calendar) start.clone();
    end.add( Calendar.DAY_OF_MONTH, 7 );

    // The administrator's Id is the only entry in the user list and the next list is empty, so the
    // access criteria end up with exactly one user predicate.
    mgr.createACLDateRule( contentId, "release", Collections.singletonList( admin.getId() ), Collections.emptyList(),
                           false, start, end, null );

    assertTrue( mgr.hasDateRule( contentId, AvailabilityRule.Type.SYSTEM ) );
    List<AvailabilityRule> rules = mgr.loadDateRules( contentId, AvailabilityRule.Type.SYSTEM );
    assertEquals( 1, rules.size() );
    List<AvailabilityCriteria> criteria = rules.get( 0 ).getAvailabilityCriteria();
    // The date range criteria come first and the access list second; the cast two lines below
    // fails if that order changes.
    assertEquals( 2, criteria.size() );
    assertTrue( criteria.get( 0 ) instanceof DateRangeCriteria );
    ACLCriteria acl = (ACLCriteria) criteria.get( 1 );
    assertEquals( admin.getId(), acl.getUserPredicates().get( 0 ).getUserId() );

    // Deleting by content Id and type, with a null last argument, removes the rule, so hasDateRule
    // becomes false.
    mgr.deleteDateRules( contentId, AvailabilityRule.Type.SYSTEM, null );
    assertFalse( mgr.hasDateRule( contentId, AvailabilityRule.Type.SYSTEM ) );
  }
}
