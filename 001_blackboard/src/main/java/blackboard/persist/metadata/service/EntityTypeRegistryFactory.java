/*
 * Gives out a single registry that maps entity DataTypes to string keys and back. Explicit
 * registrations fill two concurrent maps, one for each direction. Lookups that miss these maps
 * fall back to the type's class name. As a result, an unregistered entity class still gets a key,
 * and that key turns back into a DataType as long as it resolves to a class.
 */
package blackboard.persist.metadata.service;

import blackboard.persist.DataType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the entity type registry of the JVM.
 */
public final class EntityTypeRegistryFactory
{
  private static final EntityTypeRegistry INSTANCE = new DefaultEntityTypeRegistry();

  private EntityTypeRegistryFactory()
  {
  }

  public static EntityTypeRegistry getInstance()
  {
    return INSTANCE;
  }

  /**
   * The registry: registered keys first; an entity class that is not registered goes by its
   * class name, so keys stay valid across restarts.
   */
  private static final class DefaultEntityTypeRegistry implements EntityTypeRegistry
  {
    private final Map<String, DataType> _byKey = new ConcurrentHashMap<>();
    private final Map<DataType, String> _byType = new ConcurrentHashMap<>();

    @Override
    public void register( String key, DataType dataType )
    {
      // Both directions are recorded. Registering the same key or type again overwrites the
      // earlier entry in that map.
      _byKey.put( key, dataType );
      _byType.put( dataType, key );
    }

    @Override
    public String getKey( DataType dataType )
    {
      // Both a null DataType and the NULL_DATA_TYPE constant are rejected before any lookup.
      if ( dataType == null || DataType.NULL_DATA_TYPE.equals( dataType ) )
      {
        throw new EntityTypeNotFoundException( "No entity type for DataType " + dataType );
      }
      String key = _byType.get( dataType );
      if ( key != null )
      {
        return key;
      }
      Class<?> c = dataType.getTypeClass();
      if ( c == null )
      {
        throw new EntityTypeNotFoundException( "No entity type for DataType " + dataType );
      }
      // This is the fallback key. For example, an unregistered DataType whose type class is Course
      // gets the key blackboard.data.course.Course.
      return c.getName();
    }

    @Override
    public DataType getDataType( String key )
    {
      if ( key == null )
      {
        throw new EntityTypeNotFoundException( "No entity type for a null key" );
      }
      DataType dt = _byKey.get( key );
      if ( dt != null )
      {
        return dt;
      }
      // An unregistered key is passed to the DataType constructor. The result is returned only if
      // getTypeClass resolves; otherwise the lookup fails with EntityTypeNotFoundException.
      dt = new DataType( key );
      if ( dt.getTypeClass() == null )
      {
        throw new EntityTypeNotFoundException( "No entity type for key " + key );
      }
      return dt;
    }
  }
}
