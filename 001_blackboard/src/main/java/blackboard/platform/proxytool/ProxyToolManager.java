package blackboard.platform.proxytool;

import blackboard.persist.Id;
import blackboard.platform.proxytool.dao.ProxyLink;
import blackboard.platform.proxytool.dao.ProxyTool;

/**
 * Manages the registered proxy tools and the links they register.
 */
public interface ProxyToolManager
{
  /**
   * @return the proxy tool, or null when there is none with that id
   */
  ProxyTool loadToolById(Id proxyToolId);

  /**
   * @return the proxy tool that authenticates as the web service client, or null
   */
  ProxyTool loadToolByWsClientId(Id wsClientId);

  /**
   * @param proxyToolId the tool
   * @param linkType type of link, e.g. "course-copied" or "ping"
   * @param contentHandlerId content handler the link belongs to; null for links of no handler
   * @return the link, or null when the tool registered none of that type
   */
  ProxyLink loadLinkByType(Id proxyToolId, String linkType, Id contentHandlerId);

  /**
   * Stores the tool's fields.
   */
  void saveTool(ProxyTool proxyTool);

  /**
   * @return the operational state of the tool, as a short code
   */
  String getState(Id proxyToolId);
}
