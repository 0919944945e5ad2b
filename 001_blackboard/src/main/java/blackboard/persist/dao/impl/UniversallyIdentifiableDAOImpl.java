package blackboard.persist.dao.impl;

import blackboard.data.Identifiable;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.UniversallyIdentifiableDAO;
import blackboard.persist.impl.SimpleSelectQuery;

import com.google.common.base.Preconditions;

/**
 * Uuid lookups through the {@link DAOSupport} of a DAO, on the property that holds the uuid.
 *
 * @param <T> the type of the objects
 */
public class UniversallyIdentifiableDAOImpl<T extends Identifiable> implements UniversallyIdentifiableDAO<T>
{
  private final String _uuidProperty;
  private final DAOSupport<T> _support;

  protected UniversallyIdentifiableDAOImpl( String uuidProperty, DAOSupport<T> support )
  {
    // Both arguments are required; null fails at construction.
    _uuidProperty = Preconditions.checkNotNull( uuidProperty );
    _support = Preconditions.checkNotNull( support );
  }

  /**
   * @param uuidProperty the name of the mapped property that holds the uuid
   * @param support the support of the DAO whose objects are looked up
   */
  public static <T extends Identifiable> UniversallyIdentifiableDAO<T> create( String uuidProperty, DAOSupport<T> support )
  {
    return new UniversallyIdentifiableDAOImpl<>( uuidProperty, support );
  }

  @Override
  public boolean existsWithUuid( String uuid )
  {
    // A null uuid answers false without a query.
    if ( uuid == null )
    {
      return false;
    }
    // Reads whole objects only to test whether any row exists.
    return !_support.loadList( selectByUuid( uuid ) ).isEmpty();
  }

  @Override
  public T loadByUuid( String uuid ) throws KeyNotFoundException
  {
    if ( uuid == null )
    {
      // A null uuid fails without a query.
      throw new KeyNotFoundException( "No uuid given" );
    }
    // If several rows share the uuid, the first one is returned.
    return _support.load( selectByUuid( uuid ) );
  }

  private SimpleSelectQuery selectByUuid( String uuid )
  {
    SimpleSelectQuery query = new SimpleSelectQuery( _support.getMap() );
    // Matches on equality of the mapped uuid property.
    query.addWhere( _uuidProperty, uuid );
    return query;
  }
}
