/*
 * Names the properties of the plug-in data definition as string keys, one per plug-in attribute,
 * on top of those inherited from BbObjectDef. Interface fields are implicitly static and final, so
 * these act as shared constants.
 */
package blackboard.platform.plugin;

import blackboard.data.BbObjectDef;

/**
 * This interface contains key string constants for the plug-in data definition
 */
public interface PlugInDef
    extends BbObjectDef
{
  /**
   * Each value spells out its property name in mixed case and matches its constant's name, apart
   * from the trailing word of PERMISSIONS_STRING.
   */
  public static final String DEFAULT_LOCALE = "DefaultLocale";
  public static final String DEPLOY_TYPE = "DeployType";
  public static final String DESCRIPTION = "Description";
  public static final String HANDLE = "Handle";
  public static final String NAME = "Name";
  public static final String LISTENER = "Listener";
  public static final String PERMISSIONS_STRING = "PermissionsString";
  public static final String SIGNED = "Signed";
  public static final String STATUS = "Status";
  public static final String VENDOR_DESCRIPTION = "VendorDescription";
  public static final String VENDOR_ID = "VendorId";
  public static final String VENDOR_NAME = "VendorName";
  public static final String VENDOR_URL = "VendorURL";
  public static final String VERSION = "Version";
  /**
   * Keys for the HTTP actions a plug-in offers for configuring and removing it.
   */
  public static final String HTTP_ACTION_CONFIG = "HttpActionConfig";
  public static final String HTTP_ACTION_REMOVE = "HttpActionRemove";
  public static final String AVAILABLE = "Available";
  public static final String HIDDEN = "Hidden";
  public static final String LEGACY_UI = "LegacyUi";
  public static final String STATUS_OVERRIDE = "StatusOverride";

}
