/*
 * Checks that the discussion board grade manager finds a forum's grade column through the forum's
 * FORUM_GRADE_HANDLE registry entry. For a forum with the entry it returns the handle and the
 * gradebook row whose linkrefid equals that handle. For a forum without the entry it returns null.
 */
package blackboard.data.discussionboard.datamanager.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerEx;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerExFactory;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DiscussionBoardGradeManagerImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void forumGradeColumnIsFoundThroughTheForumGradeHandle() throws Exception
  {
    // A unique handle per run means no other gradebook row shares this linkrefid.
    String handle = "forum-grade-" + System.nanoTime();
    Id gradedForum = insertForum();
    Id plainForum = insertForum();
    // Only the graded forum gets a registry entry; the plain forum is the control case.
    new JdbcQueryHelper( "insert into forum_registry (forummain_pk1, registry_key, registry_value)"
                         + " values (?, 'FORUM_GRADE_HANDLE', ?)" ).setId( 1, gradedForum ).setString( 2, handle )
        .executeUpdate();
    // The grade column sits in course pk 7 and is linked to the forum only through linkrefid
    // matching the handle.
    new JdbcQueryHelper( "insert into gradebook_main (crsmain_pk1, title, linkrefid, position, possible, aggregation_model, multiple_attempts)"
                         + " values (7, 'Forum grade', ?, 1, 10, 0, 0)" )
        .setString( 1, handle ).executeUpdate();

    DiscussionBoardGradeManagerEx mgr = DiscussionBoardGradeManagerExFactory.getInstance();
    assertEquals( handle, mgr.getForumGradeHandle( gradedForum ) );
    GradableItem item = mgr.loadGradableItemByForumId( gradedForum );
    assertEquals( "Forum grade", item.getTitle() );
    // The loaded item's link id is the same handle, which confirms it came from the linkrefid
    // lookup.
    assertEquals( handle, item.getLinkId() );
    assertNull( mgr.loadGradableItemByForumId( plainForum ) );
  }

  /**
   * Creates a conference in course pk 7 and a forum under it, and returns the forum's generated
   * key.
   */
  private static Id insertForum()
  {
    JdbcQueryHelper conf = new JdbcQueryHelper( "insert into conference_main (crsmain_pk1, name) values (7, 'board')",
                                                true );
    conf.executeUpdate();
    JdbcQueryHelper forum = new JdbcQueryHelper( "insert into forum_main (confmain_pk1, name) values (?, 'forum')",
                                                 true );
    // The forum's confmain_pk1 must be the conference key generated just above, so the conference
    // insert has to run first.
    forum.setId( 1, conf.getGeneratedKey( Conference.DATA_TYPE ) );
    forum.executeUpdate();
    return forum.getGeneratedKey( Forum.DATA_TYPE );
  }
}
