package blackboard.platform.gradebook2.integration;

import blackboard.persist.PersistenceException;
import blackboard.platform.gradebook2.GroupAttempt;

import java.io.InputStream;
import java.util.List;

/**
 * Reads group attempts from their XML form (a GROUPATTEMPTS element holding GROUPATTEMPT elements).
 */
public interface GroupAttemptXmlLoader
{
  /**
   * @return the group attempts defined in the stream, in document order
   * @throws PersistenceException if the stream cannot be parsed
   */
  List<GroupAttempt> loadList( InputStream inStream ) throws PersistenceException;
}
