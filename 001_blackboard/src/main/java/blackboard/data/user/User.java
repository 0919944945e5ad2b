package blackboard.data.user;

import blackboard.base.BbEnum;
import blackboard.data.Available;
import blackboard.data.BbObject;
import blackboard.data.UniversallyIdentifiable;
import blackboard.data.UniversallyIdentifiableUtil;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.datasource.BbDataSource;
import blackboard.data.registry.Registry;
import blackboard.data.role.PortalRole;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.UUIDPersister;
import blackboard.util.StringUtil;

import java.util.Calendar;

/**
 * A user of the platform: login name, password, personal and contact details, primary system
 * role and primary institution (portal) role. The attribute names are the mapping names of
 * {@code UserDbMap}.
 */
public class User extends BbObject implements Available, UniversallyIdentifiable
{
  private static final long serialVersionUID = 3367394781285614627L;

  public static final DataType DATA_TYPE = new DataType( User.class );

  /**
   * Persister for the UUIDs of users.
   */
  public static final UUIDPersister<User> UUID_PERSISTER = new UUIDPersister<User>( "users", "pk1", "uuid" );

  public User()
  {
    // Every attribute is registered with its default; getters read these values until a loader or
    // setter replaces them.
    _bbAttributes.setString( "UserName", null );
    _bbAttributes.setString( "Password", null );
    _bbAttributes.setString( "BatchUid", null );
    _bbAttributes.setString( "Uuid", null );
    _bbAttributes.setId( "DataSourceId", Id.UNSET_ID );
    _bbAttributes.setId( "PortalRoleId", Id.UNSET_ID );
    // A new user starts with the DEFAULT system role, which is defined from USER.
    _bbAttributes.setBbEnum( "SystemRole", SystemRole.DEFAULT );
    _bbAttributes.setString( "Title", null );
    _bbAttributes.setString( "GivenName", null );
    _bbAttributes.setString( "MiddleName", null );
    _bbAttributes.setString( "FamilyName", null );
    _bbAttributes.setString( "OtherName", null );
    _bbAttributes.setString( "Suffix", null );
    _bbAttributes.setString( "Email", null );
    _bbAttributes.setString( "StudentId", null );
    _bbAttributes.setCalendar( "BirthDate", null );
    _bbAttributes.setString( "Company", null );
    _bbAttributes.setString( "JobTitle", null );
    _bbAttributes.setString( "Department", null );
    _bbAttributes.setString( "Street1", null );
    _bbAttributes.setString( "Street2", null );
    _bbAttributes.setString( "City", null );
    _bbAttributes.setString( "State", null );
    _bbAttributes.setString( "ZipCode", null );
    _bbAttributes.setString( "Country", null );
    _bbAttributes.setString( "BusinessPhone1", null );
    _bbAttributes.setString( "BusinessPhone2", null );
    _bbAttributes.setString( "BusinessFax", null );
    _bbAttributes.setString( "HomePhone1", null );
    _bbAttributes.setString( "HomePhone2", null );
    _bbAttributes.setString( "MobilePhone", null );
    _bbAttributes.setString( "WebPage", null );
    _bbAttributes.setString( "Locale", null );
    _bbAttributes.setString( "CDRomDrivePC", null );
    _bbAttributes.setString( "CDRomDriveMac", null );
    _bbAttributes.setString( "CloudAvatarURL", null );
    _bbAttributes.setString( "CloudId", null );
    // A new user is available and receives e-mail, but shows no details to others until these
    // flags are set.
    _bbAttributes.setBoolean( "IsAvailable", true );
    _bbAttributes.setBoolean( "IsInfoPublic", false );
    _bbAttributes.setBoolean( "ShowEmailInfo", false );
    _bbAttributes.setBoolean( "ShowAddressInfo", false );
    _bbAttributes.setBoolean( "ShowWorkInfo", false );
    _bbAttributes.setBoolean( "ShowAddContactInfo", false );
    _bbAttributes.setBoolean( "ReceiveEmail", true );
    _bbAttributes.setInteger( "RowStatus", 0 );
    _bbAttributes.setCalendar( "LastLoginDate", null );
    // PortalRole and Registry start empty and get a value only from a loader that fills them in or
    // from their setters.
    _bbAttributes.setBbObject( "PortalRole" );
    _bbAttributes.setObject( "Registry" );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Returns the user name (login id).
   */
  public String getUserName()
  {
    return _bbAttributes.getString( "UserName" );
  }

  public void setUserName( String value )
  {
    _bbAttributes.setString( "UserName", value );
  }

  /**
   * Returns the password, as stored.
   */
  public String getPassword()
  {
    return _bbAttributes.getString( "Password" );
  }

  public void setPassword( String value )
  {
    _bbAttributes.setString( "Password", value );
  }

  /**
   * Returns the batch uid used by data integration.
   */
  public String getBatchUid()
  {
    return _bbAttributes.getString( "BatchUid" );
  }

  public void setBatchUid( String value )
  {
    _bbAttributes.setString( "BatchUid", value );
  }

  /**
   * Returns the title (Mr., Dr. ...).
   */
  public String getTitle()
  {
    return _bbAttributes.getString( "Title" );
  }

  public void setTitle( String value )
  {
    _bbAttributes.setString( "Title", value );
  }

  /**
   * Returns the given (first) name.
   */
  public String getGivenName()
  {
    return _bbAttributes.getString( "GivenName" );
  }

  public void setGivenName( String value )
  {
    _bbAttributes.setString( "GivenName", value );
  }

  /**
   * Returns the middle name.
   */
  public String getMiddleName()
  {
    return _bbAttributes.getString( "MiddleName" );
  }

  public void setMiddleName( String value )
  {
    _bbAttributes.setString( "MiddleName", value );
  }

  /**
   * Returns the family (last) name.
   */
  public String getFamilyName()
  {
    return _bbAttributes.getString( "FamilyName" );
  }

  public void setFamilyName( String value )
  {
    _bbAttributes.setString( "FamilyName", value );
  }

  /**
   * Returns the other name.
   */
  public String getOtherName()
  {
    return _bbAttributes.getString( "OtherName" );
  }

  public void setOtherName( String value )
  {
    _bbAttributes.setString( "OtherName", value );
  }

  /**
   * Returns the name suffix.
   */
  public String getSuffix()
  {
    return _bbAttributes.getString( "Suffix" );
  }

  public void setSuffix( String value )
  {
    _bbAttributes.setString( "Suffix", value );
  }

  /**
   * Returns the student id.
   */
  public String getStudentId()
  {
    return _bbAttributes.getString( "StudentId" );
  }

  public void setStudentId( String value )
  {
    _bbAttributes.setString( "StudentId", value );
  }

  /**
   * Returns the company.
   */
  public String getCompany()
  {
    return _bbAttributes.getString( "Company" );
  }

  public void setCompany( String value )
  {
    _bbAttributes.setString( "Company", value );
  }

  /**
   * Returns the job title.
   */
  public String getJobTitle()
  {
    return _bbAttributes.getString( "JobTitle" );
  }

  public void setJobTitle( String value )
  {
    _bbAttributes.setString( "JobTitle", value );
  }

  /**
   * Returns the department.
   */
  public String getDepartment()
  {
    return _bbAttributes.getString( "Department" );
  }

  public void setDepartment( String value )
  {
    _bbAttributes.setString( "Department", value );
  }

  /**
   * Returns the first street line.
   */
  public String getStreet1()
  {
    return _bbAttributes.getString( "Street1" );
  }

  public void setStreet1( String value )
  {
    _bbAttributes.setString( "Street1", value );
  }

  /**
   * Returns the second street line.
   */
  public String getStreet2()
  {
    return _bbAttributes.getString( "Street2" );
  }

  public void setStreet2( String value )
  {
    _bbAttributes.setString( "Street2", value );
  }

  /**
   * Returns the city.
   */
  public String getCity()
  {
    return _bbAttributes.getString( "City" );
  }

  public void setCity( String value )
  {
    _bbAttributes.setString( "City", value );
  }

  /**
   * Returns the state.
   */
  public String getState()
  {
    return _bbAttributes.getString( "State" );
  }

  public void setState( String value )
  {
    _bbAttributes.setString( "State", value );
  }

  /**
   * Returns the zip code.
   */
  public String getZipCode()
  {
    return _bbAttributes.getString( "ZipCode" );
  }

  public void setZipCode( String value )
  {
    _bbAttributes.setString( "ZipCode", value );
  }

  /**
   * Returns the country.
   */
  public String getCountry()
  {
    return _bbAttributes.getString( "Country" );
  }

  public void setCountry( String value )
  {
    _bbAttributes.setString( "Country", value );
  }

  /**
   * Returns the first business phone.
   */
  public String getBusinessPhone1()
  {
    return _bbAttributes.getString( "BusinessPhone1" );
  }

  public void setBusinessPhone1( String value )
  {
    _bbAttributes.setString( "BusinessPhone1", value );
  }

  /**
   * Returns the second business phone.
   */
  public String getBusinessPhone2()
  {
    return _bbAttributes.getString( "BusinessPhone2" );
  }

  public void setBusinessPhone2( String value )
  {
    _bbAttributes.setString( "BusinessPhone2", value );
  }

  /**
   * Returns the business fax.
   */
  public String getBusinessFax()
  {
    return _bbAttributes.getString( "BusinessFax" );
  }

  public void setBusinessFax( String value )
  {
    _bbAttributes.setString( "BusinessFax", value );
  }

  /**
   * Returns the first home phone.
   */
  public String getHomePhone1()
  {
    return _bbAttributes.getString( "HomePhone1" );
  }

  public void setHomePhone1( String value )
  {
    _bbAttributes.setString( "HomePhone1", value );
  }

  /**
   * Returns the second home phone.
   */
  public String getHomePhone2()
  {
    return _bbAttributes.getString( "HomePhone2" );
  }

  public void setHomePhone2( String value )
  {
    _bbAttributes.setString( "HomePhone2", value );
  }

  /**
   * Returns the mobile phone.
   */
  public String getMobilePhone()
  {
    return _bbAttributes.getString( "MobilePhone" );
  }

  public void setMobilePhone( String value )
  {
    _bbAttributes.setString( "MobilePhone", value );
  }

  /**
   * Returns the web page.
   */
  public String getWebPage()
  {
    return _bbAttributes.getString( "WebPage" );
  }

  public void setWebPage( String value )
  {
    _bbAttributes.setString( "WebPage", value );
  }

  /**
   * Returns the locale.
   */
  public String getLocale()
  {
    return _bbAttributes.getString( "Locale" );
  }

  public void setLocale( String value )
  {
    _bbAttributes.setString( "Locale", value );
  }

  /**
   * Returns the CD-ROM drive letter on a PC.
   */
  public String getCDRomDrivePC()
  {
    return _bbAttributes.getString( "CDRomDrivePC" );
  }

  public void setCDRomDrivePC( String value )
  {
    _bbAttributes.setString( "CDRomDrivePC", value );
  }

  /**
   * Returns the CD-ROM drive name on a Mac.
   */
  public String getCDRomDriveMac()
  {
    return _bbAttributes.getString( "CDRomDriveMac" );
  }

  public void setCDRomDriveMac( String value )
  {
    _bbAttributes.setString( "CDRomDriveMac", value );
  }

  /**
   * Returns the cloud avatar URL.
   */
  public String getCloudAvatarURL()
  {
    return _bbAttributes.getString( "CloudAvatarURL" );
  }

  public void setCloudAvatarURL( String value )
  {
    _bbAttributes.setString( "CloudAvatarURL", value );
  }

  /**
   * Returns the cloud id.
   */
  public String getCloudId()
  {
    return _bbAttributes.getString( "CloudId" );
  }

  public void setCloudId( String value )
  {
    _bbAttributes.setString( "CloudId", value );
  }

  /**
   * Returns whether the user's information is public.
   */
  public boolean getIsInfoPublic()
  {
    return _bbAttributes.getSafeBoolean( "IsInfoPublic" );
  }

  public void setIsInfoPublic( boolean value )
  {
    _bbAttributes.setBoolean( "IsInfoPublic", value );
  }

  /**
   * Returns whether the e-mail address is shown to others.
   */
  public boolean getShowEmailInfo()
  {
    return _bbAttributes.getSafeBoolean( "ShowEmailInfo" );
  }

  public void setShowEmailInfo( boolean value )
  {
    _bbAttributes.setBoolean( "ShowEmailInfo", value );
  }

  /**
   * Returns whether the address is shown to others.
   */
  public boolean getShowAddressInfo()
  {
    return _bbAttributes.getSafeBoolean( "ShowAddressInfo" );
  }

  public void setShowAddressInfo( boolean value )
  {
    _bbAttributes.setBoolean( "ShowAddressInfo", value );
  }

  /**
   * Returns whether the work information is shown to others.
   */
  public boolean getShowWorkInfo()
  {
    return _bbAttributes.getSafeBoolean( "ShowWorkInfo" );
  }

  public void setShowWorkInfo( boolean value )
  {
    _bbAttributes.setBoolean( "ShowWorkInfo", value );
  }

  /**
   * Returns whether the additional contact information is shown to others.
   */
  public boolean getShowAddContactInfo()
  {
    return _bbAttributes.getSafeBoolean( "ShowAddContactInfo" );
  }

  public void setShowAddContactInfo( boolean value )
  {
    _bbAttributes.setBoolean( "ShowAddContactInfo", value );
  }

  /**
   * Returns whether the user receives e-mail.
   */
  public boolean getReceiveEmail()
  {
    return _bbAttributes.getSafeBoolean( "ReceiveEmail" );
  }

  public void setReceiveEmail( boolean value )
  {
    _bbAttributes.setBoolean( "ReceiveEmail", value );
  }

  /**
   * Returns the e-mail address.
   */
  public String getEmailAddress()
  {
    // The attribute is the mapping name "Email", although the accessors say EmailAddress.
    return _bbAttributes.getString( "Email" );
  }

  public void setEmailAddress( String email )
  {
    _bbAttributes.setString( "Email", email );
  }

  public Calendar getBirthDate()
  {
    return _bbAttributes.getCalendar( "BirthDate" );
  }

  public void setBirthDate( Calendar birthDate )
  {
    _bbAttributes.setCalendar( "BirthDate", birthDate );
  }

  /**
   * Returns the date of the user's last login, or null when he never logged in.
   */
  public Calendar getLastLoginDate()
  {
    return _bbAttributes.getCalendar( "LastLoginDate" );
  }

  public void setLastLoginDate( Calendar lastLoginDate )
  {
    _bbAttributes.setCalendar( "LastLoginDate", lastLoginDate );
  }

  @Override
  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean( "IsAvailable" );
  }

