package blackboard.platform.rest.documentation;

import java.io.Serializable;

/**
 * Base of the self-documenting transfer objects of the REST API; subclasses give their sample
 * through {@link #getSampleObject(String, Integer)}.
 */
public abstract class BaseSelfDocumentingType implements SelfDocumenting, Serializable
{
  /**
   * Fixed, so that serialized subclasses stay readable when this base changes.
   */
  private static final long serialVersionUID = 1L;
}
