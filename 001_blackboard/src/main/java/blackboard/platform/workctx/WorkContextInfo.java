package blackboard.platform.workctx;

import blackboard.persist.Id;

import java.io.Serializable;

/**
 * The work context (a node of the institutional hierarchy) a user works in, as kept in the request
 * context.
 */
public class WorkContextInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Set only by the constructor, so the info never changes; null is kept as given.
   */
  private final Id _workContextId;

  /**
   * @param workContextId id of the work context
   */
  public WorkContextInfo(Id workContextId)
  {
    _workContextId = workContextId;
  }

  /** @return id of the work context */
  public Id getWorkContextId()
  {
    return _workContextId;
  }
}
