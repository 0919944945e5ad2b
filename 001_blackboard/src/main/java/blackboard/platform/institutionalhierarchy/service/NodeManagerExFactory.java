package blackboard.platform.institutionalhierarchy.service;

import blackboard.platform.institutionalhierarchy.NodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliateModule;
import blackboard.platform.institutionalhierarchy.service.impl.NodeAffiliateManagerImpl;

/**
 * Hands out the affiliate managers of the institutional hierarchy, one for each kind of affiliate
 * (given by its module).
 */
public class NodeManagerExFactory
{
  private NodeManagerExFactory()
  {
  }

  /**
   * @param module describes the kind of affiliate
   * @return a manager of that kind of affiliate
   */
  public static <T extends NodeAffiliate> NodeAffiliateManager<T> getAffiliateManager(NodeAffiliateModule<T> module)
  {
    // A new manager on every call; managers are never shared, even for the same module.
    return new NodeAffiliateManagerImpl<T>(module);
  }

  /**
   * @param module describes the kind of affiliate
   * @return a manager of that kind of affiliate with the saving and lock override operations
   */
  public static <T extends NodeAffiliate> NodeAffiliateManagerEx<T> getAffiliateManagerEx(NodeAffiliateModule<T> module)
  {
    // Same implementation as getAffiliateManager; this return type also exposes saving and the
    // lock override operations.
    return new NodeAffiliateManagerImpl<T>(module);
  }
}