  @Override
  public void setIsAvailable( boolean isAvailable )
  {
    _bbAttributes.setBoolean( "IsAvailable", isAvailable );
  }

  public Id getDataSourceId()
  {
    // Starts as Id.UNSET_ID; validate replaces an invalid id with the system data source.
    return _bbAttributes.getSafeId( "DataSourceId" );
  }

  public void setDataSourceId( Id dataSourceId )
  {
    _bbAttributes.setId( "DataSourceId", dataSourceId );
  }

  /**
   * Returns the id of the user's primary institution role.
   */
  public Id getPortalRoleId()
  {
    // Starts as Id.UNSET_ID until a role id or a role object is set.
    return _bbAttributes.getSafeId( "PortalRoleId" );
  }

  public void setPortalRoleId( Id portalRoleId )
  {
    // Setting only the id leaves the PortalRole object alone, so it can then describe a different
    // role.
    _bbAttributes.setId( "PortalRoleId", portalRoleId );
  }

  /**
   * Returns the primary institution role, when the loader filled it in (heavy load), else null.
   */
  public PortalRole getPortalRole()
  {
    return (PortalRole) _bbAttributes.getBbObject( "PortalRole" );
  }

  /**
   * Sets the primary institution role object; its id becomes the portal role id.
   */
  public void setPortalRole( PortalRole portalRole )
  {
    // The object is stored first and its id copied after. A null role clears the object but leaves
    // the portal role id as it was.
    _bbAttributes.setBbObject( "PortalRole", portalRole );
    if ( portalRole != null )
    {
      setPortalRoleId( portalRole.getId() );
    }
  }

