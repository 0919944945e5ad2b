package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Work done on an object after its mappings were read from a row.
 */
public interface UnmarshallingPostProcessing
{
  /**
   * The ResultSet is passed so that columns no mapping covers can still be read.
   */
  void unmarshallingPostProcessing( Object target, Container container, ResultSet rst ) throws SQLException,
      PersistenceException;
}
