/*
 * Declares the write operations for users' read states of discussion posts: setting read flags for
 * one post, a thread or a forum, raising read counts, resetting a post to unread for everyone, and
 * deleting rows by row, user or post. Most operations come in two forms, one that takes a caller's
 * Connection so the statement can run on that connection alongside the caller's other work, and
 * one that does not. Callers get the implementation through Default.getInstance, which looks it up
 * by TYPE.
 */
package blackboard.persist.discussionboard;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.UserMsgState;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Stores which discussion posts users have read (user_msg_state).
 */
public interface UserMsgStateDbPersister extends Persister
{
  /**
   * Key under which the implementation is looked up; Default passes it to getPersister, so the
   * registered persister must use the same string.
   */
  public static final String TYPE = "UserMsgStateDbPersister";

  void persist( UserMsgState userMsgState ) throws ValidationException, PersistenceException;

  /**
   * Same write as the form above, run on the given connection.
   */
  void persist( UserMsgState userMsgState, Connection con ) throws ValidationException, PersistenceException;

  /** Sets the read flag of one post for the user; marking read creates the row when missing. */
  void updateReadStatusByMsgId( boolean read, Id msgId, Id userId ) throws PersistenceException;

  void updateReadStatusByMsgId( boolean read, Id msgId, Id userId, Connection con ) throws PersistenceException;

  /**
   * Sets the read flag on a thread, named by its top post, for the user; the extra id narrows the
   * change to posts of that author.
   */
  void updateThreadReadStatusByTopMsgIdAndAuthorId( boolean read, Id topMsgId, Id userId, Id authorId )
    throws PersistenceException;

  void updateThreadReadStatusByTopMsgIdAndAuthorId( boolean read, Id topMsgId, Id userId, Id authorId,
                                                    Connection con ) throws PersistenceException;

  /**
   * Sets the read flag on the whole thread named by its top post, with no author filter.
   */
  void updateThreadReadStatusByTopMsgId( boolean read, Id topMsgId, Id userId ) throws PersistenceException;

  void updateThreadReadStatusByTopMsgId( boolean read, Id topMsgId, Id userId, Connection con )
    throws PersistenceException;

  /**
   * Sets the read flag on the forum's posts for the user, limited to one author; this one has no
   * Connection form.
   */
  void updateReadStatusByForumIdAndAuthorId( boolean read, Id forumId, Id userId, Id authorId )
    throws PersistenceException;

  /**
   * The forms without a setReadIndToTrue argument only raise the counts.
   */
  void incrementMessagesReadCount( List<Id> messageIds, Id userId ) throws PersistenceException;

  void incrementMessagesReadCount( List<Id> messageIds, Id userId, Connection con ) throws PersistenceException;

  /** Adds one to the read counts; with setReadIndToTrue the posts are marked read too. */
  void incrementMessagesReadCount( List<Id> messageIds, Id userId, boolean setReadIndToTrue )
    throws PersistenceException;

  void incrementMessagesReadCount( List<Id> messageIds, Id userId, Connection con, boolean setReadIndToTrue )
    throws PersistenceException;

  /**
   * Marks the post unread for every user who has a state row for it, not for one user.
   */
  void updateReadStatusToUnreadForAllUsers( Id msgId ) throws PersistenceException;

  void updateReadStatusToUnreadForAllUsers( Id msgId, Connection con ) throws PersistenceException;

  void deleteById( Id id ) throws KeyNotFoundException, PersistenceException;

  void deleteById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException;

  /**
   * The id here is a user id, and all of that user's rows are removed.
   */
  void deleteByUserId( Id id ) throws KeyNotFoundException, PersistenceException;

  void deleteByUserId( Id id, Connection con ) throws KeyNotFoundException, PersistenceException;

  /**
   * The id here is a post id, and every user's row for that post is removed.
   */
  void deleteByMsgMainId( Id id ) throws KeyNotFoundException, PersistenceException;

  void deleteByMsgMainId( Id id, Connection con ) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    public static UserMsgStateDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast fails with ClassCastException when something other than this interface is
      // registered under TYPE.
      return (UserMsgStateDbPersister) pm.getPersister( UserMsgStateDbPersister.TYPE );
    }
  }
}
