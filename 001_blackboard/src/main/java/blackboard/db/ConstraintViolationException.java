package blackboard.db;

import java.sql.SQLException;

/**
 * A database error that broke a named constraint (unique key, foreign key...). Persisters turn it
 * into a PersistenceConstraintException carrying the same constraint name.
 */
public class ConstraintViolationException extends SQLException
{
  private static final long serialVersionUID = -2386340316547013877L;

  private final String _constraintName;

  public ConstraintViolationException( String constraintName, String message, SQLException cause )
  {
    // With a null cause there is no SQL state and the vendor code is 0. Otherwise both are copied
    // from the cause, so checks on state or code still see the driver's values.
    super( message, cause == null ? null : cause.getSQLState(), cause == null ? 0 : cause.getErrorCode(), cause );
    _constraintName = constraintName;
  }

  /** The name of the broken constraint, e.g. users_ak1. */
  public String getConstraintName()
  {
    return _constraintName;
  }
}
