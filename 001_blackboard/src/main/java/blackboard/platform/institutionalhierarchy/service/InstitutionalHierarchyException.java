package blackboard.platform.institutionalhierarchy.service;

/**
 * A request the institutional hierarchy cannot fulfil; the key tells why.
 */
public class InstitutionalHierarchyException extends Exception
{
  private static final long serialVersionUID = 4620179135839532417L;

  /** Why a request failed. */
  public enum ErrorKey
  {
    /** The hierarchy is not in use on this system. */
    HierarchyUnavailable("The institutional hierarchy is not available"),
    /** The request is not meaningful for the root node. */
    InvalidUseOfRootNode("The request does not apply to the root node"),
    /** No node has the given id. */
    NodeNotFound("The node does not exist"),
    /** An ancestor locked the affiliate and the node holds no node lock override. */
    AffiliateLocked("The setting is locked at a higher level of the hierarchy"),
    /** The object type has no property of the given name. */
    InvalidProperty("No such property of the associated objects");

    private final String _message;

    ErrorKey(String message)
    {
      _message = message;
    }

    public String getMessage()
    {
      return _message;
    }
  }

  private final ErrorKey _errorKey;

  /**
   * errorKey must not be null; its message is read in the super call.
   */
  public InstitutionalHierarchyException(ErrorKey errorKey)
  {
    super(errorKey.getMessage());
    _errorKey = errorKey;
  }

  public InstitutionalHierarchyException(ErrorKey errorKey, String detail)
  {
    // The message is the key's text, a colon, then the detail, e.g. "No such property of the
    // associated objects: Course.x".
    super(errorKey.getMessage() + ": " + detail);
    _errorKey = errorKey;
  }

  public ErrorKey getErrorKey()
  {
    return _errorKey;
  }
}
