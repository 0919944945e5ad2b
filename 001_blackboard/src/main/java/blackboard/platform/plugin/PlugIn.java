/*
 * Holds an installed plug-in's record as named values in the inherited _bbAttributes map, keyed by
 * PlugInDef constants. Most getters and setters read or write exactly one key; getUniqueHandle
 * combines two, and a few methods are aliases of others. The constructor seeds every key with a
 * starting value, so a fresh object carries each attribute before any setter runs. The parsed
 * manifest is the one piece kept outside the map, in a transient field. Two nested BbEnum types
 * and one Java enum give the allowed status, deployment and listener values.
 */
package blackboard.platform.plugin;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * An installed plug-in (building block), as stored in the plugins table; the attribute names are
 * those of {@link PlugInDef}. A plug-in is identified by its vendor id and handle.
 */
public class PlugIn extends BbObject
{
  private static final long serialVersionUID = 1L;

  /**
   * The same DataType object is returned by getDataType for every instance.
   */
  public static final DataType DATA_TYPE = new DataType(PlugIn.class);

  /**
   * Availability of the plug-in.
   */
  public static final class Status extends BbEnum
  {
    private static final long serialVersionUID = 1L;

    public static final Status AVAILABLE = new Status("AVAILABLE");
    public static final Status UNAVAILABLE = new Status("UNAVAILABLE");
    /** Installed but switched off by the installation (for example because of a licence). */
    public static final Status INACTIVE = new Status("INACTIVE");
    /** The plug-in could not be read or deployed. */
    public static final Status CORRUPT = new Status("CORRUPT");
    /**
     * Set from defineDefault(UNAVAILABLE); the constructor seeds STATUS with this value, so a new
     * PlugIn starts with it rather than null.
     */
    public static final Status DEFAULT = (Status) defineDefault(UNAVAILABLE);

    /**
     * Private, so the constants declared above are the only Status objects.
     */
    private Status(String fieldName)
    {
      super(fieldName);
    }

    /**
     * Lists the Status constants through the inherited lookup keyed by this class, cast back to
     * the concrete array type.
     */
    public static Status[] getValues()
    {
      return (Status[]) getValues(Status.class);
    }

    /**
     * Maps a stored name such as "CORRUPT" back to its constant through the inherited lookup keyed
     * by this class.
     */
    public static Status fromFieldName(String fieldName)
    {
      return (Status) fromFieldName(fieldName, Status.class);
    }
  }

  /**
   * How the plug-in's web application is deployed.
   */
  public static final class DeployType extends BbEnum
  {
    private static final long serialVersionUID = 1L;

    public static final DeployType JAVA_WEBAPP = new DeployType("JAVA_WEBAPP");
    public static final DeployType JAVA_EXT_WEBAPP = new DeployType("JAVA_EXT_WEBAPP");
    public static final DeployType NET_WEBAPP = new DeployType("NET_WEBAPP");
    /**
     * The constructor seeds DEPLOY_TYPE with this value, so a new PlugIn starts as JAVA_WEBAPP.
     */
    public static final DeployType DEFAULT = (DeployType) defineDefault(JAVA_WEBAPP);

    private DeployType(String fieldName)
    {
      super(fieldName);
    }

    public static DeployType[] getValues()
    {
      return (DeployType[]) getValues(DeployType.class);
    }

    /**
     * Maps a stored name such as "NET_WEBAPP" back to its constant.
     */
    public static DeployType fromFieldName(String fieldName)
    {
      return (DeployType) fromFieldName(fieldName, DeployType.class);
    }
  }

  /**
   * Whether the plug-in's lifecycle listener is run; stored by ordinal.
   */
  public enum ListenerAvailability
  {
    /** The plug-in declares no listener. */
    NONE,
    /**
     * Because values are stored by ordinal, reordering these constants or inserting one before
     * another changes what existing stored values mean.
     */
    ENABLED,
    DISABLED
  }

  /**
   * Parsed manifest of the installed plug-in; set by the code that reads it, not stored.
   */
  private transient PlugInManifest _manifest;

