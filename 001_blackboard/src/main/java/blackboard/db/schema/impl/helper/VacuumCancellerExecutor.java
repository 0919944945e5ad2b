package blackboard.db.schema.impl.helper;

import blackboard.db.schema.impl.AbstractDbSchema;
import blackboard.db.schema.impl.PostgreSQLSchema;
import blackboard.platform.log.Log;

import java.sql.SQLException;

/**
 *
 * Executes autovacuum canceller and AlterTable together
 */
public class VacuumCancellerExecutor
{
  /**
   * Runs the input alterSQL object in the current thread while also running a vacuum canceller thread to prevent autovacuum locks.
   * @param masterSchema - postgres master schema
   * @param tableName    - name of table to get cancel action
   * @param log          - a logging object
   * @param alterSQL     - object whose execute() method runs the alter statement
   * @throws SQLException
   */
  public static void runAlterSQL(PostgreSQLSchema masterSchema, String tableName, Log log, AbstractDbSchema.AlterTableSQL alterSQL) throws SQLException
  {
    VacuumCanceller vac = new VacuumCanceller(masterSchema, tableName, log);
    Thread t = new Thread(vac);
    // Daemon, so a thread left running cannot keep the JVM alive.
    t.setDaemon(true);
    t.start();
    try
    {
      // The alter runs in the caller's thread while the canceller keeps autovacuum from holding a
      // lock on the table.
      alterSQL.execute();
    }
    finally
    {
      // Stop and join always run, even if the alter throws, so the canceller has ended before this
      // method returns or rethrows.
      vac.stopRunning();
      try
      {
        // An interrupt while waiting is swallowed and the thread's interrupt status is not
        // restored.
        t.join();
      }
      catch (InterruptedException e)
      {
        // ignore
      }
    }
  }
}
