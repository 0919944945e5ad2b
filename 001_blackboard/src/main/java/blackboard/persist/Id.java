package blackboard.persist;

import blackboard.platform.persistence.PersistenceServiceFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The identifier of a persistent object. An Id carries the DataType of the object it identifies and
 * its key in the Container the object lives in. Its external form ("_pk1_pk2" for database keys) is
 * what is passed through requests and forms.
 */
public abstract class Id implements Serializable, Comparable<Id>
{
  private static final long serialVersionUID = 1L;

  /**
   * The Id of an object that has not been persisted yet.
   */
  public static final Id UNSET_ID = new UnsetId( DataType.NULL_DATA_TYPE );

  private DataType _dataType;

  protected Id( DataType dataType )
  {
    // A null DataType is replaced, so getDataType never returns null and callers may call methods
    // on it directly.
    _dataType = ( dataType == null ) ? DataType.NULL_DATA_TYPE : dataType;
  }

  /**
   * @return the DataType of the object this Id identifies
   */
  public DataType getDataType()
  {
    return _dataType;
  }

  /**
   * Retypes this Id, for an Id read with a more general DataType than the object it identifies.
   */
  public void setDataType( DataType dataType )
  {
    _dataType = ( dataType == null ) ? DataType.NULL_DATA_TYPE : dataType;
  }

  /**
   * @throws KeyNotFoundException if this Id is not set
   */
  public void assertIsSet() throws KeyNotFoundException
  {
    if ( !isSet() )
    {
      // The DataType in the message tells which kind of object was missing its key.
      throw new KeyNotFoundException( "The Id of the " + _dataType + " object is not set" );
    }
  }

  /**
   * @return true if this Id identifies a persisted object
   */
  public abstract boolean isSet();

  /**
   * Same as {@link #isSet()}, for bean style callers.
   */
  public boolean getIsSet()
  {
    return isSet();
  }

  /**
   * @return the external string form of this Id
   */
  public abstract String toExternalString();

  /**
   * Same as {@link #toExternalString()}.
   */
  public String getExternalString()
  {
    return toExternalString();
  }

  /**
   * Restores the Container reference after this Id was deserialized.
   */
  public abstract void setContainer();

  /**
   * @return the Container this Id belongs to; null for Ids that belong to none
   */
  public Container getContainer()
  {
    return null;
  }

  @Override
  public String toString()
  {
    return toExternalString();
  }

  /**
   * Generates an Id of the given type from its external string form, in the Container of the
   * default persistence manager.
   */
  public static Id generateId( DataType dataType, String key ) throws PersistenceException
  {
    // The default persistence manager is looked up on every call, so the Id is made in the
    // Container of the current installation.
    return PersistenceServiceFactory.getInstance().getDbPersistenceManager().generateId( dataType, key );
  }

  /**
   * Generates an Id of the given type from its primary key.
   */
  public static Id generateId( DataType dataType, long pk1 ) throws PersistenceException
  {
    return PersistenceServiceFactory.getInstance().getDbPersistenceManager().generateId( dataType, pk1 );
  }

  /**
   * Generates an Id of the given type from its two primary key values.
   */
  public static Id generateId( DataType dataType, int pk1, int pk2 ) throws PersistenceException
  {
    return PersistenceServiceFactory.getInstance().getDbPersistenceManager().generateId( dataType, pk1, pk2 );
  }

  /**
   * Generates one Id of the given type for each external string.
   */
  public static List<Id> generateIds( DataType dataType, Iterable<String> keys ) throws PersistenceException
  {
    // All or nothing: the first bad key throws and no partial list is returned. No keys gives an
    // empty list.
    List<Id> ids = new ArrayList<>();
    for ( String key : keys )
    {
      ids.add( generateId( dataType, key ) );
    }
    return ids;
  }

  /**
   * Like {@link #generateId(DataType, String)}, but reports a bad key as an unchecked
   * PersistenceRuntimeException.
   */
  public static Id toId( DataType dataType, String key )
  {
    try
    {
      return generateId( dataType, key );
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
  }

  /**
   * Like {@link #generateId(DataType, long)}, but reports a bad key as an unchecked
   * PersistenceRuntimeException.
   */
  public static Id toId( DataType dataType, long pk1 )
  {
    try
    {
      return generateId( dataType, pk1 );
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
  }

  /**
   * @return an unset Id of the given type, for an object that has not been persisted yet
   */
  public static Id newId( DataType dataType )
  {
    return new UnsetId( dataType );
  }

  /**
   * @return true if the id is not null and set
   */
  public static boolean isValid( Id id )
  {
    // Accepts null, so callers need no separate null check.
    return id != null && id.isSet();
  }

  /**
   * @return true if the id is a set database key
   */
  public static boolean isValidPkId( Id id )
  {
    // instanceof is false for null, so a null id returns false without a NullPointerException.
    return id instanceof PkId && id.isSet();
  }

  /**
   * @return true when an object that had no valid Id before a save has one after it
   */
  public static boolean isNewObject( Id oldId, Id newId )
  {
    // An UNSET_ID before the save and "_12_1" after it give true. Set Ids on both sides, as for an
    // update, give false.
    return !isValid( oldId ) && isValid( newId );
  }

  /**
   * @return the external string of the id, or null for a null id
   */
  public static String safeGetExternalString( Id id )
  {
    // Returns null for a null id, unlike PersistUtil.createExternalIdString, which returns "".
    return ( id == null ) ? null : id.toExternalString();
  }
}
