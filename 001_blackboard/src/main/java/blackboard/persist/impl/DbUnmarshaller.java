package blackboard.persist.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Builds an object from the current row of a ResultSet.
 */
public interface DbUnmarshaller
{
  /**
   * Binds the unmarshaller to the Container of the objects and the ResultSet to read.
   */
  void init( Container container, ResultSet rst );

  /**
   * @return the object read from the current row; null when the row holds no object
   */
  Object unmarshall() throws SQLException, PersistenceException;
}
