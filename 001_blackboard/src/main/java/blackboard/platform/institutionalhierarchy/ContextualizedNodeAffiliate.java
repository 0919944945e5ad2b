package blackboard.platform.institutionalhierarchy;

import blackboard.platform.institutionalhierarchy.service.Node;

/**
 * An affiliate as it applies at some node: the affiliate, the stored value it comes from (which
 * may belong to an ancestor of that node) and the node that holds that value.
 *
 * @param <T> the affiliate type
 */
public class ContextualizedNodeAffiliate<T extends NodeAffiliate>
{
  private final T _nodeAffiliate;
  private final NodeAffiliateContext _context;
  /**
   * May be an ancestor of the node that was asked about, when the value is inherited.
   */
  private final Node _node;

  public ContextualizedNodeAffiliate(T nodeAffiliate, NodeAffiliateContext context, Node node)
  {
    _nodeAffiliate = nodeAffiliate;
    _context = context;
    _node = node;
  }

  /**
   * Copies the holder; the affiliate, value and node objects are shared.
   */
  public ContextualizedNodeAffiliate(ContextualizedNodeAffiliate<T> other)
  {
    // Only references are copied; a change to the shared context through either holder shows in
    // both.
    this(other._nodeAffiliate, other._context, other._node);
  }

  public T getNodeAffiliate()
  {
    return _nodeAffiliate;
  }

  public NodeAffiliateContext getContext()
  {
    return _context;
  }

  /**
   * @return the node that holds the value
   */
  public Node getNode()
  {
    return _node;
  }
}
