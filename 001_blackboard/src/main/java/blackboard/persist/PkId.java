package blackboard.persist;

import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * The Id of an object stored in a database table: its primary key (pk1) plus a second value (pk2,
 * 1 for every current table). The external form is "_pk1_pk2".
 */
public class PkId extends Id
{
  private static final long serialVersionUID = 1L;

  private final long _pk1;
  private final int _pk2;
  /**
   * Not serialized. After deserialization getContainer returns null until setContainer is called.
   */
  private transient Container _container;

  /**
   * Creates an Id from its primary key; pk2 is 1.
   */
  public PkId( Container container, DataType dataType, long pk1 )
  {
    this( container, dataType, pk1, 1 );
  }

  /**
   * Creates an Id from its two key values.
   *
   * @throws IllegalArgumentException if a key value is not positive
   */
  public PkId( Container container, DataType dataType, long pk1, int pk2 )
  {
    super( dataType );
    // Non-positive keys are rejected, so every PkId is a saved object and isSet can always return
    // true. pk1 of 0 throws.
    if ( pk1 <= 0 || pk2 <= 0 )
    {
      throw new IllegalArgumentException( "Invalid primary key: _" + pk1 + "_" + pk2 );
    }
    _container = container;
    _pk1 = pk1;
    _pk2 = pk2;
  }

  /**
   * @return the primary key
   */
  public long getKey()
  {
    return _pk1;
  }

  /**
   * @return the primary key as an int (deprecated int based callers)
   */
  public int getPk1()
  {
    // Narrowing cast: a key above Integer.MAX_VALUE wraps, so 2147483648 gives -2147483648.
    return (int) _pk1;
  }

  /**
   * @return the second key value
   */
  public int getPk2()
  {
    return _pk2;
  }

  @Override
  public boolean isSet()
  {
    return true;
  }

  @Override
  public String toExternalString()
  {
    // pk1 12 and pk2 1 give "_12_1".
    return "_" + _pk1 + "_" + _pk2;
  }

  @Override
  public Container getContainer()
  {
    return _container;
  }

  /**
   * Attaches this Id to the Container of the default persistence manager.
   */
  @Override
  public void setContainer()
  {
    _container = PersistenceServiceFactory.getInstance().getDbPersistenceManager().getContainer();
  }

  @Override
  public int compareTo( Id other )
  {
    if ( !( other instanceof PkId ) )
    {
      // A null or unset other sorts before this Id. Other Id classes are ordered by class name.
      return ( other == null || !other.isSet() ) ? 1 : getClass().getName().compareTo( other.getClass().getName() );
    }
    PkId o = (PkId) other;
    int cmp = Long.compare( _pk1, o._pk1 );
    return ( cmp != 0 ) ? cmp : Integer.compare( _pk2, o._pk2 );
  }

  /**
   * Two PkIds are equal when their keys are equal and their DataTypes are equal; an Id of the null
   * DataType matches any DataType.
   */
  @Override
  public boolean equals( Object obj )
  {
    if ( this == obj )
    {
      return true;
    }
    if ( !( obj instanceof PkId ) )
    {
      return false;
    }
    PkId o = (PkId) obj;
    if ( _pk1 != o._pk1 || _pk2 != o._pk2 )
    {
      return false;
    }
    DataType dt = getDataType();
    DataType odt = o.getDataType();
    // The Container is ignored. An Id of the null DataType equals a keyed Id of any DataType.
    return dt.equals( odt ) || DataType.NULL_DATA_TYPE.equals( dt ) || DataType.NULL_DATA_TYPE.equals( odt );
  }

  @Override
  public int hashCode()
  {
    // Only the keys are hashed, since the DataType may differ between equal Ids. pk1 12 and pk2 1
    // give 12 * 31 + 1 = 373.
    return Long.hashCode( _pk1 ) * 31 + _pk2;
  }

  @Override
  public String toString()
  {
    return "PkId{key=" + toExternalString() + ", dataType=" + getDataType() + ", container=" + _container + "}";
  }
}
