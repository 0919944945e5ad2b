/*
 * NavigationApplication keeps one tool's stored attributes in the _bbAttributes map inherited from
 * BbObject, and every getter and setter reads or writes one entry by its string key. The
 * constructor seeds each key the accessors use, so a new object has a defined value everywhere
 * before any setter runs. Availability is kept as an Availability value for each of three levels
 * (system, course, organization) and each of three switches (tool, guest, observer). Group
 * availability is kept as plain booleans instead. The boolean setters go through switched so that
 * flipping a switch on or off keeps whether that setting is locked. Labels are resolved at display
 * time against the tool_links bundle.
 */
package blackboard.data.navigation;

import blackboard.data.BbObject;
import blackboard.data.course.Course;
import blackboard.data.navigation.ToolSettings.Availability;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.rest.receipt.LocalizableMessage;

/**
 * A tool (application) of the platform, such as discussion boards or blogs: its handle, labels
 * and icons, where it may be used (system, course, organization, group), and its availability
 * settings at system, course and organization level.
 */
public class NavigationApplication extends BbObject
{
  private static final long serialVersionUID = 627160209401227229L;

  /**
   * Returned by getDataType, so code that handles BbObjects generically can tell which kind of
   * object it holds.
   */
  public static final DataType DATA_TYPE = new DataType( NavigationApplication.class );

