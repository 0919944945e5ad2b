/*
 * Checks group attempt creation and the group attempt edit lock against the running platform. The
 * test builds a course, a group called Team A with two enrolled members and a 50-point column. It
 * creates a group attempt and reloads it by id. It then drives the lock through request,
 * release-and-pick-next and plain release, in that order, because each step depends on the owner
 * and queue that the previous step left.
 */
package blackboard.platform.gradebook2.groupattempt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import blackboard.data.course.Group;
import blackboard.data.course.GroupMembership;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptManagerFactory;
import blackboard.test.GradebookTestData;
import blackboard.test.PlatformTestSupport;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Group attempts and their edit lock: a group attempt is created through its manager; the first
 * member to ask holds the lock, the second waits, and gets it when the first lets go.
 */
class GroupAttemptActivityManagerImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void lockPassesToTheNextMemberInTheQueue() throws Exception
  {
    // The nanosecond suffix makes the course name and user names different on each run.
    String suffix = Long.toString( System.nanoTime() );
    Id courseId = GradebookTestData.course( "GA-" + suffix, null );
    Id groupId = GradebookTestData.insert( Group.DATA_TYPE, "INSERT INTO groups (crsmain_pk1, group_name) VALUES (?, 'Team A')", courseId );
    Id[] users = new Id[ 2 ];
    // Each user is enrolled through GradebookTestData.student, and the id that call returns is
    // what the group_users row links to the group.
    for ( int i = 0; i < 2; i++ )
    {
      users[ i ] = GradebookTestData.user( "gamember" + i + "-" + suffix, "No" + i );
      GradebookTestData.insert( GroupMembership.DATA_TYPE, "INSERT INTO group_users (groups_pk1, course_users_pk1) VALUES (?, ?)",
                                groupId, GradebookTestData.student( courseId, users[ i ] ) );
    }
    GradableItem item = GradebookTestData.column( courseId, "Group project", "50" );

    GroupAttempt groupAttempt = GroupAttemptManagerFactory.getInstance().createGroupAttempt( groupId, item.getId() );
    GroupAttempt loaded = GroupAttemptManagerFactory.getInstance().getGroupAttempt( groupAttempt.getId() );
    assertEquals( AttemptStatus.NOT_ATTEMPTED, loaded.getStatus() );
    assertEquals( "Team A", loaded.getGroupName() );

    GroupAttemptActivityManager locks = GroupAttemptActivityManagerFactory.getInstance();
    // The first request on an unlocked attempt makes the requester the owner.
    assertEquals( users[ 0 ], locks.requestGroupAttemptActivity( groupAttempt.getId(), users[ 0 ] ).getUserId() );
    // A request made while the lock is held leaves the first member as owner and puts the second
    // member at the head of the queue.
    GroupAttemptActivities waiting = locks.requestGroupAttemptActivity( groupAttempt.getId(), users[ 1 ] );
    assertEquals( users[ 0 ], waiting.getUserId() );
    assertEquals( users[ 1 ], waiting.getQueue().get( 0 ).getUserId() );

    // Releasing with pick-next hands the lock to the head of the queue, so the returned owner is
    // users[1].
    assertEquals( users[ 1 ], locks.releaseGroupAttemptActivityPickNextOwner( groupAttempt.getId(), users[ 0 ] ).getUserId() );
    locks.releaseGroupAttemptActivity( groupAttempt.getId(), users[ 1 ] );
    // With nobody left in the queue, a peek still returns activities, but they have no owner (a
    // null user id).
    assertNull( locks.peekGroupAttemptActivity( groupAttempt.getId() ).getUserId() );
  }
}
