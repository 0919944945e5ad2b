package blackboard.persist;

/**
 * Unchecked persistence failure caused by a database constraint violation; names the violated
 * constraint so that callers can tell it apart from other failures.
 */
public class PersistenceConstraintRuntimeException extends PersistenceRuntimeException
{
  private static final long serialVersionUID = 1L;

  private final String _constraintName;

  /**
   * @param constraintName name of the violated constraint (e.g. "term_ak1")
   * @param cause the failure that reported the violation
   */
  public PersistenceConstraintRuntimeException( String constraintName, Throwable cause )
  {
    // With name "term_ak1" the message is "Constraint violated: term_ak1".
    super( "Constraint violated: " + constraintName, cause );
    // Kept in its own field so callers can match on the name rather than parse the message.
    _constraintName = constraintName;
  }

  /**
   * @return name of the violated constraint
   */
  public String getConstraintName()
  {
    return _constraintName;
  }
}
