package blackboard.persist.impl;

import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Reads the whole result set of a select, positioned before the first row, and returns the results
 * of the query.
 */
@FunctionalInterface
public interface ResultHandler
{
  /**
   * Each element of the returned list becomes one result of the query; a null return adds no
   * results.
   */
  List<?> processResults( SelectQuery query, ResultSet rst ) throws SQLException, PersistenceException;
}
