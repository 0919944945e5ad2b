package blackboard.persist.impl;

import blackboard.data.UniversallyIdentifiable;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/**
 * Reads and writes the UUID column of the table of a universally identifiable type, by primary
 * key.
 *
 * @param <T> the universally identifiable type
 */
public class UUIDPersister<T extends UniversallyIdentifiable>
{
  /**
   * Table and column names are written into the SQL as given; only the key and the UUID are bound.
   */
  private final String _tableName;
  private final String _pkColumn;
  private final String _uuidColumn;

  public UUIDPersister( String tableName, String pkColumn, String uuidColumn )
  {
    _tableName = tableName;
    _pkColumn = pkColumn;
    _uuidColumn = uuidColumn;
  }

  public String getTableName()
  {
    return _tableName;
  }

  public String getPkColumn()
  {
    return _pkColumn;
  }

  public String getUuidColumn()
  {
    return _uuidColumn;
  }

  /**
   * @return a new random UUID in the stored form (32 hex digits, no dashes)
   */
  public String generateUuid()
  {
    // The 36-character form with four dashes becomes 32 characters.
    return UUID.randomUUID().toString().replace( "-", "" );
  }

  private static long key( Id id ) throws PersistenceException
  {
    // Only a set PkId has a numeric key, so any other Id fails before any SQL runs.
    if ( !( id instanceof PkId ) || !id.isSet() )
    {
      throw new PersistenceException( "A UUID needs a set database Id, not " + id );
    }
    return ( (PkId) id ).getKey();
  }

  /**
   * @return the UUID stored for the object; null when none is stored
   * @throws KeyNotFoundException if there is no row for the object
   */
  public String loadUuid( T target ) throws PersistenceException
  {
    final long pk = key( target.getId() );
    SelectQuery query = new SelectQuery()
    {
      @Override
      protected Statement prepareStatement( Connection con ) throws SQLException
      {
        PreparedStatement stmt = con.prepareStatement( "SELECT " + _uuidColumn + " FROM " + _tableName + " WHERE "
                                                       + _pkColumn + " = ?" );
        stmt.setLong( 1, pk );
        return stmt;
      }
    };
    // This reads the single selected column, which may be null.
    query.setRowHandler( ( q, rst ) -> rst.getString( 1 ) );
    query.run();
    // No results means no row. A row whose column is null returns null instead.
    if ( query.getResults().isEmpty() )
    {
      throw new KeyNotFoundException( "No row in " + _tableName + " for " + target.getId() );
    }
    return (String) query.getResult();
  }

  /**
   * Stores the UUID for the object.
   */
  public void persistUuid( T target, final String uuid ) throws PersistenceException
  {
    final long pk = key( target.getId() );
    new ModificationQuery()
    {
      @Override
      protected Statement prepareStatement( Connection con ) throws SQLException
      {
        // When no row has the key, the update changes nothing and no error is raised here.
        PreparedStatement stmt = con.prepareStatement( "UPDATE " + _tableName + " SET " + _uuidColumn + " = ? WHERE "
                                                       + _pkColumn + " = ?" );
        stmt.setString( 1, uuid );
        stmt.setLong( 2, pk );
        return stmt;
      }
    }.run();
  }
}
