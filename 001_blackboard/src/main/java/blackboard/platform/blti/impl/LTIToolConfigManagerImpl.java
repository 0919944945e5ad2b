/*
 * Loads tool configurations by tool proxy id, passing each call straight to the LTIToolConfigDAO
 * singleton.
 */
package blackboard.platform.blti.impl;

import blackboard.data.blti.LTIToolConfig;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.blti.LTIToolConfigDAO;
import blackboard.platform.blti.LTIToolConfigManager;

/**
 * Implementation of {@link LTIToolConfigManager} over {@link LTIToolConfigDAO}.
 */
public class LTIToolConfigManagerImpl implements LTIToolConfigManager
{
  @Override
  public LTIToolConfig loadByToolProxyId(Id toolProxyId) throws KeyNotFoundException
  {
    // The DAO's result, or its KeyNotFoundException, reaches the caller unchanged.
    return LTIToolConfigDAO.getInstance().loadByToolProxyId(toolProxyId);
  }
}
