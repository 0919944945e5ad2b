package blackboard.db.schema;

import java.sql.SQLException;

/**
 * Operations through which the objects of a schema are extended one at a time: adding columns,
 * indexes and constraints to existing tables.
 */
public interface ExtendableSchema extends AutoCloseable
{
  /**
   * Adds a column to its existing table.
   */
  public void addColumn( ColumnDefinition column ) throws SQLException;

  /**
   * Creates an index on its existing table.
   */
  public void createIndex( IndexDefinition index ) throws SQLException;

  /**
   * Adds a constraint to its existing table.
   */
  public void addConstraint( Constraint constraint ) throws SQLException;

  /**
   * Adds a constraint to its existing table.
   *
   * @param removeFirst whether to drop a constraint of the same name first
   */
  public void addConstraint( Constraint constraint, boolean removeFirst ) throws SQLException;

  /**
   * Closes the schema's database connection.
   */
  @Override
  public void close() throws SQLException;
}
