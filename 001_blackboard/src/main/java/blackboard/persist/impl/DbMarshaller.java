package blackboard.persist.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

/**
 * Writes the values of an object into the parameters of an insert or update statement.
 */
public interface DbMarshaller
{
  /**
   * The kind of statement being marshalled.
   */
  enum Type
  {
    /**
     * init must run before marshall, which writes into the statement bound there.
     */
    Insert, Update
  }

  /**
   * Binds the marshaller to the Container of the object and the statement to fill.
   */
  void init( Container container, PreparedStatement stmt );

  /**
   * Sets the statement parameters from the object.
   *
   * @param target the object to write
   * @param transientColumnsData parameter position of each column, by column name
   * @param type insert or update
   */
  void marshall( Object target, Map<String, Integer> transientColumnsData, Type type )
      throws PersistenceException, SQLException;
}
