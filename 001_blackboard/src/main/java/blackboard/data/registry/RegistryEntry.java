package blackboard.data.registry;

import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.util.StringUtil;

/**
 * A key/value setting stored in one of the registry tables (system, user, course, forum...). Values
 * longer than the value column are kept as the long value.
 */
public abstract class RegistryEntry extends BbObject
{
  private static final long serialVersionUID = -5108874930409123455L;

  protected RegistryEntry()
  {
    // Every attribute is registered here with its default, so each getter has an attribute to read
    // before anything is set.
    _bbAttributes.setString( "Key", null );
    _bbAttributes.setString( "Value", null );
    _bbAttributes.setString( "longValue", null );
    _bbAttributes.setBoolean( "isRequired", false );
    _bbAttributes.setInteger( "RowStatus", 0 );
  }

  protected RegistryEntry( String key, String value )
  {
    this();
    setKey( key );
    // Only key and value are set; longValue stays null and isRequired stays false.
    setValue( value );
  }

  public String getKey()
  {
    return _bbAttributes.getString( "Key" );
  }

  public void setKey( String key )
  {
    _bbAttributes.setString( "Key", key );
  }

  /**
   * Returns the value, or "" when none is stored.
   */
  public String getValue()
  {
    // To tell an unset value from an empty one, use getPersistentValue.
    return _bbAttributes.getSafeString( "Value" );
  }

  public void setValue( String value )
  {
    _bbAttributes.setString( "Value", value );
  }

  /**
   * Returns the value as stored, null when none is.
   */
  public String getPersistentValue()
  {
    return _bbAttributes.getString( "Value" );
  }

  /**
   * Returns the long form of the value (for values longer than the value column), or null.
   */
  public String getLongValue()
  {
    // setValue never fills this; the long value is kept apart and set only through setLongValue.
    return _bbAttributes.getString( "longValue" );
  }

  public void setLongValue( String longValue )
  {
    _bbAttributes.setString( "longValue", longValue );
  }

  /**
   * Returns whether the entry must not be removed.
   */
  public boolean getIsRequired()
  {
    return _bbAttributes.getSafeBoolean( "isRequired" );
  }

  public void setIsRequired( boolean isRequired )
  {
    _bbAttributes.setBoolean( "isRequired", isRequired );
  }

  /**
   * An entry needs a key.
   */
  @Override
  public void validate() throws ValidationException
  {
    // The base checks run first and may throw on their own; only then is the key checked.
    super.validate();
    if ( StringUtil.isEmpty( getKey() ) )
    {
      ValidationException ve = new ValidationException();
      ve.addWarning( new ValidationWarning( "Required field not set.", "Key value must be set." ) );
      throw ve;
    }
  }
}
