package blackboard.db.schema;

import java.sql.SQLException;

/**
 * A connection to a database server's administrative ("master") database, for creating and
 * dropping the databases and users of installations.
 */
public interface MasterSchema extends DbSchema
{
  /**
   * Creates a database, with a user of the same name and the given password as its owner.
   */
  void createDatabase( String dbName, String dbPassword )
    throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException;

  /**
   * Lets the owner of the granted schema read the target schema.
   */
  void grantReadAccess( DbSchema targetSchema, DbSchema grantedSchema )
    throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException;

  /**
   * Drops the user of the database and the database's tablespaces.
   */
  void dropUserAndTablespaces( String dbName ) throws SQLException;

  /**
   * Drops the tablespace of the database.
   */
  void dropTablespace( String dbName ) throws SQLException;

  /**
   * Drops only the named user; dropUserAndTablespaces also removes the tablespaces.
   */
  void dropUser( String dbUserName ) throws SQLException;

  /**
   * Whether a user of this name exists on the server.
   */
  boolean userExists( String dbUserName ) throws SQLException;
}
