/*
 * Declares the save and delete-by-id of post attachments, plus a Default accessor that fetches the
 * persister the persistence manager registers under TYPE.
 */
package blackboard.persist.discussionboard;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Stores the files attached to discussion posts (msg_attach).
 */
public interface MessageAttachmentDbPersister extends Persister
{
  public static final String TYPE = "MessageAttachmentDbPersister";

  /**
   * Declares ValidationException besides PersistenceException, so callers must handle both checked
   * exceptions.
   */
  void persist( MessageAttachment attachment ) throws ValidationException, PersistenceException;

  void deleteById( Id id ) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    public static MessageAttachmentDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Uses getPersister rather than getLoader, so TYPE must be registered as a persister;
      // anything else under that key fails the cast with ClassCastException.
      return (MessageAttachmentDbPersister) pm.getPersister( MessageAttachmentDbPersister.TYPE );
    }
  }
}