  /**
   * Returns the user's registry (settings), when the loader filled it in, else null.
   */
  public Registry getRegistry()
  {
    return (Registry) _bbAttributes.getObject( "Registry" );
  }

  public void setRegistry( Registry registry )
  {
    _bbAttributes.setObject( "Registry", registry );
  }

  /**
   * Returns the primary system role.
   */
  public SystemRole getSystemRole()
  {
    // Starts as DEFAULT for a new user.
    return (SystemRole) _bbAttributes.getBbEnum( "SystemRole" );
  }

  public void setSystemRole( SystemRole systemRole )
  {
    _bbAttributes.setBbEnum( "SystemRole", systemRole );
  }

  /**
   * Returns whether this is a guest user (primary system role GUEST).
   */
  public boolean isGuest()
  {
    // Only the GUEST system role counts; the institution role's isGuest flag is not looked at.
    return getSystemRole() == SystemRole.GUEST;
  }

  @Override
  public String getRawUuid()
  {
    return _bbAttributes.getString( "Uuid" );
  }

  @Override
  public String getUuid()
  {
    // Unlike getRawUuid, which reads the attribute as held, this goes through
    // UniversallyIdentifiableUtil with UUID_PERSISTER.
    return UniversallyIdentifiableUtil.getUuid( this, UUID_PERSISTER );
  }

