package blackboard.db.schema.impl.helper;

import blackboard.db.DbUtil;
import blackboard.db.schema.impl.PostgreSQLSchema;
import blackboard.platform.log.Log;

import com.google.common.annotations.VisibleForTesting;

/**
 * This class will be used as a thread in order to cancel all vacuum requests for the specified table.
 *
 */
public class VacuumCanceller implements Runnable
{
  private final static String CANCEL_VACUUM_FMT = "SELECT cancel_vacuuming('%s')";
  /**
   * Pause between cancel calls, so the function runs about three times a second while the alter is
   * in progress.
   */
  private final static int DELAY_TIME_MS = 300;

  private PostgreSQLSchema _masterSchema;
  /**
   * Volatile so the flag cleared by stopRunning on another thread is seen by the loop.
   */
  private volatile boolean _isRunning;
  private String _tableName;
  private Log _log;

  /**
   * Constructor
   * @param masterSchema -- where cancel function is stored
   * @param tableName -- table name used as a parameter to cancel function
   * @param log -- here in case autovacuum cancelling process fails; for log messaging
   */
  public VacuumCanceller(PostgreSQLSchema masterSchema, String tableName, Log log)
  {
    _masterSchema = masterSchema;
    _tableName = tableName;
    _log = log;
    _isRunning = true;
  }

  /**
   * Use this method to stop this thread's execution from executing the cancel vacuum requests
   */
  public void stopRunning()
  {
    _isRunning = false;
  }

  /**
   * Executes the cancel request repeatedly until told to stop via stopRunning() method
   */
  private void executeCancelRequests()
  {
    PostgreSQLSchema schemaAsSuperuser = null;
    String alterDatabaseSql = null;
    try
    {
      schemaAsSuperuser = getMasterSchema();
      alterDatabaseSql = getCancelVacuumSQL();
      // Runs at least once even if stopRunning is called right after the thread starts, because
      // the flag is only checked before each call.
      while(_isRunning)
      {
        schemaAsSuperuser.executeSQL(alterDatabaseSql);
        Thread.sleep(DELAY_TIME_MS); // do not burn up resources too much when running this thread
      }
    }
    catch (InterruptedException e)
    {
      // ignore
    }
    catch (Exception e)
    {
      // log message and bury this exception so it does not kill the parent thread
      if(_log != null)
        _log.logError("Cancelling vacuum failed. SQL was " + alterDatabaseSql, e);
      // Errors stop the loop early; the alter itself keeps running with no further cancelling.
      return;
    }
    finally
    {
      // The schema passed to the constructor is closed here, so it cannot be reused after the
      // thread ends.
      releaseSchemaResources(schemaAsSuperuser);
    }
  }

  /**
   * Meant to be overriden in order to simulate errors in unit tests
   * @param schemaAsSuperuser -- schema to be closed
   */
  @VisibleForTesting
  void releaseSchemaResources(PostgreSQLSchema schemaAsSuperuser)
  {
    DbUtil.close(schemaAsSuperuser);
  }

  /**
   * Will return the SQL form of the 'cancel autovacuum' request
   */
  @VisibleForTesting
  String getCancelVacuumSQL()
  {
    // The table name is inserted into a quoted literal without escaping.
    return String.format(CANCEL_VACUUM_FMT, _tableName);
  }

  private PostgreSQLSchema getMasterSchema()
  {
    return _masterSchema;
  }

  @Override
  public void run()
  {
    executeCancelRequests();
  }
}
