package blackboard.data.registry;

import blackboard.persist.DataType;

/**
 * An entry of the system-wide registry (system_registry).
 */
public class SystemRegistryEntry extends RegistryEntry
{
  private static final long serialVersionUID = -2380924624460103516L;

  public static final DataType DATA_TYPE = new DataType( SystemRegistryEntry.class );

  public SystemRegistryEntry()
  {
    super();
  }

  public SystemRegistryEntry( String key, String value )
  {
    super( key, value );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Returns the value attribute exactly as it is held, null when none is.
   */
  public String getRawValue()
  {
    // Unlike getValue, this reads the attribute without substituting "", just as
    // getPersistentValue does.
    return _bbAttributes.getString( "Value" );
  }
}