  /**
   * Puts every attribute key in the map up front: text fields and the version start null, the
   * legacy UI, hidden and status-override flags false, signed null, listener NONE, and status and
   * deploy type their declared defaults.
   */
  public PlugIn()
  {
    _bbAttributes.setString(PlugInDef.NAME, null);
    _bbAttributes.setString(PlugInDef.HANDLE, null);
    _bbAttributes.setString(PlugInDef.VENDOR_ID, null);
    _bbAttributes.setString(PlugInDef.VENDOR_NAME, null);
    _bbAttributes.setString(PlugInDef.VENDOR_URL, null);
    _bbAttributes.setString(PlugInDef.VENDOR_DESCRIPTION, null);
    _bbAttributes.setString(PlugInDef.DESCRIPTION, null);
    _bbAttributes.setString(PlugInDef.DEFAULT_LOCALE, null);
    _bbAttributes.setString(PlugInDef.HTTP_ACTION_CONFIG, null);
    _bbAttributes.setString(PlugInDef.HTTP_ACTION_REMOVE, null);
    _bbAttributes.setObject(PlugInDef.VERSION, null);
    _bbAttributes.setString(PlugInDef.PERMISSIONS_STRING, null);
    _bbAttributes.setBoolean(PlugInDef.LEGACY_UI, false);
    _bbAttributes.setBoolean(PlugInDef.HIDDEN, false);
    // The cast selects the Boolean overload, so SIGNED starts as null (not known) rather than
    // false.
    _bbAttributes.setBoolean(PlugInDef.SIGNED, (Boolean) null);
    // A Java enum goes through setJavaEnum, while status and deploy type on the next lines are
    // BbEnum values and use setBbEnum.
    _bbAttributes.setJavaEnum(PlugInDef.LISTENER, ListenerAvailability.NONE);
    _bbAttributes.setBbEnum(PlugInDef.STATUS, Status.DEFAULT);
    _bbAttributes.setBbEnum(PlugInDef.DEPLOY_TYPE, DeployType.DEFAULT);
    _bbAttributes.setBoolean(PlugInDef.STATUS_OVERRIDE, false);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getName()
  {
    return _bbAttributes.getSafeString(PlugInDef.NAME);
  }

  public void setName(String name)
  {
    _bbAttributes.setString(PlugInDef.NAME, name);
  }

  public String getHandle()
  {
    return _bbAttributes.getSafeString(PlugInDef.HANDLE);
  }

  public void setHandle(String handle)
  {
    _bbAttributes.setString(PlugInDef.HANDLE, handle);
  }

  public String getVendorId()
  {
    return _bbAttributes.getSafeString(PlugInDef.VENDOR_ID);
  }

  public void setVendorId(String vendorId)
  {
    _bbAttributes.setString(PlugInDef.VENDOR_ID, vendorId);
  }

  /**
   * @return "[vendor id]-[handle]", the name the plug-in is known by across vendors
   */
  public String getUniqueHandle()
  {
    // Joins the two getters with a dash; vendor "abc" and handle "grader" give "abc-grader".
    return getVendorId() + "-" + getHandle();
  }

  public String getVendorName()
  {
    return _bbAttributes.getSafeString(PlugInDef.VENDOR_NAME);
  }

  public void setVendorName(String vendorName)
  {
    _bbAttributes.setString(PlugInDef.VENDOR_NAME, vendorName);
  }

  public String getVendorURL()
  {
    return _bbAttributes.getSafeString(PlugInDef.VENDOR_URL);
  }

  public void setVendorURL(String vendorUrl)
  {
    _bbAttributes.setString(PlugInDef.VENDOR_URL, vendorUrl);
  }

  public String getVendorDescription()
  {
    return _bbAttributes.getSafeString(PlugInDef.VENDOR_DESCRIPTION);
  }

  public void setVendorDescription(String description)
  {
    _bbAttributes.setString(PlugInDef.VENDOR_DESCRIPTION, description);
  }

  public String getDescription()
  {
    return _bbAttributes.getSafeString(PlugInDef.DESCRIPTION);
  }

  public void setDescription(String description)
  {
    _bbAttributes.setString(PlugInDef.DESCRIPTION, description);
  }

  public String getDefaultLocale()
  {
    return _bbAttributes.getString(PlugInDef.DEFAULT_LOCALE);
  }

  public void setDefaultLocale(String locale)
  {
    _bbAttributes.setString(PlugInDef.DEFAULT_LOCALE, locale);
  }

  public String getHttpActionConfig()
  {
    return _bbAttributes.getString(PlugInDef.HTTP_ACTION_CONFIG);
  }

  public void setHttpActionConfig(String url)
  {
    _bbAttributes.setString(PlugInDef.HTTP_ACTION_CONFIG, url);
  }

  public String getHttpActionRemove()
  {
    return _bbAttributes.getString(PlugInDef.HTTP_ACTION_REMOVE);
  }

  public void setHttpActionRemove(String url)
  {
    _bbAttributes.setString(PlugInDef.HTTP_ACTION_REMOVE, url);
  }

  public Version getVersion()
  {
    // The map holds VERSION as a plain object; the cast succeeds because the constructor stores
    // null and setVersion stores only a Version.
    return (Version) _bbAttributes.getObject(PlugInDef.VERSION);
  }

  public void setVersion(Version version)
  {
    _bbAttributes.setObject(PlugInDef.VERSION, version);
  }

  public String getPermissionsString()
  {
    return _bbAttributes.getString(PlugInDef.PERMISSIONS_STRING);
  }

  public void setPermissionsString(String permissions)
  {
    _bbAttributes.setString(PlugInDef.PERMISSIONS_STRING, permissions);
  }

  public boolean getLegacyUi()
  {
    return _bbAttributes.getSafeBoolean(PlugInDef.LEGACY_UI);
  }

  public void setLegacyUi(boolean legacyUi)
  {
    _bbAttributes.setBoolean(PlugInDef.LEGACY_UI, legacyUi);
  }

  public boolean getHidden()
  {
    return _bbAttributes.getSafeBoolean(PlugInDef.HIDDEN);
  }

  public void setHidden(boolean hidden)
  {
    _bbAttributes.setBoolean(PlugInDef.HIDDEN, hidden);
  }

  /**
   * @return whether the plug-in is signed; null when not known
   */
  public Boolean isSigned()
  {
    return _bbAttributes.getBoolean(PlugInDef.SIGNED);
  }

  public Boolean getSigned()
  {
    // Bean-style alias of isSigned; both read the same SIGNED key.
    return isSigned();
  }

  public void setSigned(Boolean signed)
  {
    _bbAttributes.setBoolean(PlugInDef.SIGNED, signed);
  }

  public ListenerAvailability getListener()
  {
    // Cast back from the generic enum getter; the constructor and setListener store only
    // ListenerAvailability values here.
    return (ListenerAvailability) _bbAttributes.getJavaEnum(PlugInDef.LISTENER);
  }

  public void setListener(ListenerAvailability listener)
  {
    _bbAttributes.setJavaEnum(PlugInDef.LISTENER, listener);
  }

  public Status getStatus()
  {
    // Cast back from the generic BbEnum getter; the constructor and setStatus store only Status
    // values under this key.
    return (Status) _bbAttributes.getBbEnum(PlugInDef.STATUS);
  }

  public void setStatus(Status status)
  {
    _bbAttributes.setBbEnum(PlugInDef.STATUS, status);
  }

  public DeployType getDeployType()
  {
    // Cast back from the generic BbEnum getter; the constructor and setDeployType store only
    // DeployType values under this key.
    return (DeployType) _bbAttributes.getBbEnum(PlugInDef.DEPLOY_TYPE);
  }

  public void setDeployType(DeployType deployType)
  {
    _bbAttributes.setBbEnum(PlugInDef.DEPLOY_TYPE, deployType);
  }

  /**
   * @return true when an administrator set the status by hand
   */
  public boolean getStatusOverride()
  {
    return _bbAttributes.getSafeBoolean(PlugInDef.STATUS_OVERRIDE);
  }

  public void setStatusOverride(boolean override)
  {
    _bbAttributes.setBoolean(PlugInDef.STATUS_OVERRIDE, override);
  }

  /**
   * @return the parsed manifest, when it has been read
   */
  public PlugInManifest getManifest()
  {
    return _manifest;
  }

  public void setManifest(PlugInManifest manifest)
  {
    // Kept outside _bbAttributes; being transient, it is null again after Java deserialization and
    // must be set anew.
    _manifest = manifest;
  }

  /**
   * @return true when the plug-in's pages use the classic user interface (see {@link #getLegacyUi()})
   */
  public boolean isLegacyUi()
  {
    // Alias of getLegacyUi; both read the LEGACY_UI key.
    return getLegacyUi();
  }
}
