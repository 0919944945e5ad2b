/*
 * Prepares a DELETE on the table of a DbObjectMap. The constructor registers the map in a private
 * query context and builds the criteria over it, and callers add conditions through getCriteria.
 * init copies the database type and container into that context, and prepareStatement writes the
 * WHERE clause from the criteria and binds its values, so conditions must be in place before it
 * runs.
 */
package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.query.SimpleDbMappingQueryContext;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.impl.SimpleCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * "DELETE FROM table WHERE criteria". A query without criteria deletes nothing: it is refused,
 * since deleting a whole table is never meant.
 */
public class DeleteQuery extends ModificationQuery
{
  protected final DbObjectMap _map;
  private final SimpleDbMappingQueryContext _context = new SimpleDbMappingQueryContext();
  private final Criteria _criteria;

  public DeleteQuery( DbObjectMap map )
  {
    _map = map;
    _context.registerMap( null, map );
    _criteria = new SimpleCriteria( _context );
  }

  public Criteria getCriteria()
  {
    return _criteria;
  }

  @Override
  public void init( blackboard.db.BbDatabase db, blackboard.persist.Container cont )
  {
    super.init( db, cont );
    // A null database leaves the context's type as it was, but the container is still passed on,
    // even when it is null.
    if ( db != null )
    {
      _context.setDbType( db.getType() );
    }
    _context.setContainer( cont );
  }

  @Override
  protected Statement prepareStatement( Connection con ) throws SQLException, PersistenceException
  {
    if ( _criteria.isEmpty() )
    {
      throw new PersistenceException( "A delete from " + _map.getTableName() + " needs criteria" );
    }
    String sql = "DELETE FROM " + _map.getTableName() + " WHERE " + _criteria.generateSql();
    PreparedStatement stmt = con.prepareStatement( sql );
    try
    {
      // A fresh BindIndex is enough because the WHERE clause holds every placeholder in this
      // statement; GenericUpdateQuery instead starts binding after its SET values.
      _criteria.bind( stmt, new BindIndex() );
    }
    catch ( SQLException | RuntimeException e )
    {
      // The statement is closed here because on failure it is never returned, so no caller could
      // close it.
      stmt.close();
      throw e;
    }
    return stmt;
  }
}
