/*
 * One test takes a group set and its groups through GroupDAO in a fixed order. It saves a set and
 * two groups in it, changes settings on the set and syncs them down, then turns the set
 * unavailable and syncs that, and finally puts a student in one group. The later steps depend on
 * the earlier ones: the limit of one set on the set is what lets a single member reach the first
 * group's limit. The group helper builds an unsaved, available group and links it to a set only
 * when it is given a set Id.
 */
package blackboard.persist.course.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.test.GradebookTestData;
import blackboard.test.PlatformTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A group set's groups following the set (GroupDAO's named sync queries and tool copy), and the
 * checks on a group's members and enrolment limit.
 */
class GroupDAOTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void groupsFollowTheirSetAndCountMembers() throws Exception
  {
    Id courseId = GradebookTestData.course( "grpdao-" + System.nanoTime(), null );
    GroupDAO dao = GroupDAO.get();
    Group set = group( courseId, null, "Projects" );
    // The set is flagged as a group set before its first save, and persist assigns the Id that the
    // two groups use as their set Id.
    set.setGroupSet( true );
    dao.persist( set );
    Group first = group( courseId, set.getId(), "Project 1" );
    dao.persist( first );
    Group second = group( courseId, set.getId(), "Project 2" );
    dao.persist( second );
    // A tool row is inserted for the set only, so finding it later on the second group shows that
    // the sync copied it.
    new JdbcQueryHelper( "INSERT INTO group_application (groups_pk1, application) VALUES (?, 'blogs')" )
        .setId( 1, set.getId() ).executeUpdate();

    set.setSelfEnrolledAllowed( true );
    set.setMaximumEnrollment( 1 );
    dao.persist( set );
    // The new settings are saved on the set first, and the sync then copies them onto its groups,
    // as the checks on the first group show.
    dao.syncGroupsToGroupSet( set.getId() );
    Group synced = dao.loadById( first.getId() );
    assertTrue( synced.isSelfEnrolledAllowed() );
    assertEquals( 1, synced.getMaximumEnrollment() );
    // The second group has the blogs row exactly once after the sync.
    assertEquals( 1, JdbcQueryHelper.get( "SELECT count(*) FROM group_application WHERE groups_pk1 = ? AND application = 'blogs'" )
        .setId( 1, second.getId() ).getFirstInt( 0 ).intValue() );
    assertEquals( 2, dao.getGroupSetSize( set.getId() ) );
    List<Id> ids = new ArrayList<>( List.of( first.getId(), second.getId() ) );
    // The two saved groups are exactly the set's members, so the set size is 2 and the Id
    // comparison holds.
    assertTrue( dao.checkGroupSetIdsEquality( set.getId(), ids ) );

    // While the set is available, its group counts as enabled.
    assertTrue( dao.isGroupEnabled( first.getId() ) );
    set.setIsAvailable( false );
    dao.persist( set );
    dao.syncGroupsToGroupSetAvailabiltiy( set.getId() );
    // After the set is made unavailable and its availability is synced, the first group is no
    // longer enabled and the second is unavailable.
    assertFalse( dao.isGroupEnabled( first.getId() ) );
    assertFalse( dao.loadById( second.getId() ).getIsAvailable() );

    Id userId = GradebookTestData.user( "grpdao-" + System.nanoTime(), "Member" );
    Id membershipId = GradebookTestData.student( courseId, userId );
    // With no members the limit of one is not yet reached.
    assertFalse( dao.isMaxEnrollmentReached( first.getId() ) );
    // group_users links the group to the course membership, not directly to the user.
    new JdbcQueryHelper( "INSERT INTO group_users (groups_pk1, course_users_pk1) VALUES (?, ?)" )
        .setId( 1, first.getId() ).setId( 2, membershipId ).executeUpdate();
    // belongsToGroup is asked with the user's Id and finds the user through that membership.
    assertTrue( dao.belongsToGroup( first.getId(), userId ) );
    assertFalse( dao.belongsToGroup( second.getId(), userId ) );
    // One member now fills the limit of one that the sync copied from the set.
    assertTrue( dao.isMaxEnrollmentReached( first.getId() ) );
  }

  private static Group group( Id courseId, Id setId, String title )
  {
    Group g = new Group();
    g.setCourseId( courseId );
    g.setTitle( title );
    g.setIsAvailable( true );
    // With no set Id the group stands alone, as the set itself does.
    if ( setId != null )
    {
      g.setSetId( setId );
    }
    return g;
  }
}
