package blackboard.platform.institutionalhierarchy;

import blackboard.data.Identifiable;
import blackboard.platform.institutionalhierarchy.service.Node;

import java.util.List;

/**
 * An object (course, organization, user) associated with nodes of the institutional hierarchy,
 * with the nodes it is associated with.
 *
 * @param <T> type of the object
 */
public class AssociatedNodeObject<T extends Identifiable>
{
  private final T _object;
  private final List<Node> _nodes;

  /**
   * @param nodes the nodes the object is associated with; null when none was found
   */
  public AssociatedNodeObject(T object, List<Node> nodes)
  {
    _object = object;
    // The list is kept as given, not copied; check for null before iterating.
    _nodes = nodes;
  }

  public T getObject()
  {
    return _object;
  }

  public List<Node> getNodes()
  {
    return _nodes;
  }
}
