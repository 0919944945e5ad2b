package blackboard.data.discussionboard.datamanager.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.discussionboard.Message;
import blackboard.persist.Id;
import blackboard.platform.events.BaseEventManager;
import blackboard.platform.events.EventHandler;

import java.util.Map;

/**
 * Tells the handlers bound to the extension point {@link Handler#EXTENSION_POINT} what happens to
 * discussion posts: posts and replies created, updated, deleted or saved as drafts, and forums
 * read.
 */
public class MessageEventManager extends BaseEventManager<MessageEventManager.Handler>
{
  public static final IFactory<MessageEventManager> Factory = SingletonFactory.getFactory( new MessageEventManager() );

  /** What happened to a post. */
  public enum EventType
  {
    MESSAGE_CREATED, MESSAGE_UPDATED, MESSAGE_DELETED, MESSAGE_DRAFT_SAVED, REPLY_POSTED, REPLY_UPDATED,
    REPLY_DELETED, REPLY_DRAFT_SAVED, MESSAGE_READ
  }

  /** Receives the discussion post events. */
  public interface Handler extends EventHandler
  {
    public static final String EXTENSION_POINT = "blackboard.platform.discussionBoardMessageEventHandler";

    /**
     * @param message the post; null for {@link EventType#MESSAGE_READ}
     * @param data further values of the event, may be null
     * @param forumId the forum; for post events the post's forum
     */
    void handle( EventType type, Id userId, Id courseId, Id groupId, Message message, Map<String, Object> data,
                 Id forumId );
  }

  @Override
  protected String getExtensionName()
  {
    return Handler.EXTENSION_POINT;
  }

  public void processMessageCreated( Id userId, Id courseId, Id groupId, Message message, Map<String, Object> data )
  {
    fire( EventType.MESSAGE_CREATED, userId, courseId, groupId, message, data );
  }

  public void processMessageUpdated( Id userId, Id courseId, Id groupId, Message message, Map<String, Object> data )
  {
    fire( EventType.MESSAGE_UPDATED, userId, courseId, groupId, message, data );
  }

  public void processMessageDeleted( Id userId, Id courseId, Id groupId, Message message, Map<String, Object> data )
  {
    fire( EventType.MESSAGE_DELETED, userId, courseId, groupId, message, data );
  }

  public void processMessageDraftSaved( Id userId, Id courseId, Id groupId, Message message,
                                        Map<String, Object> data )
  {
    fire( EventType.MESSAGE_DRAFT_SAVED, userId, courseId, groupId, message, data );
  }

  public void processReplyPosted( Id userId, Id courseId, Id groupId, Message message, Map<String, Object> data )
  {
    fire( EventType.REPLY_POSTED, userId, courseId, groupId, message, data );
  }

  public void processReplyUpdated( Id userId, Id courseId, Id groupId, Message message, Map<String, Object> data )
  {
    fire( EventType.REPLY_UPDATED, userId, courseId, groupId, message, data );
  }

  public void processReplyDeleted( Id userId, Id courseId, Id groupId, Message message, Map<String, Object> data )
  {
    fire( EventType.REPLY_DELETED, userId, courseId, groupId, message, data );
  }

  public void processReplyDraftSaved( Id userId, Id courseId, Id groupId, Message message, Map<String, Object> data )
  {
    fire( EventType.REPLY_DRAFT_SAVED, userId, courseId, groupId, message, data );
  }

  /** The user opened the forum. */
  public void processMessageRead( Id userId, Id courseId, Id groupId, Message message, Map<String, Object> data,
                                  Id forumId )
  {
    for ( Handler handler : getHandlers() )
    {
      handler.handle( EventType.MESSAGE_READ, userId, courseId, groupId, message, data, forumId );
    }
  }

  private void fire( EventType type, Id userId, Id courseId, Id groupId, Message message, Map<String, Object> data )
  {
    for ( Handler handler : getHandlers() )
    {
      handler.handle( type, userId, courseId, groupId, message, data, message.getForumId() );
    }
  }
}
