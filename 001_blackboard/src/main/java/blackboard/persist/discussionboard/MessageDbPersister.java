package blackboard.persist.discussionboard;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Message;
import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Stores discussion posts (msg_main).
 */
public interface MessageDbPersister extends Persister
{
  /**
   * Key under which the persistence manager registers this persister; Default passes it to the
   * lookup.
   */
  public static final String TYPE = "MessageDbPersister";

  /** Inserts or updates the post; a thread start becomes its own thread. */
  void persist( Message message ) throws ValidationException, PersistenceException;

  /** Writes only the post's lifecycle and thread lock. */
  void saveMessageLifeCycleAndThreadLock( Message message ) throws ValidationException, PersistenceException;

  /** Writes only the post's hit count. */
  void saveMessageHitCount( Message message ) throws PersistenceException;

  /** Makes the user the author of the course's threads that are flagged to be de-anonymized. */
  void changeAuthorOfDeAnonymizableThreads( User user, Id courseId ) throws PersistenceException;

  /** Clears the de-anonymize flag of all posts in the course's discussion boards. */
  void clearDeAnonymizedThreadsFlag( Id courseId ) throws PersistenceException;

  /** Deletes the post with all replies below it, their read states, tags and attachments. */
  void deleteById( Id id, Id courseId ) throws KeyNotFoundException, PersistenceException;

  /**
   * Holds no instance of its own, so each getInstance call asks the factory's manager again.
   */
  public static final class Default
  {
    public static MessageDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast fails with a ClassCastException if something other than a MessageDbPersister is
      // registered under TYPE.
      return (MessageDbPersister) pm.getPersister( MessageDbPersister.TYPE );
    }
  }
}
