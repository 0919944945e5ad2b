package blackboard.platform.queue.persist;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.impl.JdbcQueryHelper;

/**
 * The limits on how many tasks of a type run at once, kept in the table
 * <code>queued_task_limits</code> (<code>task_type</code>, <code>global_concurrency</code>).
 */
public class QueueTaskLimitsDAO
{
  public static final IFactory<QueueTaskLimitsDAO> Factory = SingletonFactory.getFactory( QueueTaskLimitsDAO.class );

  private static final String SELECT_LIMIT = "SELECT global_concurrency FROM queued_task_limits WHERE task_type = ?";
  private static final String UPDATE_LIMIT = "UPDATE queued_task_limits SET global_concurrency = ? WHERE task_type = ?";
  private static final String INSERT_LIMIT = "INSERT INTO queued_task_limits (task_type, global_concurrency) VALUES (?, ?)";

  /**
   * @param typeCode the type code of the queued operation
   * @return the number of tasks of the type that may run at once
   * @throws KeyNotFoundException if the type has no limit
   */
  public int getTaskTypeLimit( String typeCode ) throws KeyNotFoundException
  {
    // The null default tells a missing row apart from a stored limit; a stored 0 comes back as 0,
    // not as missing.
    Integer limit = new JdbcQueryHelper( SELECT_LIMIT ).setString( 1, typeCode ).getFirstInt( null );
    if ( limit == null )
    {
      throw new KeyNotFoundException( "No concurrency limit for queued task type " + typeCode );
    }
    return limit;
  }

  /**
   * Sets the number of tasks of the type that may run at once.
   */
  public void setTaskGlobalConcurrency( String typeCode, int maxConcurrency )
  {
    // Update first; zero updated rows means the type has no limit yet, so only then is a row
    // inserted.
    int updated = new JdbcQueryHelper( UPDATE_LIMIT ).setInt( 1, maxConcurrency ).setString( 2, typeCode ).executeUpdate();
    if ( updated == 0 )
    {
      new JdbcQueryHelper( INSERT_LIMIT ).setString( 1, typeCode ).setInt( 2, maxConcurrency ).executeUpdate();
    }
  }
}
