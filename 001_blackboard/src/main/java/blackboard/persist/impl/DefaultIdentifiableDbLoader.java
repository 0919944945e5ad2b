package blackboard.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.IdentifiableDbLoader;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;

/**
 * Loader of one mapped type that loads its objects by primary key through the map; subclasses add
 * their own queries on the same map.
 */
public abstract class DefaultIdentifiableDbLoader<E> extends NewBaseDbLoader<E> implements IdentifiableDbLoader<E>
{
  private final DbObjectMap _map;

  protected DefaultIdentifiableDbLoader( DbObjectMap map )
  {
    _map = map;
  }

  /**
   * @return the map of the loaded type
   */
  protected DbObjectMap getMap()
  {
    return _map;
  }

  @Override
  public E loadById( Id id ) throws KeyNotFoundException, PersistenceException
  {
    // Same as the two-argument form with a null connection.
    return loadById( id, null );
  }

  @Override
  public E loadById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( _map );
    // "id" is the property name in the map, not a column name, so the map must define a mapping by
    // that name.
    query.addWhere( "id", id );
    return loadObject( query, con );
  }
}
