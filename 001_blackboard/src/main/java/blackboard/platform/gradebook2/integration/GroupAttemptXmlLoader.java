package blackboard.platform.gradebook2.integration;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.io.InputStream;
import java.util.List;

/**
 * Reads group attempts from their XML form (a GROUPATTEMPTS element holding GROUPATTEMPT elements).
 */
public interface GroupAttemptXmlLoader extends Loader
{
  /**
   * The name the loader is bound under in the persistence bindings; Default.getInstance looks it
   * up by this name.
   */
  public static final String TYPE = "GroupAttemptXmlLoader";

  /**
   * @return the group attempts defined in the stream, in document order
   * @throws PersistenceException if the stream cannot be parsed
   */
  List<GroupAttempt> loadList( InputStream inStream ) throws PersistenceException;

  /**
   * The loader bound to {@link GroupAttemptXmlLoader#TYPE} in the persistence bindings.
   */
  public static final class Default
  {
    /**
     * Looks the loader up on every call; if TYPE is bound to some other kind of loader, the cast
     * throws ClassCastException.
     */
    public static GroupAttemptXmlLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (GroupAttemptXmlLoader) pm.getLoader( TYPE );
    }
  }
}
