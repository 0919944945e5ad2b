package blackboard.persist;

import java.io.Serializable;

/**
 * Identifies the type of a persistent object. A DataType is named after the class of the objects it
 * stands for; two DataTypes are equal when their names are equal.
 */
public class DataType implements Serializable
{
  private static final long serialVersionUID = 2L;

  /**
   * The DataType of Ids that refer to no particular type.
   */
  public static final DataType NULL_DATA_TYPE = new DataType( "NULL_DATA_TYPE" );

  private final String _name;
  /**
   * Transient: after deserialization it is null and getTypeClass reloads it by name.
   */
  private transient Class<?> _typeClass;

  /**
   * Creates the DataType of the given class. A null class gives the DataType of no particular type.
   */
  public DataType( Class<?> typeClass )
  {
    _typeClass = typeClass;
    _name = ( typeClass == null ) ? "NULL_DATA_TYPE" : typeClass.getName();
  }

  /**
   * Creates the DataType named by a class name.
   */
  public DataType( String name )
  {
    if ( name == null )
    {
      throw new IllegalArgumentException( "DataType name cannot be null" );
    }
    _name = name;
  }

  /**
   * @return the name of this type, the class name of its objects
   */
  public String getName()
  {
    return _name;
  }

  /**
   * @return the class of the objects of this type, loaded by name when needed; null when the class
   *         cannot be found
   */
  public Class<?> getTypeClass()
  {
    // NULL_DATA_TYPE, and any DataType with that name, has no class to load.
    if ( _typeClass == null && !this.equals( NULL_DATA_TYPE ) )
    {
      try
      {
        _typeClass = Class.forName( _name );
      }
      catch ( ClassNotFoundException | LinkageError e )
      {
        // A failed lookup is not remembered; each later call tries to load the class again.
        return null;
      }
    }
    return _typeClass;
  }

  @Override
  public boolean equals( Object obj )
  {
    if ( this == obj )
    {
      return true;
    }
    if ( !( obj instanceof DataType ) )
    {
      return false;
    }
    // Compared by name only, so a DataType made from a class equals one made from that class's
    // name.
    return _name.equals( ( (DataType) obj )._name );
  }

  @Override
  public int hashCode()
  {
    return _name.hashCode();
  }

  @Override
  public String toString()
  {
    return _name;
  }
}
