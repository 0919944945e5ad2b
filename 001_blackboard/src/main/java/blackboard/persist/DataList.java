package blackboard.persist;

import java.util.List;

/**
 * A list of loaded objects read from an open result set as they are needed. It holds database
 * resources until it is closed.
 */
public interface DataList<E> extends List<E>
{
  /**
   * Releases the result set and statement the list reads from.
   */
  void close();

  /**
   * @return the type of the underlying result set (a ResultSet.TYPE_ constant)
   */
  int getResultSetType();

  /**
   * @return the result set type the statement was prepared with
   */
  int getStatementResultSetType();
}
