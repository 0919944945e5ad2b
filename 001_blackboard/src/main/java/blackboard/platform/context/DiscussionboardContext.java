package blackboard.platform.context;

import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;

/**
 * An extension to the {@link blackboard.platform.context.Context} object specific to data related to the Discussion Board tool.
 * 
 */
public interface DiscussionboardContext
{ 

  /**
   * Callers look these keys up as exact, case-sensitive strings. Note that USER_FORUM_SETTINGS_OBJ
   * uses a different casing from the others, so none of these values can be normalised without
   * breaking existing lookups.
   */
  public static final String FORUM_ID_PARAM = "forum_id";
  
  public static final String FORUM_OBJ = "forum";
  
  public static final String USER_FORUM_SETTINGS_OBJ = "UserForumSettings";
  
  public static final String MESSAGE_ID_PARAM = "message_id";
  
  public static final String MESSAGE_OBJ = "message";
  
  public static final String THREAD_ID_PARAM = "thread_id";
  
  public static final String THREAD_OBJ = "thread";
  
  public static final String CONFERENCE_ID_PARAM = "conf_id";
  
  public static final String CONFERENCE_OBJ = "conference";

  /**
   * Return the current context Forum. 
   * 
   * @return A Forum
   */
  public Forum getForum(); 

  /**
   * Return the current context Message.
   * 
   * @return A Message
   */
  public Message getMessage();

  /**
   * Return the current context Conference.
   * 
   * @return A Conference
   */
  public Conference getConference();

}
