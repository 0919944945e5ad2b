package blackboard.servlet.tags.ngui.picker;

import blackboard.platform.institutionalhierarchy.service.Node;

/**
 * A node of the institutional hierarchy as the node picker lists it, with what the user did to it
 * in the picker.
 */
public class NodePickerView
{
  /** What the user did to the node. */
  public enum Status
  {
    /** Already associated, unchanged. */
    Existing,
    /** Already associated, marked for removal. */
    Deleted,
    /** Newly picked, to be associated. */
    Added
  }

  /**
   * The node never changes; only the status does, e.g. from Existing to Deleted when the user
   * removes it.
   */
  private final Node _nodeBean;
  private Status _status;

  public NodePickerView(Node nodeBean, Status status)
  {
    _nodeBean = nodeBean;
    _status = status;
  }

  public Node getNodeBean()
  {
    return _nodeBean;
  }

  public Status getStatus()
  {
    return _status;
  }

  public void setStatus(Status status)
  {
    _status = status;
  }
}