  @Override
  public void setUuid( String uuid )
  {
    // The uuid passes through UniversallyIdentifiableUtil.getUuidToSet first, so the stored value
    // need not be the argument.
    _bbAttributes.setString( "Uuid", UniversallyIdentifiableUtil.getUuidToSet( this, uuid ) );
  }

  /**
   * A user needs a user name, a given name and a family name.
   */
  @Override
  public void validate() throws ValidationException
  {
    // If super.validate throws, the data source below is never filled in.
    super.validate();
    // Warnings for all three names are gathered before one exception is thrown.
    ValidationException ve = new ValidationException();
    if ( StringUtil.isEmpty( getUserName() ) )
    {
      ve.addWarning( new ValidationWarning( "Required field not set.", "UserName value must be set." ) );
    }
    if ( StringUtil.isEmpty( getGivenName() ) )
    {
      ve.addWarning( new ValidationWarning( "Required field not set.", "GivenName value must be set." ) );
    }
    if ( StringUtil.isEmpty( getFamilyName() ) )
    {
      ve.addWarning( new ValidationWarning( "Required field not set.", "FamilyName value must be set." ) );
    }
    // This runs before the throw below, so a user that fails validation still ends up with the
    // default data source.
    if ( !Id.isValid( getDataSourceId() ) )
    {
      // Users without a data source belong to the system data source (pk1 2), as for courses.
      setDataSourceId( Id.toId( BbDataSource.DATA_TYPE, 2L ) );
    }
    if ( !ve.getWarnings().isEmpty() )
    {
      throw ve;
    }
  }

