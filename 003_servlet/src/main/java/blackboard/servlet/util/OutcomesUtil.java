package blackboard.servlet.util;

import blackboard.util.StringUtil;

/**
 * Helpers for the outcomes assessment tool's pages.
 */
public final class OutcomesUtil
{
  /**
   * Handle prefix of the navigation items of the outcomes tool's system administration pages. Those
   * pages are reached from the outcomes tool itself, not from the administrator's tool lists.
   */
  public static final String OUTCOMES_ADMIN_HANDLE_PREFIX = "admin_outcomes";

  private OutcomesUtil()
  {
  }

  /**
   * @param internalHandle a navigation item's handle
   * @return true when the item is a system administration page of the outcomes tool
   */
  public static boolean isOutcomesSystemAdminPageNavItem(String internalHandle)
  {
    // Null or empty gives false. A case-sensitive prefix match: "admin_outcomes_settings" matches,
    // "Admin_outcomes" does not.
    return StringUtil.notEmpty(internalHandle) && internalHandle.startsWith(OUTCOMES_ADMIN_HANDLE_PREFIX);
  }
}
