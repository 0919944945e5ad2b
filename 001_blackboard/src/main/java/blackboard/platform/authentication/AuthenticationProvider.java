package blackboard.platform.authentication;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * A way users can log in (a row of auth_provider): the built-in username and password check
 * ("learn"), the legacy authentication set by bbconfig.auth.type ("legacy"), or one a plug-in adds.
 * The handle names the provider's kind; enabled providers are tried in position order.
 */
public class AuthenticationProvider extends BbObject
{
  /**
   * Keep this fixed while the serialized form stays compatible; changing it makes providers
   * serialized earlier unreadable.
   */
  private static final long serialVersionUID = -3502416873650587791L;

  public static final DataType DATA_TYPE = new DataType( AuthenticationProvider.class );

  public AuthenticationProvider()
  {
    // A new provider has no name or handle, is disabled and sits at position 0; users cannot log
    // in through it until it is enabled.
    _bbAttributes.setString( "Name", null );
    _bbAttributes.setString( "Handle", null );
    _bbAttributes.setBoolean( "IsEnabled", false );
    _bbAttributes.setInteger( "Position", 0 );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * @return the name shown to administrators
   */
  public String getName()
  {
    return _bbAttributes.getString( "Name" );
  }

  public void setName( String name )
  {
    _bbAttributes.setString( "Name", name );
  }

  /**
   * @return the key of the provider's kind, unique among the providers
   */
  public String getHandle()
  {
    return _bbAttributes.getString( "Handle" );
  }

  public void setHandle( String handle )
  {
    _bbAttributes.setString( "Handle", handle );
  }

  /**
   * @return whether users can log in through the provider
   */
  public boolean isEnabled()
  {
    return _bbAttributes.getSafeBoolean( "IsEnabled" );
  }

  public void setEnabled( boolean enabled )
  {
    _bbAttributes.setBoolean( "IsEnabled", enabled );
  }

  /**
   * @return the order in which the provider is tried, lowest first
   */
  public int getPosition()
  {
    return _bbAttributes.getSafeInteger( "Position" );
  }

  public void setPosition( int position )
  {
    _bbAttributes.setInteger( "Position", position );
  }

  @Override
  public String toString()
  {
    // Shows only the handle, name and enabled flag; neither the id nor the position appears.
    return "AuthenticationProvider[" + getHandle() + ", " + getName() + ", enabled=" + isEnabled() + "]";
  }
}