  /**
   * The primary system roles of a user. The identifier of each is the one the system_roles table
   * uses ({@link blackboard.platform.security.SystemRole.Ident}); NONE shares the identifier of
   * USER.
   */
  public static final class SystemRole extends BbEnum
  {
    private static final long serialVersionUID = -3556315587520519151L;

    public static final SystemRole SYSTEM_ADMIN = new SystemRole( "SYSTEM_ADMIN", blackboard.platform.security.SystemRole.Ident.SystemAdmin );
    public static final SystemRole SYSTEM_SUPPORT = new SystemRole( "SYSTEM_SUPPORT", blackboard.platform.security.SystemRole.Ident.SystemSupport );
    public static final SystemRole ACCOUNT_ADMIN = new SystemRole( "ACCOUNT_ADMIN", blackboard.platform.security.SystemRole.Ident.AccountAdmin );
    public static final SystemRole COURSE_CREATOR = new SystemRole( "COURSE_CREATOR", blackboard.platform.security.SystemRole.Ident.CourseCreator );
    public static final SystemRole COURSE_SUPPORT = new SystemRole( "COURSE_SUPPORT", blackboard.platform.security.SystemRole.Ident.CourseSupport );
    public static final SystemRole USER = new SystemRole( "USER", blackboard.platform.security.SystemRole.Ident.User );
    public static final SystemRole OBSERVER = new SystemRole( "OBSERVER", blackboard.platform.security.SystemRole.Ident.Observer );
    public static final SystemRole GUEST = new SystemRole( "GUEST", blackboard.platform.security.SystemRole.Ident.Guest );
    /**
     * Because NONE reuses USER's identifier, a lookup by identifier cannot tell the two apart;
     * compare the constants themselves.
     */
    public static final SystemRole NONE = new SystemRole( "NONE", blackboard.platform.security.SystemRole.Ident.User );
    /**
     * DEFAULT is the role a new User starts with.
     */
    public static final SystemRole DEFAULT = (SystemRole) defineDefault( USER );

    private final String _identifier;

    private SystemRole( String fieldName, blackboard.platform.security.SystemRole.Ident ident )
    {
      super( fieldName );
      _identifier = ident.getIdentifier();
    }

    /**
     * Returns the identifier of the role in the system_roles table.
     */
    public String getIdentifier()
    {
      return _identifier;
    }

    public static SystemRole[] getValues()
    {
      return (SystemRole[]) getValues( SystemRole.class );
    }

    public static SystemRole fromFieldName( String fieldName )
    {
      // Looks up by field name, the first constructor argument such as "SYSTEM_ADMIN", not by the
      // table identifier.
      return (SystemRole) fromFieldName( fieldName, SystemRole.class );
    }

    public static SystemRole fromExternalString( String externalString )
    {
      return (SystemRole) fromExternalString( externalString, SystemRole.class );
    }
  }
}
