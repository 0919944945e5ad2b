package blackboard.platform.vxi;

import blackboard.platform.upgrade.UpgradeListener;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;

/**
 * Sets the VIHosts table to match the instance values of the brand master
 */
public class VIHostUpgradeListener implements UpgradeListener
{
  @Override
  public UpgradeListenerRunPolicy runPolicy ()
  {
    // RunOnce, together with the tracking key below, means the sync runs a single time per
    // installation and not on every upgrade.
    return UpgradeListenerRunPolicy.RunOnce;
  }

  @Override
  public String getRegistryTrackingKey ()
  {
    // This key is recorded to mark the listener as run, so changing it would cause the listener to
    // run again.
    return "VIHostUpgradeListener";
  }

  /**
   * This listener will sync the VIHosts table to the brand master  upon upgrade
   */
  @Override
  public void onUpgradeComplete () throws Exception
  {
    //Existing virtual host table needs to match the brand master
    VirtualInstallationManagerFactory.getInstance().syncVirtualHostWithBrandVirtualHost();
  }
}
