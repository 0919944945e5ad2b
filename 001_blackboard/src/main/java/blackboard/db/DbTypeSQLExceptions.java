package blackboard.db;

import java.sql.SQLException;

/**
 * Vendor specific interpretation of {@link SQLException SQLExceptions}.
 */
public interface DbTypeSQLExceptions
{
  /**
   * @param e the exception raised by the driver
   * @return {@code true} if the exception reports that the transaction was chosen as a deadlock
   *         victim
   */
  public boolean isDeadlock( SQLException e );

  /**
   * @param e the exception raised by the driver
   * @return {@code true} if the exception reports a violated integrity constraint (unique, foreign
   *         key, not null or check)
   */
  public boolean isIntegrityConstraintViolation( SQLException e );
}
