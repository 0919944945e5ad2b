package blackboard.db;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;

import java.sql.Connection;

/**
 * A unit of database work that {@link ConnectionManager#performTransaction(DatabaseTransaction)}
 * runs in one transaction: committed when {@link #run(Connection)} returns, rolled back when it
 * throws. A subclass can hand a value back to its caller through {@link #_result}.
 */
public abstract class DatabaseTransaction
{
  private final String _name;

  /** The value the transaction produced; see {@link #getResult()}. */
  protected Object _result;

  /**
   * @param name a name for the transaction, used in logs and errors
   */
  public DatabaseTransaction( String name )
  {
    // The name is only used for identification and is not checked for null or uniqueness.
    _name = name;
  }

  /**
   * @return the name of the transaction
   */
  public String getName()
  {
    return _name;
  }

  /**
   * @return the value the transaction produced, or {@code null}
   */
  public Object getResult()
  {
    return _result;
  }

  /**
   * @param result the value the transaction produced
   */
  public void setResult( Object result )
  {
    // This has the same effect as assigning _result in run. The caller reads the value with
    // getResult once performTransaction has returned.
    _result = result;
  }

  /**
   * Does the work of the transaction.
   *
   * @param con the transaction's connection; it must not be committed, rolled back or closed here
   */
  public abstract void run( Connection con ) throws PersistenceException, ValidationException;

  @Override
  public String toString()
  {
    // The name makes log lines show which unit of work ran.
    return "DatabaseTransaction[" + _name + "]";
  }
}