  public NavigationApplication()
  {
    // Each key string here must match the one its accessor uses exactly, because a misspelt key
    // reads or writes a separate entry that no getter sees.
    _bbAttributes.setString( "Application", null );
    _bbAttributes.setString( "Name", null );
    _bbAttributes.setString( "Label", null );
    _bbAttributes.setString( "Description", null );
    _bbAttributes.setString( "LargeIcon", null );
    _bbAttributes.setString( "SmallIcon", null );
    _bbAttributes.setString( "TreeIcon", null );
    // The plug-in and LTI placement ids start as Id.UNSET_ID and are read through getSafeId, while
    // ProxyToolId starts as null and getProxyToolId returns the raw entry, so callers of that
    // getter must handle null.
    _bbAttributes.setId( "BasicLTIPlacementId", Id.UNSET_ID );
    _bbAttributes.setId( "PlugInId", Id.UNSET_ID );
    _bbAttributes.setId( "ProxyToolId", null );
    // Mask(0) has no bits set, so isSet returns false for any nonzero argument on a new object.
    _bbAttributes.setObject( "IsEnabledMask", new Mask( 0 ) );
    // The four scope flags start false, so a new tool claims no place of use until one is set;
    // getCanAllowGuest and getCanAllowObserver depend on the course and organization flags.
    _bbAttributes.setBoolean( "IsSystemTool", false );
    _bbAttributes.setBoolean( "IsCourseTool", false );
    _bbAttributes.setBoolean( "IsOrgTool", false );
    _bbAttributes.setBoolean( "IsGroupTool", false );
    _bbAttributes.setBoolean( "IsDisabled", false );
    // Each level's tool switch starts as DefaultOn and its guest and observer switches start as
    // DefaultOff. The boolean setters below change only the on/off part of these values.
    _bbAttributes.setJavaEnum( "SystemEnabledStatus", Availability.DefaultOn );
    _bbAttributes.setJavaEnum( "SystemGuestAccessEnabledStatus", Availability.DefaultOff );
    _bbAttributes.setJavaEnum( "SystemObserverAccessEnabledStatus", Availability.DefaultOff );
    _bbAttributes.setJavaEnum( "CourseEnabledStatus", Availability.DefaultOn );
    _bbAttributes.setJavaEnum( "CourseGuestAccessEnabledStatus", Availability.DefaultOff );
    _bbAttributes.setJavaEnum( "CourseObserverAccessEnabledStatus", Availability.DefaultOff );
    _bbAttributes.setJavaEnum( "OrgEnabledStatus", Availability.DefaultOn );
    _bbAttributes.setJavaEnum( "OrgGuestAccessEnabledStatus", Availability.DefaultOff );
    _bbAttributes.setJavaEnum( "OrgObserverAccessEnabledStatus", Availability.DefaultOff );
    // Group settings are plain booleans with no lock. Groups of courses and organizations start
    // with the tool available, but without guest or observer access.
    _bbAttributes.setBoolean( "CourseGroupEnabled", true );
    _bbAttributes.setBoolean( "CourseGroupGuestAccessEnabled", false );
    _bbAttributes.setBoolean( "CourseGroupObserverAccessEnabled", false );
    _bbAttributes.setBoolean( "OrgGroupEnabled", true );
    _bbAttributes.setBoolean( "OrgGroupGuestAccessEnabled", false );
    _bbAttributes.setBoolean( "OrgGroupObserverAccessEnabled", false );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Returns the handle of the application, such as "discussion_board".
   */
  public String getApplication()
  {
    return _bbAttributes.getString( "Application" );
  }

  public void setApplication( String application )
  {
    _bbAttributes.setString( "Application", application );
  }

  public String getName()
  {
    return _bbAttributes.getString( "Name" );
  }

  public void setName( String name )
  {
    _bbAttributes.setString( "Name", name );
  }

  public String getLabel()
  {
    return _bbAttributes.getString( "Label" );
  }

  public void setLabel( String label )
  {
    _bbAttributes.setString( "Label", label );
  }

  public String getDescription()
  {
    return _bbAttributes.getString( "Description" );
  }

  public void setDescription( String description )
  {
    _bbAttributes.setString( "Description", description );
  }

  public String getLargeIcon()
  {
    return _bbAttributes.getString( "LargeIcon" );
  }

  public void setLargeIcon( String largeIcon )
  {
    _bbAttributes.setString( "LargeIcon", largeIcon );
  }

  public String getSmallIcon()
  {
    return _bbAttributes.getString( "SmallIcon" );
  }

  public void setSmallIcon( String smallIcon )
  {
    _bbAttributes.setString( "SmallIcon", smallIcon );
  }

  public String getTreeIcon()
  {
    return _bbAttributes.getString( "TreeIcon" );
  }

  public void setTreeIcon( String treeIcon )
  {
    _bbAttributes.setString( "TreeIcon", treeIcon );
  }

  public Id getBasicLTIPlacementId()
  {
    return _bbAttributes.getSafeId( "BasicLTIPlacementId" );
  }

  public void setBasicLTIPlacementId( Id basicLTIPlacementId )
  {
    _bbAttributes.setId( "BasicLTIPlacementId", basicLTIPlacementId );
  }

  /**
   * Returns the id of the proxy tool that provides the application, or null.
   */
  public Id getProxyToolId()
  {
    return _bbAttributes.getId( "ProxyToolId" );
  }

  public void setProxyToolId( Id proxyToolId )
  {
    _bbAttributes.setId( "ProxyToolId", proxyToolId );
  }

  public Id getPlugInId()
  {
    return _bbAttributes.getSafeId( "PlugInId" );
  }

  public void setPlugInId( Id plugInId )
  {
    _bbAttributes.setId( "PlugInId", plugInId );
  }

  public Mask getIsEnabledMask()
  {
    // The cast relies on only Mask objects being stored under this key, which the constructor and
    // setIsEnabledMask keep. Mask's value is final, so the returned object can be shared without
    // its flags changing.
    return (Mask) _bbAttributes.getObject( "IsEnabledMask" );
  }

  public void setIsEnabledMask( Mask isEnabledMask )
  {
    _bbAttributes.setObject( "IsEnabledMask", isEnabledMask );
  }

  public boolean isSystemTool()
  {
    return _bbAttributes.getSafeBoolean( "IsSystemTool" );
  }

  public void setIsSystemTool( boolean isSystemTool )
  {
    _bbAttributes.setBoolean( "IsSystemTool", isSystemTool );
  }

  public boolean isCourseTool()
  {
    return _bbAttributes.getSafeBoolean( "IsCourseTool" );
  }

  public void setIsCourseTool( boolean isCourseTool )
  {
    _bbAttributes.setBoolean( "IsCourseTool", isCourseTool );
  }

  public boolean isOrgTool()
  {
    return _bbAttributes.getSafeBoolean( "IsOrgTool" );
  }

  public void setIsOrgTool( boolean isOrgTool )
  {
    _bbAttributes.setBoolean( "IsOrgTool", isOrgTool );
  }

  public boolean isGroupTool()
  {
    return _bbAttributes.getSafeBoolean( "IsGroupTool" );
  }

  public void setIsGroupTool( boolean isGroupTool )
  {
    _bbAttributes.setBoolean( "IsGroupTool", isGroupTool );
  }

  public boolean isDisabled()
  {
    return _bbAttributes.getSafeBoolean( "IsDisabled" );
  }

  public void setIsDisabled( boolean isDisabled )
  {
    _bbAttributes.setBoolean( "IsDisabled", isDisabled );
  }

  public Availability getSystemEnabledStatus()
  {
    // The status setters accept null and this cast then returns null, a case that switched,
    // isCourseEnabled and isOrgEnabled all allow for.
    return (Availability) _bbAttributes.getJavaEnum( "SystemEnabledStatus" );
  }

  public void setSystemEnabledStatus( Availability systemEnabledStatus )
  {
    _bbAttributes.setJavaEnum( "SystemEnabledStatus", systemEnabledStatus );
  }

  public Availability getSystemGuestAccessEnabledStatus()
  {
    return (Availability) _bbAttributes.getJavaEnum( "SystemGuestAccessEnabledStatus" );
  }

  public void setSystemGuestAccessEnabledStatus( Availability systemGuestAccessEnabledStatus )
  {
    _bbAttributes.setJavaEnum( "SystemGuestAccessEnabledStatus", systemGuestAccessEnabledStatus );
  }

  public Availability getSystemObserverAccessEnabledStatus()
  {
    return (Availability) _bbAttributes.getJavaEnum( "SystemObserverAccessEnabledStatus" );
  }

  public void setSystemObserverAccessEnabledStatus( Availability systemObserverAccessEnabledStatus )
  {
    _bbAttributes.setJavaEnum( "SystemObserverAccessEnabledStatus", systemObserverAccessEnabledStatus );
  }

  public Availability getCourseEnabledStatus()
  {
    return (Availability) _bbAttributes.getJavaEnum( "CourseEnabledStatus" );
  }

  public void setCourseEnabledStatus( Availability courseEnabledStatus )
  {
    _bbAttributes.setJavaEnum( "CourseEnabledStatus", courseEnabledStatus );
  }

  public Availability getCourseGuestAccessEnabledStatus()
  {
    return (Availability) _bbAttributes.getJavaEnum( "CourseGuestAccessEnabledStatus" );
  }

  public void setCourseGuestAccessEnabledStatus( Availability courseGuestAccessEnabledStatus )
  {
    _bbAttributes.setJavaEnum( "CourseGuestAccessEnabledStatus", courseGuestAccessEnabledStatus );
  }

  public Availability getCourseObserverAccessEnabledStatus()
  {
    return (Availability) _bbAttributes.getJavaEnum( "CourseObserverAccessEnabledStatus" );
  }

  public void setCourseObserverAccessEnabledStatus( Availability courseObserverAccessEnabledStatus )
  {
    _bbAttributes.setJavaEnum( "CourseObserverAccessEnabledStatus", courseObserverAccessEnabledStatus );
  }

  public Availability getOrgEnabledStatus()
  {
    return (Availability) _bbAttributes.getJavaEnum( "OrgEnabledStatus" );
  }

  public void setOrgEnabledStatus( Availability orgEnabledStatus )
  {
    _bbAttributes.setJavaEnum( "OrgEnabledStatus", orgEnabledStatus );
  }

  public Availability getOrgGuestAccessEnabledStatus()
  {
    return (Availability) _bbAttributes.getJavaEnum( "OrgGuestAccessEnabledStatus" );
  }

  public void setOrgGuestAccessEnabledStatus( Availability orgGuestAccessEnabledStatus )
  {
    _bbAttributes.setJavaEnum( "OrgGuestAccessEnabledStatus", orgGuestAccessEnabledStatus );
  }

  public Availability getOrgObserverAccessEnabledStatus()
  {
    return (Availability) _bbAttributes.getJavaEnum( "OrgObserverAccessEnabledStatus" );
  }

  public void setOrgObserverAccessEnabledStatus( Availability orgObserverAccessEnabledStatus )
  {
    _bbAttributes.setJavaEnum( "OrgObserverAccessEnabledStatus", orgObserverAccessEnabledStatus );
  }

  /**
   * Returns the availability with the given on/off state and the lock of the current one.
   */
  private static Availability switched( Availability current, boolean on )
  {
    // The lock state is taken from the current value, and a null current value counts as unlocked.
    // For example, with a locked current value and on=false, this asks for getAvailability(false,
    // true), so only the on/off part changes.
    return Availability.getAvailability( on, current != null && current.isLocked() );
  }

  /**
   * Turns the tool on or off at system level, keeping whether the setting is locked.
   */
  public void setSystemEnabledStatus( boolean enabled )
  {
    // Reads the current status before writing the new one. This read-then-write is why an existing
    // lock survives; calling setSystemEnabledStatus(Availability) directly would replace the lock
    // as well.
    setSystemEnabledStatus( switched( getSystemEnabledStatus(), enabled ) );
  }

  public void setSystemGuestAccessEnabled( boolean enabled )
  {
    setSystemGuestAccessEnabledStatus( switched( getSystemGuestAccessEnabledStatus(), enabled ) );
  }

  public void setSystemObserverAccessEnabled( boolean enabled )
  {
    setSystemObserverAccessEnabledStatus( switched( getSystemObserverAccessEnabledStatus(), enabled ) );
  }

  /**
   * Returns whether the tool is on in courses (locked or by default).
   */
  public boolean isCourseEnabled()
  {
    // A null status counts as off, so a course setting that was never stored or was cleared reads
    // as disabled rather than throwing.
    Availability status = getCourseEnabledStatus();
    return status != null && status.isOn();
  }

  public void setCourseGuestAccessEnabled( boolean enabled )
  {
    setCourseGuestAccessEnabledStatus( switched( getCourseGuestAccessEnabledStatus(), enabled ) );
  }

  public void setCourseObserverAccessEnabled( boolean enabled )
  {
    setCourseObserverAccessEnabledStatus( switched( getCourseObserverAccessEnabledStatus(), enabled ) );
  }

  /**
   * Returns whether the tool is on in organizations (locked or by default).
   */
  public boolean isOrgEnabled()
  {
    Availability status = getOrgEnabledStatus();
    return status != null && status.isOn();
  }

  public void setOrgGuestAccessEnabled( boolean enabled )
  {
    setOrgGuestAccessEnabledStatus( switched( getOrgGuestAccessEnabledStatus(), enabled ) );
  }

  public void setOrgObserverAccessEnabled( boolean enabled )
  {
    setOrgObserverAccessEnabledStatus( switched( getOrgObserverAccessEnabledStatus(), enabled ) );
  }

  /**
   * Returns whether a group tool is available to the groups of courses.
   */
  public boolean isCourseGroupEnabled()
  {
    return _bbAttributes.getSafeBoolean( "CourseGroupEnabled" );
  }

  public void setCourseGroupEnabled( boolean enabled )
  {
    _bbAttributes.setBoolean( "CourseGroupEnabled", enabled );
  }

  public boolean isCourseGroupGuestAccessEnabled()
  {
    return _bbAttributes.getSafeBoolean( "CourseGroupGuestAccessEnabled" );
  }

  public void setCourseGroupGuestAccessEnabled( boolean enabled )
  {
    _bbAttributes.setBoolean( "CourseGroupGuestAccessEnabled", enabled );
  }

  public boolean isCourseGroupObserverAccessEnabled()
  {
    return _bbAttributes.getSafeBoolean( "CourseGroupObserverAccessEnabled" );
  }

  public void setCourseGroupObserverAccessEnabled( boolean enabled )
  {
    _bbAttributes.setBoolean( "CourseGroupObserverAccessEnabled", enabled );
  }

  /**
   * Returns whether a group tool is available to the groups of organizations.
   */
  public boolean isOrgGroupEnabled()
  {
    return _bbAttributes.getSafeBoolean( "OrgGroupEnabled" );
  }

  public void setOrgGroupEnabled( boolean enabled )
  {
    _bbAttributes.setBoolean( "OrgGroupEnabled", enabled );
  }

  public boolean isOrgGroupGuestAccessEnabled()
  {
    return _bbAttributes.getSafeBoolean( "OrgGroupGuestAccessEnabled" );
  }

  public void setOrgGroupGuestAccessEnabled( boolean enabled )
  {
    _bbAttributes.setBoolean( "OrgGroupGuestAccessEnabled", enabled );
  }

  public boolean isOrgGroupObserverAccessEnabled()
  {
    return _bbAttributes.getSafeBoolean( "OrgGroupObserverAccessEnabled" );
  }

  public void setOrgGroupObserverAccessEnabled( boolean enabled )
  {
    _bbAttributes.setBoolean( "OrgGroupObserverAccessEnabled", enabled );
  }

  /**
   * Returns whether the tool may be opened to guests (it is not a system-only tool).
   */
  public boolean getCanAllowGuest()
  {
    // Guest access is possible only for course or organization tools. A tool flagged only as a
    // system or group tool returns false even if its guest statuses are on.
    return isCourseTool() || isOrgTool();
  }

  /**
   * Returns whether the tool may be opened to observers (it is not a system-only tool).
   */
  public boolean getCanAllowObserver()
  {
    // Uses the same test as getCanAllowGuest, so the two answers always agree for a given set of
    // scope flags.
    return isCourseTool() || isOrgTool();
  }

  /**
   * Returns the name of the application: its name when set, else its handle.
   */
  public String getApplicationName()
  {
    // Only null falls back to the handle. An empty name is returned as it is.
    String name = getName();
    return name != null ? name : getApplication();
  }

  /**
   * Returns the label shown for the application in a course of the given service level. The
   * label is a key of the tool_links bundle when the bundle has it, else the text itself;
   * organizations (COMMUNITY) first try the key with the suffix ".org".
   */
  public String getLabel( Course.ServiceLevel serviceLevel )
  {
    // Without a label, the application name is used (itself falling back to the handle), and the
    // bundle is not consulted.
    String label = getLabel();
    if ( label == null )
    {
      return getApplicationName();
    }
    // Only organizations, which have the COMMUNITY service level, try the ".org" key first. For a
    // label "blogs" this looks up "blogs.org", and a result that is null or equal to the key
    // itself counts as not found, falling through to the plain key.
    if ( Course.ServiceLevel.COMMUNITY.equals( serviceLevel ) )
    {
      String orgLabel = blackboard.util.BundleUtil.getMessage( "tool_links", label + ".org" );
      if ( orgLabel != null && !orgLabel.equals( label + ".org" ) )
      {
        return orgLabel;
      }
    }
    // For courses, and for organizations without an ".org" entry, the label itself is the key. A
    // null result yields the label text as it is, so a label that is not a bundle key is shown
    // literally.
    String text = blackboard.util.BundleUtil.getMessage( "tool_links", label );
    return text != null ? text : label;
  }

  /**
   * Returns the label for the given service level as a message to be localized when shown.
   */
  public LocalizableMessage getLabelAsMessage( Course.ServiceLevel serviceLevel )
  {
    return new LocalizableMessage();
  }
}
