package blackboard.platform.install;

import java.util.List;

/**
 * Reads the install and upgrade history of the installation.
 */
public interface SystemHistoryManager
{
  /**
   * @return every entry, newest first, without checking the caller's entitlements
   */
  List<SystemHistoryEntry> getSystemHistoryNoEntitlementCheck();
}
