package blackboard.data.role;

import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.util.StringUtil;

/**
 * An institution (portal) role: a role users hold across the whole institution, such as STUDENT
 * or FACULTY. Every user has one primary institution role and may have secondary ones.
 */
public class PortalRole extends BbObject
{
  private static final long serialVersionUID = 1493301624937770513L;

  public static final DataType DATA_TYPE = new DataType( PortalRole.class );

  public PortalRole()
  {
    // Key and name start unset, so validate rejects a new role until setRoleID and setRoleName are
    // called.
    _bbAttributes.setString( "RoleID", null );
    _bbAttributes.setString( "RoleName", null );
    _bbAttributes.setString( "Description", null );
    // A role built here is removable and is neither the guest role nor self-selectable until set
    // otherwise.
    _bbAttributes.setBoolean( "IsRemovable", true );
    _bbAttributes.setBoolean( "IsGuest", false );
    _bbAttributes.setBoolean( "IsSelfSelectable", false );
    // No data source yet. Unlike User.validate, validate here does not fill one in.
    _bbAttributes.setId( "DataSourceId", Id.UNSET_ID );
    _bbAttributes.setInteger( "RowStatus", 0 );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Returns the role's key, such as "STUDENT".
   */
  public String getRoleID()
  {
    return _bbAttributes.getString( "RoleID" );
  }

  public void setRoleID( String roleId )
  {
    _bbAttributes.setString( "RoleID", roleId );
  }

  public String getRoleName()
  {
    return _bbAttributes.getString( "RoleName" );
  }

  public void setRoleName( String roleName )
  {
    _bbAttributes.setString( "RoleName", roleName );
  }

  public String getDescription()
  {
    return _bbAttributes.getString( "Description" );
  }

  public void setDescription( String description )
  {
    _bbAttributes.setString( "Description", description );
  }

  /**
   * Returns whether the role may be deleted (the built-in roles may not).
   */
  public boolean isRemovable()
  {
    return _bbAttributes.getSafeBoolean( "IsRemovable" );
  }

  public void setIsRemovable( boolean isRemovable )
  {
    _bbAttributes.setBoolean( "IsRemovable", isRemovable );
  }

  /**
   * Returns whether this is the role of guest users.
   */
  public boolean isGuest()
  {
    return _bbAttributes.getSafeBoolean( "IsGuest" );
  }

  public void setIsGuest( boolean isGuest )
  {
    _bbAttributes.setBoolean( "IsGuest", isGuest );
  }

  /**
   * Returns whether users may choose this role themselves.
   */
  public boolean isSelfSelectable()
  {
    return _bbAttributes.getSafeBoolean( "IsSelfSelectable" );
  }

  public void setIsSelfSelectable( boolean isSelfSelectable )
  {
    _bbAttributes.setBoolean( "IsSelfSelectable", isSelfSelectable );
  }

  public Id getDataSourceId()
  {
    return _bbAttributes.getSafeId( "DataSourceId" );
  }

  public void setDataSourceId( Id dataSourceId )
  {
    _bbAttributes.setId( "DataSourceId", dataSourceId );
  }

  /**
   * A role needs its key and its name.
   */
  @Override
  public void validate() throws ValidationException
  {
    // If super.validate throws, the role's own warnings are never gathered.
    super.validate();
    // Both fields are checked before anything is thrown, so one exception carries a warning for
    // each missing field.
    ValidationException ve = new ValidationException();
    if ( StringUtil.isEmpty( getRoleID() ) )
    {
      ve.addWarning( new ValidationWarning( "Required field not set.", "RoleID value must be set." ) );
    }
    if ( StringUtil.isEmpty( getRoleName() ) )
    {
      ve.addWarning( new ValidationWarning( "Required field not set.", "RoleName value must be set." ) );
    }
    if ( !ve.getWarnings().isEmpty() )
    {
      throw ve;
    }
  }
}
