package blackboard.persist.impl.mapping.query;

import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Binder;
import blackboard.platform.query.QueryContext;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * A QueryContext over the DbObjectMaps of a query, one per table alias. Property names resolve to
 * the columns of the map's mapping, qualified by the alias; values are bound through the mapping.
 * Aliases this context does not know are looked up in the parent context (the outer query of a
 * subquery).
 */
public class SimpleDbMappingQueryContext implements QueryContext
{
  private final Map<String, DbObjectMap> _maps = new HashMap<>();
  private String _defaultAlias;
  private DbType _dbType;
  private QueryContext _parent;
  private Container _container;

  public SimpleDbMappingQueryContext()
  {
  }

  public SimpleDbMappingQueryContext( DbType dbType )
  {
    _dbType = dbType;
  }

  /**
   * Registers the map of a table alias. The first map registered, or one registered under a null
   * alias, is the default for criteria without an alias.
   */
  public void registerMap( String alias, DbObjectMap map )
  {
    // A null alias is stored under the empty-string key, so registering under null and under ""
    // fills the same entry.
    _maps.put( key( alias ), map );
    // Only the first map, or one under a null alias, changes the default. A later null
    // registration therefore overrides a default set by the first map.
    if ( alias == null || _maps.size() == 1 )
    {
      _defaultAlias = alias;
    }
  }

  /**
   * Makes the alias the default for criteria without an alias.
   */
  public void setDefaultAlias( String alias )
  {
    _defaultAlias = alias;
  }

  public void setDbType( DbType dbType )
  {
    _dbType = dbType;
  }

  /**
   * Sets the context that resolves aliases unknown here.
   */
  public void setParent( QueryContext parent )
  {
    _parent = parent;
  }

  /**
   * Sets the Container the bound values belong to.
   */
  public void setContainer( Container container )
  {
    _container = container;
  }

  /**
   * @return the map registered under the alias, or null
   */
  public DbObjectMap getMap( String alias )
  {
    // A null alias falls back to the default alias. When the default is also null, the lookup uses
    // the empty-string key.
    return _maps.get( key( alias == null ? _defaultAlias : alias ) );
  }

  private static String key( String alias )
  {
    return alias == null ? "" : alias;
  }

  private boolean knows( String alias )
  {
    return _maps.containsKey( key( alias == null ? _defaultAlias : alias ) );
  }

  private Mapping getMapping( String alias, String name )
  {
    DbObjectMap map = getMap( alias );
    // Callers check knows(alias) first, so the map is present here. Only the property name can be
    // missing.
    Mapping mapping = map.getMapping( name );
    if ( mapping == null )
    {
      throw new IllegalArgumentException( "No mapping " + name + " in the map of table " + map.getTableName() );
    }
    return mapping;
  }

  @Override
  public String[] getColumns( String alias, String name )
  {
    // Aliases not registered here go to the parent. This lets a subquery name the tables of its
    // outer query.
    if ( !knows( alias ) )
    {
      if ( _parent != null )
      {
        return _parent.getColumns( alias, name );
      }
      throw new IllegalArgumentException( "Unknown table alias: " + alias );
    }
    String a = ( alias == null ) ? _defaultAlias : alias;
    String[] columns = getMapping( alias, name ).getColumns();
    String[] result = new String[columns.length];
    for ( int i = 0; i < columns.length; i++ )
    {
      // With alias "c" and column "course_id" this gives "c.course_id". A null or empty default
      // alias leaves the column bare.
      result[i] = ( a == null || a.isEmpty() ) ? columns[i] : a + "." + columns[i];
    }
    return result;
  }

  @Override
  public Binder getBinder( String alias, String name )
  {
    if ( !knows( alias ) )
    {
      if ( _parent != null )
      {
        return _parent.getBinder( alias, name );
      }
      throw new IllegalArgumentException( "Unknown table alias: " + alias );
    }
    final Mapping mapping = getMapping( alias, name );
    return ( stmt, index, value ) -> {
      try
      {
        // _container is read when the binder runs, not when it is made. A container set after
        // getBinder still applies.
        int n = mapping.marshall( _container, stmt, index.getIndex(), value );
        // Advances by the number of parameters the mapping bound, and by at least 1. A two-column
        // mapping moves the index from 3 to 5.
        index.setIndex( index.getIndex() + Math.max( n, 1 ) );
      }
      catch ( PersistenceException e )
      {
        throw new SQLException( "Could not bind " + name + ": " + e.getMessage(), e );
      }
    };
  }

  @Override
  public DbType getDbType()
  {
    // Resolution order is this context's type, then the parent's, then the default database's.
    if ( _dbType != null )
    {
      return _dbType;
    }
    if ( _parent != null )
    {
      return _parent.getDbType();
    }
    return BbDatabase.getDefaultInstance().getType();
  }

  /**
   * Binds a value of the property through its mapping.
   */
  public void bind( java.sql.PreparedStatement stmt, BindIndex index, String alias, String name, Object value )
      throws SQLException
  {
    getBinder( alias, name ).bind( stmt, index, value );
  }
}
