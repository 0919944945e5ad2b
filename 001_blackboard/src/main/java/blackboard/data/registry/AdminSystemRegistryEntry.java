package blackboard.data.registry;

import blackboard.persist.DataType;

/**
 * An entry of the administrators' system registry: settings an administrator changes, such as
 * the period and start time of scheduled tasks.
 */
public class AdminSystemRegistryEntry extends RegistryEntry
{
  private static final long serialVersionUID = 662714961400519326L;

  /**
   * Besides its class, its own data type is all that sets this entry apart: it adds no attributes
   * to RegistryEntry.
   */
  public static final DataType DATA_TYPE = new DataType( AdminSystemRegistryEntry.class );

  public AdminSystemRegistryEntry()
  {
    super();
  }

  public AdminSystemRegistryEntry( String key, String value )
  {
    // The RegistryEntry constructor sets every default first, then the key and value.
    super( key, value );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
