package blackboard.persist;

/**
 * Thrown when a persist fails because of a database constraint; carries the name of the constraint
 * so that callers can tell which rule the data broke.
 */
public class PersistenceConstraintException extends PersistenceException
{
  private static final long serialVersionUID = 1L;

  private final String _constraintName;

  public PersistenceConstraintException( String constraintName, Throwable cause )
  {
    // With name "term_ak1" the message is "Constraint term_ak1 violated".
    super( "Constraint " + constraintName + " violated", cause );
    _constraintName = constraintName;
  }

  public PersistenceConstraintException( String constraintName, String message, Throwable cause )
  {
    super( message, cause );
    // Stored apart from the message, so callers can match on the name even when a custom message
    // is given.
    _constraintName = constraintName;
  }

  /**
   * @return the name of the violated constraint
   */
  public String getConstraintName()
  {
    return _constraintName;
  }
}
