package blackboard.platform.query;

import blackboard.db.DbType;

/**
 * What criteria and orderings need from the query they belong to: the columns of a property under
 * a table alias, how to bind a value of it, and the database type.
 */
public interface QueryContext
{
  /**
   * @param alias the table alias; null for the query's main table
   * @param name the property name
   * @return the qualified columns of the property
   * @throws IllegalArgumentException if the alias or the property is unknown
   */
  String[] getColumns( String alias, String name );

  /**
   * @return the binder for values of the property
   */
  Binder getBinder( String alias, String name );

  /**
   * The type of database the query runs on, for conditions whose SQL depends on it.
   */
  DbType getDbType();
}
