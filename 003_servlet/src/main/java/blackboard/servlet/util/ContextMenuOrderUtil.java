package blackboard.servlet.util;

import blackboard.data.registry.SystemRegistryUtil;

/**
 * The order an administrator set for the entries of a context menu: a comma separated list of entry
 * ids kept in the system registry under "context_menu_order." plus the menu's key.
 */
public final class ContextMenuOrderUtil
{
  /** Prefix of the registry keys. */
  public static final String KEY_PREFIX = "context_menu_order.";

  /**
   * One instance with no state; every call reads the registry anew.
   */
  private static final ContextMenuOrderUtil INSTANCE = new ContextMenuOrderUtil();

  public static ContextMenuOrderUtil getInstance()
  {
    return INSTANCE;
  }

  private ContextMenuOrderUtil()
  {
  }

  /**
   * @param menuKey the menu's key (e.g. "webapps.blackboard.content.list.menu")
   * @return the entry ids in order, or null when no order is set (the entries keep their own order)
   */
  public String getOrder(String menuKey)
  {
    // E.g. menu key "list.menu" reads registry key "context_menu_order.list.menu". No entry gives
    // null.
    return SystemRegistryUtil.getString(KEY_PREFIX + menuKey, null);
  }
}
