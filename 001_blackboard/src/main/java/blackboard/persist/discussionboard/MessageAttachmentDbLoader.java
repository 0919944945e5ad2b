/*
 * Declares the reads of the files attached to discussion posts, by attachment id, post id or ids,
 * and forum id, most with a second form that also takes a JDBC Connection. The nested Default
 * class gets the implementation from the persistence manager under TYPE.
 */
package blackboard.persist.discussionboard;

import blackboard.base.BbList;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the files attached to discussion posts.
 */
public interface MessageAttachmentDbLoader extends Loader
{
  /**
   * Default.getInstance passes this key to getLoader, so it must match the key the implementation
   * is registered under.
   */
  public static final String TYPE = "MessageAttachmentDbLoader";

  MessageAttachment loadById( Id id ) throws KeyNotFoundException, PersistenceException;

  MessageAttachment loadById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns one MessageAttachment, not a list, so by this signature a post maps to a single
   * attachment; loadByMessageIds is the batch form.
   */
  MessageAttachment loadByMessageId( Id messageId ) throws KeyNotFoundException, PersistenceException;

  MessageAttachment loadByMessageId( Id messageId, Connection con ) throws KeyNotFoundException,
    PersistenceException;

  /** The attachments of the posts; an empty array gives an empty list. */
  List<MessageAttachment> loadByMessageIds( Id[] messageIds ) throws KeyNotFoundException, PersistenceException;

  BbList<MessageAttachment> loadByForumId( Id forumId ) throws KeyNotFoundException, PersistenceException;

  BbList<MessageAttachment> loadByForumId( Id forumId, Connection con ) throws KeyNotFoundException,
    PersistenceException;

  public static final class Default
  {
    /**
     * Fetches the persistence manager again on each call and casts whatever getLoader returns;
     * anything else registered under TYPE fails with ClassCastException.
     */
    public static MessageAttachmentDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (MessageAttachmentDbLoader) pm.getLoader( MessageAttachmentDbLoader.TYPE );
    }
  }
}
