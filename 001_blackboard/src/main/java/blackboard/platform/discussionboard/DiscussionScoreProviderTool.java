package blackboard.platform.discussionboard;

import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerEx;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerExFactory;
import blackboard.data.discussionboard.datamanager.MessageManagerExFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.platform.gradebook2.InteractiveActivityManagerFactory;
import blackboard.util.StringUtil;

/**
 * Keeps the activity counts of graded discussions (the "post" activity of the grade column of a
 * graded forum or thread) in step with the posts.
 */
public final class DiscussionScoreProviderTool
{
  public static final String POST_ACTIVITY = "post";

  private DiscussionScoreProviderTool()
  {
  }

  /**
   * Takes back the post activity of the message's author when a published post is removed. The
   * forum's grade column wins over the thread's; an ungraded discussion records nothing.
   */
  public static void updateUserActivityForSingleMessageRemoval( Id messageId ) throws PersistenceException
  {
    Message msg = MessageDbLoader.Default.getInstance().loadById( messageId );
    // Messages in any lifecycle other than published return here without touching the activity
    // records.
    if ( !Message.MessageLifecycle.PUBLISHED.equals( msg.getLifecycle() ) )
    {
      return;
    }
    DiscussionBoardGradeManagerEx gradeMgr = DiscussionBoardGradeManagerExFactory.getInstance();
    String gradeHandle = gradeMgr.getForumGradeHandle( msg.getForumId() );
    if ( StringUtil.isEmpty( gradeHandle ) )
    {
      // A thread's root message is its own thread; a reply names its thread by id.
      Id threadId = msg.isThread() ? msg.getId() : msg.getThreadId();
      gradeHandle = gradeMgr.getThreadGradeHandle( threadId );
    }
    if ( StringUtil.notEmpty( gradeHandle ) )
    {
      Id courseId = MessageManagerExFactory.getInstance().getCourseId( messageId );
      // The forum handle, when set, is used even if the thread also has a grade column, so only
      // one activity record is removed.
      InteractiveActivityManagerFactory.getInstance().deleteUserActivity( courseId, gradeHandle, POST_ACTIVITY,
                                                                          msg.getUserId(), null );
    }
  }
}
