package blackboard.platform.rest.content;

import java.io.Serializable;

/**
 * Base of the transfer objects that the REST content API serializes to JSON; queued operations
 * hand one out as the object of their JSON results.
 */
public abstract class CoreBaseTORest implements Serializable
{
  /**
   * Fixed, so that serialized forms keep matching when this base class changes.
   */
  private static final long serialVersionUID = 1L;
}
