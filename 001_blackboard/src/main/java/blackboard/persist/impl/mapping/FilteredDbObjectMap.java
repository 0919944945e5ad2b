package blackboard.persist.impl.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A view of a DbObjectMap restricted to some of its mappings: the named ones, or all but the named
 * ones. Queries built on it select and read only those mappings.
 */
public class FilteredDbObjectMap extends DbObjectMapDelegate
{
  private final Set<String> _fields;
  private final boolean _exclude;
  private boolean _marshallPrimaryKeys = true;

  /**
   * A view with every mapping of the map; subclasses filter by overriding getMappingList.
   */
  public FilteredDbObjectMap( DbObjectMap map )
  {
    // Exclude mode with no names removes nothing, so every mapping stays.
    this( map, true );
  }

  /**
   * A view with only the named mappings.
   */
  public FilteredDbObjectMap( DbObjectMap map, String[] fields )
  {
    this( map, false, fields );
  }

  /**
   * @param exclude true to keep every mapping except the named ones, false to keep only the named
   *          ones
   */
  public FilteredDbObjectMap( DbObjectMap map, boolean exclude, String... fields )
  {
    super( map );
    _exclude = exclude;
    // Duplicate names collapse in the set.
    _fields = new HashSet<>( Arrays.asList( fields ) );
  }

  /**
   * With false, the mappings of this view are not treated as primary key: a row whose key columns
   * are null still gives an object (as for the optional side of an outer join).
   */
  public void setMarshallPrimaryKeys( boolean marshallPrimaryKeys )
  {
    _marshallPrimaryKeys = marshallPrimaryKeys;
  }

  public boolean getMarshallPrimaryKeys()
  {
    return _marshallPrimaryKeys;
  }

  @Override
  public List<Mapping> getMappingList()
  {
    List<Mapping> result = new ArrayList<>();
    for ( Mapping m : getDelegate().getMappingList() )
    {
      // A mapping is kept when its membership differs from the mode. In include mode a named "a"
      // is kept; in exclude mode it is dropped.
      if ( _fields.contains( m.getName() ) != _exclude )
      {
        // Only keys are wrapped, and only when key handling is off. A new wrapper is built on
        // every call.
        result.add( !_marshallPrimaryKeys && m.getIsPrimaryKey() ? new NonKeyMapping( m ) : m );
      }
    }
    return result;
  }

  /**
   * A primary key mapping seen as an ordinary one.
   */
  private static final class NonKeyMapping implements Mapping
  {
    private final Mapping _m;

    NonKeyMapping( Mapping m )
    {
      _m = m;
    }

    @Override
    public String getName()
    {
      return _m.getName();
    }

    @Override
    public String getPhysicalName()
    {
      return _m.getPhysicalName();
    }

    @Override
    public String[] getColumns()
    {
      return _m.getColumns();
    }

    @Override
    public Use getInsertUse()
    {
      return _m.getInsertUse();
    }

    @Override
    public Use getUpdateUse()
    {
      return _m.getUpdateUse();
    }

    @Override
    public Use getDatabaseUse()
    {
      return _m.getDatabaseUse();
    }

    @Override
    public boolean getIsPrimaryKey()
    {
      return false;
    }

    @Override
    public Prefix getPrefix()
    {
      return _m.getPrefix();
    }

    @Override
    public Object unmarshall( blackboard.persist.Container container, java.sql.ResultSet rst, String strTableAlias )
        throws java.sql.SQLException, blackboard.persist.PersistenceException
    {
      return _m.unmarshall( container, rst, strTableAlias );
    }

    @Override
    public Object unmarshall( blackboard.persist.Container container, java.sql.CallableStatement stmt, int nStartPos )
        throws java.sql.SQLException, blackboard.persist.PersistenceException
    {
      return _m.unmarshall( container, stmt, nStartPos );
    }

    @Override
    public int marshall( blackboard.persist.Container container, java.sql.PreparedStatement stmt, int nStartPos,
                         Object obj ) throws java.sql.SQLException, blackboard.persist.PersistenceException
    {
      return _m.marshall( container, stmt, nStartPos, obj );
    }

    @Override
    public void registerOutParameter( java.sql.CallableStatement stmt, int nStartPos ) throws java.sql.SQLException,
        blackboard.persist.PersistenceException
    {
      _m.registerOutParameter( stmt, nStartPos );
    }
  }

  /**
   * Every mapping of the underlying map stays reachable by name, so values can still be set and
   * criteria still refer to filtered out properties.
   */
  @Override
  public Mapping getMapping( String name )
  {
    // Unlike getMappingList, this returns the delegate's own mapping, so a key still reports
    // itself as primary key here.
    return getDelegate().getMapping( name );
  }

  /**
   * Only the filtered list is searched. The result is null when the key is filtered out or wrapped
   * by setMarshallPrimaryKeys(false).
   */
  @Override
  public Mapping getPrimaryKeyMapping()
  {
    for ( Mapping m : getMappingList() )
    {
      if ( m.getIsPrimaryKey() )
      {
        return m;
      }
    }
    return null;
  }
}
