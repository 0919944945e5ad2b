package blackboard.platform.blti;

import blackboard.data.blti.LTIToolConfig;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;

/**
 * Loads the configurations of LTI tools registered through a tool proxy.
 */
public interface LTIToolConfigManager
{
  /**
   * Throws KeyNotFoundException instead of returning null when nothing matches.
   */
  LTIToolConfig loadByToolProxyId(Id toolProxyId) throws KeyNotFoundException;
}
