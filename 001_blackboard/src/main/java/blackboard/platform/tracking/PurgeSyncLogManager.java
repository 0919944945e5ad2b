package blackboard.platform.tracking;

import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.log.LogServiceFactory;

import java.util.Calendar;

/**
 * Keeps the log of the activity purge and stats-sync jobs in the purge_sync_log table, so that an
 * administrator can read what the last runs did. A message that cannot be stored goes to the
 * platform log instead; logging never stops a job.
 */
public class PurgeSyncLogManager
{
  /** The job a message belongs to; its name is stored with the message. */
  public enum JobType
  {
    SYNC, PURGE
  }

  private static final String INSERT_MESSAGE =
      "INSERT INTO purge_sync_log (job_type, message, dtcreated) VALUES (?, ?, ?)";

  private static final PurgeSyncLogManager INSTANCE = new PurgeSyncLogManager();

  public static PurgeSyncLogManager getInstance()
  {
    return INSTANCE;
  }

  /**
   * Stores one message of a job run.
   */
  public void postLogMessage( String message, JobType jobType )
  {
    try
    {
      // The stored time is when the message is written, not when the job began. A null job type
      // fails here and is logged like any other failure.
      new JdbcQueryHelper( INSERT_MESSAGE ).setString( 1, jobType.name() ).setString( 2, message )
          .setCalendar( 3, Calendar.getInstance() ).executeUpdate();
    }
    catch ( RuntimeException e )
    {
      // Only logged, so a storage failure never stops the purge or sync job.
      LogServiceFactory.getInstance().logError( "Could not store " + jobType + " log message: " + message, e );
    }
  }
}
