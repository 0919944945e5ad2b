/*
 * Wraps another DbObjectMap and forwards the table, mapping, marshaller and target-value calls to
 * it. hasLobs, the unmarshallers and the select lists are computed from this object's own methods
 * instead. As a result, a subclass that overrides getMappingList changes what hasLobs reports and
 * what the select lists contain. Cloning also clones the wrapped map, so the copy does not hold
 * the original's delegate object.
 */
package blackboard.persist.impl.mapping;

import blackboard.db.BbDatabase;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbMarshaller;
import blackboard.persist.impl.DbUnmarshaller;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * A DbObjectMap that hands every call to another map. Subclasses override the parts they change;
 * the column list and the unmarshallers are built from this map, so overridden mappings and object
 * creation take effect.
 */
public class DbObjectMapDelegate implements DbObjectMap
{
  /**
   * The field is not final so that clone can put the cloned delegate into the copy.
   */
  private DbObjectMap _delegate;

  public DbObjectMapDelegate( DbObjectMap delegate )
  {
    _delegate = delegate;
  }

  /**
   * @return the map calls are handed to
   */
  public DbObjectMap getDelegate()
  {
    return _delegate;
  }

  @Override
  public String getTableName()
  {
    return _delegate.getTableName();
  }

  @Override
  public String getAliasTableName()
  {
    return _delegate.getAliasTableName();
  }

  @Override
  public Object newObjectInstance( ResultSet rst, String strTableAlias ) throws PersistenceException, SQLException
  {
    return _delegate.newObjectInstance( rst, strTableAlias );
  }

  @Override
  public void addMapping( Mapping mapping )
  {
    // Mappings are added to the wrapped map, so every other wrapper of the same map sees them too.
    _delegate.addMapping( mapping );
  }

  @Override
  public void removeMapping( String name )
  {
    _delegate.removeMapping( name );
  }

  @Override
  public Mapping getMapping( String name )
  {
    return _delegate.getMapping( name );
  }

  @Override
  public List<Mapping> getMappingList()
  {
    return _delegate.getMappingList();
  }

  @Override
  public Mapping getPrimaryKeyMapping()
  {
    return _delegate.getPrimaryKeyMapping();
  }

  @Override
  public void addUnmarshallingPostProcessing( UnmarshallingPostProcessing process )
  {
    _delegate.addUnmarshallingPostProcessing( process );
  }

  @Override
  public List<UnmarshallingPostProcessing> getUnmarshallingPostProcessing()
  {
    return _delegate.getUnmarshallingPostProcessing();
  }

  @Override
  public boolean hasLobs()
  {
    // The scan covers this object's getMappingList rather than the delegate's. Any mapping that
    // implements IDbLobMapping, such as ClobMapping, makes the result true.
    for ( Mapping m : getMappingList() )
    {
      if ( m instanceof IDbLobMapping )
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public DbMarshaller getMarshaller()
  {
    // Unlike the unmarshallers, the marshaller is the delegate's own.
    return _delegate.getMarshaller();
  }

  @Override
  public DbUnmarshaller getUnmarshaller()
  {
    // A new unmarshaller is built on each call.
    return new DbBbObjectMapUnmarshaller( this );
  }

  @Override
  public DbUnmarshaller getUnmarshaller( String strTableAlias )
  {
    return new DbBbObjectMapUnmarshaller( this, strTableAlias );
  }

  @Override
  public Object getTargetValue( Object target, String mappingName ) throws PersistenceException
  {
    return _delegate.getTargetValue( target, mappingName );
  }

  @Override
  public void setTargetValue( Object target, String mappingName, Object value ) throws PersistenceException
  {
    _delegate.setTargetValue( target, mappingName, value );
  }

  @Override
  public String getSelectColumnListSql( String strTableAlias )
  {
    return MappingUtils.getSelectColumnListSql( getMappingList(), strTableAlias );
  }

  @Override
  public String getSelectColumnListSql( String strTableAlias, BbDatabase database )
  {
    return MappingUtils.getSelectColumnListSql( getMappingList(), strTableAlias, database );
  }

  @Override
  public Object clone()
  {
    try
    {
      // super.clone copies fields shallowly, and replacing _delegate with its clone keeps the copy
      // from sharing the wrapped map.
      DbObjectMapDelegate copy = (DbObjectMapDelegate) super.clone();
      copy._delegate = (DbObjectMap) _delegate.clone();
      return copy;
    }
    catch ( CloneNotSupportedException e )
    {
      // DbObjectMap extends Cloneable, so Object.clone does not throw here; the checked exception
      // is only wrapped.
      throw new IllegalStateException( e );
    }
  }
}
