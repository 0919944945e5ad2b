/*
 * Holds one user setting as key and value, adding to the inherited registry entry a user id stored
 * in the attribute map under "UserId" and starting unset.
 */
package blackboard.data.registry;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A per-user setting (user_registry).
 */
public class UserRegistryEntry extends RegistryEntry
{
  private static final long serialVersionUID = 5546031263823513434L;

  public static final DataType DATA_TYPE = new DataType( UserRegistryEntry.class );

  public UserRegistryEntry()
  {
    super();
    _bbAttributes.setId( "UserId", Id.UNSET_ID );
  }

  public UserRegistryEntry( Id userId, String key, String value )
  {
    // Chaining here first registers the user id as unset, then the setters below overwrite it.
    this();
    setUserId( userId );
    setKey( key );
    setValue( value );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getUserId()
  {
    return _bbAttributes.getSafeId( "UserId" );
  }

  public void setUserId( Id userId )
  {
    _bbAttributes.setId( "UserId", userId );
  }
}
