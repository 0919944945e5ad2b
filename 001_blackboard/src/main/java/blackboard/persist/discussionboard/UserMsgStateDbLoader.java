package blackboard.persist.discussionboard;

import blackboard.data.discussionboard.UserMsgState;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Loads which discussion posts users have read.
 */
public interface UserMsgStateDbLoader extends Loader
{
  /**
   * Key that Default hands to the persistence manager; it must match the name the loader is
   * registered under.
   */
  public static final String TYPE = "UserMsgStateDbLoader";

  /**
   * The user's state for the post. A user who never opened the post has no row; the state returned
   * then is unread with a read count of 0 (and not stored).
   */
  UserMsgState loadByMsgMainIdAndUserId( Id msgMainId, Id userId ) throws PersistenceException;

  public static final class Default
  {
    public static UserMsgStateDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Throws ClassCastException if the loader registered under TYPE is of another type.
      return (UserMsgStateDbLoader) pm.getLoader( UserMsgStateDbLoader.TYPE );
    }
  }
}
