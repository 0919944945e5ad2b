package blackboard.persist;

/**
 * The Id of an object that has not been persisted yet. All unset Ids are equal, whatever their
 * DataType.
 */
public final class UnsetId extends Id
{
  private static final long serialVersionUID = 1L;

  /** External form of an unset Id. */
  public static final String EXTERNAL_STRING = "_0_1";

  /**
   * Package-private, so unset Ids are created only inside this package.
   */
  UnsetId( DataType dataType )
  {
    super( dataType );
  }

  @Override
  public boolean isSet()
  {
    return false;
  }

  @Override
  public String toExternalString()
  {
    return EXTERNAL_STRING;
  }

  /**
   * @throws IllegalStateException for {@link Id#UNSET_ID}, which is shared by all callers
   */
  @Override
  public void setDataType( DataType dataType )
  {
    // Only the shared instance is guarded. Other UnsetId instances may still be retyped.
    if ( this == Id.UNSET_ID )
    {
      throw new IllegalStateException( "The shared unset Id cannot be retyped" );
    }
    super.setDataType( dataType );
  }

  /**
   * Deliberately does nothing for an unset Id.
   */
  @Override
  public void setContainer()
  {
  }

  @Override
  public int compareTo( Id other )
  {
    // An unset Id sorts before every set Id and before null. Two unset Ids compare as equal.
    if ( other == null || other.isSet() )
    {
      return -1;
    }
    return 0;
  }

  @Override
  public boolean equals( Object obj )
  {
    // Equality ignores the DataType, so hashCode has to be the same constant for all instances.
    return obj instanceof UnsetId;
  }

  @Override
  public int hashCode()
  {
    return 0;
  }

  @Override
  public String toString()
  {
    return "UnsetId";
  }
}
