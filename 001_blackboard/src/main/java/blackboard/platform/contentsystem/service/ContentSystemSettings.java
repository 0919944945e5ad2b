package blackboard.platform.contentsystem.service;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.BbServiceManager;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManagerFactory;

/**
 * Settings of the content system: whether it can be used at all, and which of its tools are
 * turned on.
 */
public final class ContentSystemSettings
{
  private ContentSystemSettings()
  {
  }

  /**
   * @return true when the content system is licensed, its service is running and it is enabled
   */
  public static boolean isContentSystemAvailable()
  {
    // The checks must run in this order. The Ex service is looked up only after the license and
    // the service's initialization are confirmed, so isContentSystemEnabled is never asked of a
    // service that has not started.
    if ( !LicenseManagerFactory.getInstance().isLicensed( LicenseComponent.ENTERPRISE_CONTENT_SYSTEM ) )
    {
      return false;
    }
    if ( !BbServiceManager.isServiceInitialized( ContentSystemServiceEx.class.getName() ) )
    {
      return false;
    }
    return ContentSystemServiceExFactory.getInstance().isContentSystemEnabled();
  }

  /**
   * The tools of the content system that an administrator turns on or off. A tool is on until it
   * is turned off; its setting is kept in the system registry.
   */
  public enum Tool
  {
    /**
     * These keys name stored registry values. Changing one makes settings saved under the old key
     * be ignored, and the tool reads as on again.
     */
    Portfolio( "cs_tool_portfolio_enabled" ),
    Metadata( "cs_tool_metadata_enabled" );

    private final String _registryKey;

    Tool( String registryKey )
    {
      _registryKey = registryKey;
    }

    /**
     * @return the system registry key of the tool's on/off setting
     */
    public String getRegistryKey()
    {
      return _registryKey;
    }

    /**
     * @return whether the tool is turned on (whether or not the content system is available)
     */
    public boolean isEnabled()
    {
      // The default is true, so a key missing from the registry reads as turned on.
      return SystemRegistryUtil.getBoolean( _registryKey, true );
    }

    public void setEnabled( boolean enabled )
    {
      SystemRegistryUtil.setBoolean( _registryKey, enabled );
    }

    /**
     * @return true when the content system is available and the tool is turned on
     */
    public boolean isAvailable()
    {
      // isContentSystemAvailable runs first and short-circuits, so the registry is read only when
      // the system is available.
      return isContentSystemAvailable() && isEnabled();
    }
  }
}
