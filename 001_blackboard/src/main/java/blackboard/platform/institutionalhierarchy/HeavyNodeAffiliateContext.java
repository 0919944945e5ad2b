package blackboard.platform.institutionalhierarchy;

import blackboard.platform.institutionalhierarchy.service.Node;

/**
 * A stored affiliate value together with the node that holds it.
 */
public class HeavyNodeAffiliateContext
{
  private final NodeAffiliateContext _context;
  private final Node _node;

  /**
   * Nothing is checked; the getters return whatever was passed, null included.
   */
  public HeavyNodeAffiliateContext(NodeAffiliateContext context, Node node)
  {
    _context = context;
    _node = node;
  }

  public NodeAffiliateContext getContext()
  {
    return _context;
  }

  public Node getNode()
  {
    return _node;
  }
}
