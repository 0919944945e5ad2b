package blackboard.platform.tracking.util;

import blackboard.base.InitializationException;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.logging.Logger;
import blackboard.db.logging.StreamLogger;
import blackboard.db.schema.DatabaseDefinition;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseException;
import blackboard.platform.LicenseManager;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.tracking.PurgeSyncLogManager;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;

/**
 * Command entry points that sync the stats database from the main database and purge old rows from
 * activity_accumulator and the related tracking tables in either database. Only static members are
 * used.
 */
public class PurgeAccumulatorUtil
{
  /**
   * The name of this command.
   */
  public static final String SYNC_STATS_COMMAND = "sync-stats";

  /**
   * The name of this command.
   */
  public static final String PURGE_LIVE_COMMAND = "purge-live";

  /**
   * The name of this command.
   */
  public static final String PURGE_STATS_COMMAND = "purge-stats";

  /**
   * License components required to run
   */
  private static final LicenseComponent[] REQUIRED_LICENSE_COMPONENTS = new LicenseComponent[] { LicenseComponent.SYSTEM_REPORTING };

  /**
   * Run in primary-key batches by syncAccumulatorStats, not in the SYNC_STORED_PROCS pass.
   */
  private static final String SYNC_ACTIVITY_ACCUMULATOR = "sync_activity_accumulator";

  /**
   * Run in this order, each without key bounds, only after activity_accumulator has been synced.
   */
  private static final String[] SYNC_STORED_PROCS = new String[]{
      "sync_application",
      "sync_course_main",
      "sync_course_roles",
      "sync_course_users",
      "sync_data_source",
      "sync_institution_roles",
      "sync_navigation_item",
      "sync_system_roles",
      "sync_system_tracking",
      "sync_users",
      "sync_user_roles"
  };

  protected static final String PURGE_ACCUMULATOR_LOG_PREFIX = "PURGE_ACCUMULATOR_LOG: ";

  /**
   * Used both as a value and negated: true targets the stats database, !LOG_IN_STATS_DB targets
   * the main database.
   */
  private static final boolean LOG_IN_STATS_DB = true;

  /**
   * Fallback for each batch_size registry key. A non-numeric registry value makes Long.parseLong
   * throw NumberFormatException before any work starts.
   */
  private static final String DEFAULT_BATCH_SIZE = "50000";

  /**
   * Enum to represent the tables that should be regularly purged.
   */
  protected enum STATS_TABLE
  {
    /**
     * toString() returns the bare table name, which is concatenated straight into the SELECT and
     * DELETE statements. Each name here must therefore be a literal table name that has pk1 and
     * timestamp columns.
     */
    CMS_FILE_ACCESS("cms_file_access"), CMS_FILE_OPERATIONS("cms_file_operations"), CMS_METADATA_CHANGES(
        "cms_metadata_changes"), CMS_PERMS_MODS("cms_perms_mods"), CMS_COMMENTS("cms_comments"), ACTIVITY_ACCUMULATOR(
            "activity_accumulator");

    private String _tableName;

    STATS_TABLE(String tableName) {
      _tableName = tableName;
    }

    public String toString() {
      return _tableName;
    }
  }

  /**
   * Private constructor to stop any developer from instantiating this object.
   */
  private PurgeAccumulatorUtil()
  {}

  /**
   * CommandLine driver for this command.
   * 
   * @param targetCommand Action to take
   * @param bbUid Instance on which the command will be run.
   * @param beforeDate Date, where only rows with a timestamp before the date will be purged in stats DB, should be in format YYYY-MM-DD
   * @param daysToKeep number of calendar days to retain for activity_accumulator
   * @throws PersistenceException
   * @throws InitializationException
   */
  public static void processExecution(String targetCommand, String bbUid, String beforeDate, int daysToKeep)
      throws PersistenceException, InitializationException
  {

    // Writes to System.out. The finally block closes the logger even when the command throws.
    Logger logger = new StreamLogger(System.out);

    try
    {
      processExecution(targetCommand, bbUid, beforeDate, daysToKeep, logger);
    }
    finally
    {
      try
      {
        logger.close();
      }
      catch (IOException e)
      {
        LogServiceFactory.getInstance().logError("Couldn't close logger", e);
      }
    }
  }

  /**
   * Console driver for this command. This will take the given target command and execute it with the given logger.
   * 
   * @param targetCommand Action to take
   * @param bbUid Instance on which the command will be run.
   * @param beforeDate Date, where only rows with a timestamp before the date will be purged in stats DB, should be in format YYYY-MM-DD
   * @param logger Logger where this job will log its operations.
   * @param daysToKeep number of calendar days to retain for activity_accumulator
   * @throws PersistenceException
   * @throws InitializationException
   */
  public static void processExecution(String targetCommand, String bbUid, String beforeDate, int daysToKeep, Logger logger)
      throws PersistenceException, InitializationException
  {

    // The command names must match the constants exactly, since a String switch is case-sensitive.
    // A null targetCommand throws NullPointerException.
    switch (targetCommand)
    {
      case SYNC_STATS_COMMAND:
        syncStats(bbUid, logger);
        break;
      case PURGE_LIVE_COMMAND:
        purgeLiveAccumulator(bbUid, daysToKeep, logger);
        break;
      case PURGE_STATS_COMMAND:
        purgeStatsAccumulator(beforeDate, logger);
        break;
      default:
        // Callers are expected to validate the command first, so reaching this branch means that
        // check was skipped.
        throw new InternalError("Argument check failed");
    }
  }


  /**
   * Only the exact, case-sensitive value "false" disables the stats sync. A missing property or
   * any other value, such as "FALSE", allows it.
   */
  private static boolean canUpdateASRTables()
  {
    String updateStatsASRTables = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.update.stats.asr.tables");
    return (updateStatsASRTables == null || !updateStatsASRTables.equals("false"));
  }

  /**
   * This command will execute a series of 11 stored procedures against the Blackboard stats database.
   * These stored procedures sync the stats database with the main database, after the
   * activity_accumulator data has been synced.
   */
  private static void syncStats(String bbUid, Logger logger)
      throws PersistenceException
  {
    // This check covers both the accumulator sync and the 11 stored procedures.
    if (!canUpdateASRTables())
    {
      log(logger, "Skipping sync of stats database because bbconfig.update.stats.asr.tables is false", Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.SYNC);
      return;
    }

    log(logger, "Beginning sync of stats database with main database...", Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.SYNC);
    // Must run before the loop, because the other procedures depend on activity_accumulator data
    // already being in the stats database.
    syncAccumulatorStats(bbUid, logger);

    for (String procName : Arrays.asList(SYNC_STORED_PROCS))
    {
      SyncProc syncProc = new SyncProc(procName);

      log(logger, "Executing stored procedure " + procName, Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.SYNC);
      // The first argument is passed as stats=true, so every procedure runs against the stats
      // database for bbUid.
      execSyncStoredProc(bbUid, LOG_IN_STATS_DB, syncProc);
      log(logger, "Stored procedure " + procName + " executed successfully.", Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.SYNC);
    }

    log(logger, "Finished sync of stats database with main database.", Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.SYNC);
  }


  /**
   * The syncAccumulatorStats private method is a helper method for syncStats, it handles
   * the syncing of our activity_accumulator data from the main database to the stats
   * database. The sync stored procedure is executed against the stats database in batches
   * of primary key ranges.
   *
   * The syncAccumulatorStats method captures the max primary key from the main database
   * and the starting primary key from the stats database to determine the number of
   * batches and the starting PK1 and ending PK1 values for each batch. These values
   * are passed into the stored procedure.
   *
   */
  private static void syncAccumulatorStats(String bbUid, Logger logger)
      throws PersistenceException
  {
    log(logger, "Beginning sync of activity accumulator data.", Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.SYNC);
    // Grab batch size from registry.
    long batchSize = Long.parseLong(SystemRegistryUtil.getString("batch_size.sync_activity_accumulator.db_job", DEFAULT_BATCH_SIZE));

    // Get Max PK from main database
    long maxDefaultPrimaryKey = getMaxPrimaryKeyFromTable(logger, !LOG_IN_STATS_DB, STATS_TABLE.ACTIVITY_ACCUMULATOR, PurgeSyncLogManager.JobType.SYNC);
    // Get starting PK1 from stats database
    long startingPrimaryKey = getStartingSyncAccumulatorPrimaryKey(logger);
    // Calc iterations required
    long iterations = getIterationsRequired(maxDefaultPrimaryKey, startingPrimaryKey, batchSize);

    // The bound is inclusive (<=), so the loop runs iterations + 1 times. Each batch covers
    // startingPrimaryKey + i*batch + 1 through startingPrimaryKey + (i+1)*batch. For example, with
    // start 1000, main max 251000 and batch 50000: iterations = 4, and the five calls cover
    // 1001-51000, 51001-101000, ..., 200001-251000. When the gap is smaller than one batch,
    // iterations is -1 and the loop body does not run.
    for (int i = 0; i <= iterations; i++)
    {
      // The bounds are inclusive and adjacent batches meet without overlap: the next start is the
      // previous end + 1.
      long startPrimaryKey = startingPrimaryKey + (i * batchSize) + 1L;
      long endPrimaryKey = startingPrimaryKey + ((i + 1) * batchSize);

      SyncProc syncProc = new SyncProc(SYNC_ACTIVITY_ACCUMULATOR, startPrimaryKey, endPrimaryKey);

      log(logger, "Executing stored procedure " + SYNC_ACTIVITY_ACCUMULATOR + ": "
         + "Iteration: " + i + " of: " + iterations + "."
         , Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.SYNC);
      execSyncStoredProc(bbUid, LOG_IN_STATS_DB, syncProc);
      log(logger, "Executed stored procedure " + SYNC_ACTIVITY_ACCUMULATOR + " executed: "
         + "Iteration: " + i + " of: " + iterations + " successfully."
         , Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.SYNC);
    }
    // Capture primary key where the loop leaves off.
    long startPrimaryKey = startingPrimaryKey + ((iterations + 1) * batchSize) + 1L;
    // Execute once more for the remaining range up to the main database's max PK
    long endPrimaryKey = maxDefaultPrimaryKey;

    // Picks up after the last loop batch and runs up to the main database's max pk1. The bounds
    // come from the same formula as the loop.
    SyncProc syncProc = new SyncProc(SYNC_ACTIVITY_ACCUMULATOR, startPrimaryKey, endPrimaryKey);

    log(logger, "Executing stored procedure " + SYNC_ACTIVITY_ACCUMULATOR + ".",
        Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.SYNC);
    execSyncStoredProc(bbUid, LOG_IN_STATS_DB, syncProc);
    log(logger, "Executed stored procedure " + SYNC_ACTIVITY_ACCUMULATOR + " executed successfully."
       , Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.SYNC);

    log(logger, "Finished sync of activity accumulator data.", Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.SYNC);
  }

  /**
   * This command deletes from the main database's activity_accumulator according to the provided purge policy. <br>
   * <br>
   * 1. Copies all data from activity_accumulator into system_tracking table in the main database <br>
   * 2. Sync data in Stats database, if licensed <br>
   * 3. Purges data older than the days to keep from activity_accumulator in the main database <br>
   * 4. Purges statistics tables from the main database only from the default instance.
   * 
   * @throws InitializationException
   */
  private static void purgeLiveAccumulator(String bbUid, int daysToKeep, Logger logger)
      throws PersistenceException, InitializationException
  {
    // Computed once, so every batch, and the statistics tables later, use the same cutoff even if
    // the job runs past midnight.
    Calendar purgeBefore = getCalendarForDaysToKeep(daysToKeep);
    // First copy all data from activity_accumulator into system_tracking table in the main database
    log(logger, "Copying activity_accumulator data into system_tracking table in the main database...", Logger.Verbosity.Info,
        LogTarget.BOTH, PurgeSyncLogManager.JobType.SYNC);
    // Runs against the main database before anything is deleted, so system_tracking receives the
    // activity_accumulator rows that the purge below may remove.
    execSyncStoredProc(bbUid, !LOG_IN_STATS_DB, new DailySystemTrackingProc());

    try
    {
      // The license check and stats sync run before the purge, so rows reach the stats database
      // before they are deleted from the main one. Only a LicenseException is swallowed here; an
      // InitializationException from loading the license manager aborts the whole job.
      checkLicense(logger, PurgeSyncLogManager.JobType.PURGE);
      syncStats(bbUid, logger);
    }
    catch (LicenseException le)
    {
      String msg = "This installation is not licensed to make changes to the stats database.";

      LogServiceFactory.getInstance().logInfo(msg, le);

      log(logger, "Skipped sync with stats database", Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.PURGE);
    }

    // get batch size from config
    long batchSize = Long.parseLong(SystemRegistryUtil.getString("batch_size.purge_accumulator.db_job", DEFAULT_BATCH_SIZE));

    // minPrimaryKey will represent the first primary key for this logical iteration
    long minPrimaryKey = getMinPrimaryKeyFromTable(logger, !LOG_IN_STATS_DB, STATS_TABLE.ACTIVITY_ACCUMULATOR, PurgeSyncLogManager.JobType.PURGE);
    // Records where the current run of consecutive batches began. An empty batch is treated as a
    // gap only when it is not this first one.
    long firstPrimaryKey = minPrimaryKey;

    // start purge of activity accumulator
    log(logger, "Beginning purge of activity_accumulator table in main database...", Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.PURGE);

    long rowsPurged;

    // Execute purge process while: rows purged
    do
    {
      log(logger, "Executing purge process for activity_accumulator in main database.", Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.PURGE);
      // DELETE with an inclusive "pk1 between" range and a strict timestamp < purgeBefore. Rows
      // newer than the cutoff inside the range are kept.
      rowsPurged = executePurgeQuery(logger, !LOG_IN_STATS_DB, STATS_TABLE.ACTIVITY_ACCUMULATOR, minPrimaryKey,
          minPrimaryKey + batchSize, purgeBefore);
      log(logger, "Rows Purged during purge process in main database: " + rowsPurged, Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.PURGE);

      // If no rows were purged, but minPrimaryKey does not equal the first primary key just use
      // on the first batch, then something is amiss and we need to get a new minPrimary Key to try
      // again.
      if (minPrimaryKey != firstPrimaryKey && rowsPurged == 0)
      {
        log(logger, "Finding next valid Min Primary Key for activity_accumlator in main database.", Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.PURGE);
        minPrimaryKey = getMinPrimaryKeyFromTable(logger, !LOG_IN_STATS_DB, STATS_TABLE.ACTIVITY_ACCUMULATOR, PurgeSyncLogManager.JobType.PURGE);

        log(logger, "Executing purge process for activity_accumulator in main database.", Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.PURGE);

        rowsPurged = executePurgeQuery(logger, !LOG_IN_STATS_DB, STATS_TABLE.ACTIVITY_ACCUMULATOR, minPrimaryKey,
            minPrimaryKey + batchSize, purgeBefore);
        log(logger, "Rows Purged during purge process in main database: " + rowsPurged, Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.PURGE);

        // now that we've had to pull a new minPrimaryKey, let's set firstPrimaryKey to be equal to this key and we'll do this again if necessary
        firstPrimaryKey = minPrimaryKey;
      }

      // Starts the next batch one past the inclusive end of this one. For example, 100..50100 is
      // followed by 50101..100101.
      minPrimaryKey = minPrimaryKey + batchSize + 1L;
    }
    while (rowsPurged > 0);
    log(logger, "Finished purge of activity_accumulator table in main database.", Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.PURGE);

    // Purge statistics tables from main database only if default instance specified.
    if (StringUtil.isEqual(bbUid, BbDatabase.getDefaultInstanceName()))
    {
      purgeLiveStatistics(purgeBefore, logger);
    }
  }

  /**
   * Purges every STATS_TABLE entry except ACTIVITY_ACCUMULATOR from the main database, in enum
   * order. It uses the same batch-and-retry loop as the activity_accumulator purge and the same
   * cutoff.
   */
  private static void purgeLiveStatistics(Calendar purgeBefore, Logger logger) throws PersistenceException
  {
    log(logger, "Beginning purge of statistics tables in main database...", Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.PURGE);

    // Grab batch size from registry
    long batchSize = Long.parseLong(SystemRegistryUtil.getString("batch_size.purge_statistics.db_job", DEFAULT_BATCH_SIZE));
    // All tables except activity_accumulator
    for (STATS_TABLE table : EnumSet.complementOf(EnumSet.of(STATS_TABLE.ACTIVITY_ACCUMULATOR)))
    {
      // minPrimaryKey will represent the first primary key for this logical iteration
      long minPrimaryKey = getMinPrimaryKeyFromTable(logger, !LOG_IN_STATS_DB, table, PurgeSyncLogManager.JobType.PURGE);
      long firstPrimaryKey = minPrimaryKey;

      // Start purge process
      log(logger, "Beginning purge of " + table.toString() + " table in main database...", Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.PURGE);

      long rowsPurged;

      // Execute purge process while: rows purged
      do
      {
        log(logger, "Executing purge process for " + table.toString() + " in main database.", Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.PURGE);
        // Each table's batches start from that table's own min(pk1). An empty table returns 0, so
        // the range starts at 0.
        rowsPurged = executePurgeQuery(logger, !LOG_IN_STATS_DB, table, minPrimaryKey, minPrimaryKey + batchSize, purgeBefore);
        log(logger, "Rows Purged during purge process for " + table.toString() + " in main database: " + rowsPurged, Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.PURGE);

        // If no rows are purged, but the minPrimaryKey does not equal the first primary key we had intially, then something is amiss
        if (minPrimaryKey != firstPrimaryKey && rowsPurged == 0)
        {
          log(logger, "Finding next valid Min Primary Key for " + table.toString() + " in main database.", Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.PURGE);
          minPrimaryKey = getMinPrimaryKeyFromTable(logger, !LOG_IN_STATS_DB, table, PurgeSyncLogManager.JobType.PURGE);

          log(logger, "Executing purge process for " + table.toString() + " in main database.", Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.PURGE);

          rowsPurged = executePurgeQuery(logger, !LOG_IN_STATS_DB, table, minPrimaryKey, minPrimaryKey + batchSize, purgeBefore);
          log(logger, "Rows Purged during purge process for " + table.toString() + " in main database: " + rowsPurged, Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.PURGE);

          // now that we've had to pull a new minPrimaryKey, let's set firstPrimaryKey to be equal to this key and we'll do this again if necessary
          firstPrimaryKey = minPrimaryKey;
        }

        // The next batch starts one past the inclusive end of the previous range, so rows are not
        // deleted twice.
        minPrimaryKey = minPrimaryKey + batchSize + 1L;
      }
      while (rowsPurged > 0);
    }

    log(logger, "Finished purge of statistics tables in main database.", Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.PURGE);

  }

  /**
   * This command deletes from the activity_accumulator in the stats database 
   * records with a timestamp before the provided beforeDate.
   * 
   * @param beforeDate Date, where only rows with a timestamp before the date will be purged in stats DB, should be in format YYYY-MM-DD
   * @throws PersistenceException 
   * @throws InitializationException 
   */
  private static void purgeStatsAccumulator(String beforeDate, Logger logger)
      throws PersistenceException, InitializationException
  {
    // Unlike the live purge, the cutoff here comes from the supplied date rather than from a day
    // count.
    Calendar purgeBefore = getCalendarForBeforeDate(beforeDate);

    // get batch size from config
    long batchSize = Long.parseLong(SystemRegistryUtil.getString("batch_size.purge_accumulator.db_job", DEFAULT_BATCH_SIZE));

    // minPrimaryKey will represent the first primary key for this logical iteration
    long minPrimaryKey = getMinPrimaryKeyFromTable(logger, LOG_IN_STATS_DB, STATS_TABLE.ACTIVITY_ACCUMULATOR, PurgeSyncLogManager.JobType.PURGE);
    long firstPrimaryKey = minPrimaryKey;

    // start purge of activity accumulator
    log(logger, "Beginning purge of activity_accumulator table in stats database...", Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.PURGE);

    long rowsPurged;

    // Execute purge process while: rows purged
    do
    {
      log(logger, "Executing purge process for activity_accumulator in stats database.", Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.PURGE);
      rowsPurged = executePurgeQuery(logger, LOG_IN_STATS_DB, STATS_TABLE.ACTIVITY_ACCUMULATOR, minPrimaryKey,
          minPrimaryKey + batchSize, purgeBefore);
      log(logger, "Rows Purged during purge process in stats database: " + rowsPurged, Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.PURGE);

      // If no rows were purged, but minPrimaryKey does not equal the first primary key just use
      // on the first batch, then something is amiss and we need to get a new minPrimary Key to try
      // again.
      if (minPrimaryKey != firstPrimaryKey && rowsPurged == 0)
      {
        log(logger, "Finding next valid Min Primary Key for activity_accumlator in stats database.", Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.PURGE);
        minPrimaryKey = getMinPrimaryKeyFromTable(logger, LOG_IN_STATS_DB, STATS_TABLE.ACTIVITY_ACCUMULATOR, PurgeSyncLogManager.JobType.PURGE);

        log(logger, "Executing purge process for activity_accumulator in stats database.", Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.PURGE);

        rowsPurged = executePurgeQuery(logger, LOG_IN_STATS_DB, STATS_TABLE.ACTIVITY_ACCUMULATOR, minPrimaryKey,
            minPrimaryKey + batchSize, purgeBefore);
        log(logger, "Rows Purged during purge process in stats database: " + rowsPurged, Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.PURGE);

        // now that we've had to pull a new minPrimaryKey, let's set firstPrimaryKey to be equal to this key and we'll do this again if necessary
        firstPrimaryKey = minPrimaryKey;
      }

      minPrimaryKey = minPrimaryKey + batchSize + 1L;
    }
    while (rowsPurged > 0);
    log(logger, "Finished purge of activity_accumulator table in stats database.", Logger.Verbosity.Info, LogTarget.BOTH, PurgeSyncLogManager.JobType.PURGE);
  }

  /**
   * Returns the max primary key of the stats database's activity_accumulator. If that is
   * zero, returns one less than the min primary key of the main database's activity_accumulator.
   * 
   * @param logger Log for the client
   * @return long The starting primary key
   */
  private static long getStartingSyncAccumulatorPrimaryKey(Logger logger)
      throws PersistenceException
  {
    // A stats table that is empty, or whose max pk1 is null, reads as 0 here.
    long startingPrimaryKey = getMaxPrimaryKeyFromTable(logger, LOG_IN_STATS_DB, STATS_TABLE.ACTIVITY_ACCUMULATOR, PurgeSyncLogManager.JobType.SYNC);

    // If the stats max PK is zero, start just below the main database's min PK
    if (startingPrimaryKey == 0L){
      startingPrimaryKey = getMinPrimaryKeyFromTable(logger, !LOG_IN_STATS_DB, STATS_TABLE.ACTIVITY_ACCUMULATOR, PurgeSyncLogManager.JobType.SYNC);
      startingPrimaryKey -= 1L;
    }

    return startingPrimaryKey;
  }

  /**
   * @param daysToKeep The number of days to keep
   * @return A Calendar date set to the day you will keep at 12:00 am local.
   */
  @VisibleForTesting
  protected static Calendar getCalendarForDaysToKeep(int daysToKeep)
  {
    Calendar cal = Calendar.getInstance();

    // Set to zero
    cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
    cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
    cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
    cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));

    // Substract times to keep
    cal.add(Calendar.DATE, -daysToKeep);

    return cal;
  }

  /**
   * @return the provided beforeDate as a calendar object for the purgeBefore value
   */
  private static Calendar getCalendarForBeforeDate(String beforeDate) throws InitializationException
  {
    try {
      Calendar cal = Calendar.getInstance();
      // The default SimpleDateFormat is lenient, so out-of-range fields roll over instead of
      // failing, and text after a valid date is ignored. A null beforeDate throws
      // NullPointerException rather than ParseException.
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
      Date date = simpleDateFormat.parse(beforeDate);
      cal.setTime(date);

      // Set to zero
      cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
      cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
      cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
      cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));

      return cal;
    }
    catch (ParseException pe) {
      // Parse failures surface as InitializationException, so the purge stops before any
      // connection is opened.
      throw new InitializationException("Failed to parse date: "+ beforeDate +"!", pe);
    }
  }

  /**
   * Check to see if this installation is licensed for stats database changes.
   * 
   * @param logger Logger to report back to the user
   * @throws LicenseException If the system is not licensed to make changes to the stats database
   * @throws InitializationException If there is something wrong with the license
   */
  private static void checkLicense(Logger logger, PurgeSyncLogManager.JobType jobType)
      throws InitializationException, LicenseException
  {
    LicenseManager licenseMgr;

    try
    {
      licenseMgr = LicenseManagerFactory.getInstance();
    }
    catch (Exception e)
    {
      throw new InitializationException("Unable to load license for this installation.", e);
    }

    try
    {
      log(logger, "Checking license for required components...", Logger.Verbosity.Info, LogTarget.LOGGER, jobType);

      for (LicenseComponent requiredLicenseComponent : REQUIRED_LICENSE_COMPONENTS)
      {
        licenseMgr.assertIsLicensed(requiredLicenseComponent);
      }
    }
    catch (Exception e)
    {
      throw new LicenseException("This installation's license does not allow the requested operation.", e);
    }
  }

  /**
   * Retrieve the MIN Primary Key for a particular table from the main or stats database.<br>
   * If the logInStatsDb boolean is true, it will search from the Blackboard Statistics Database.<br>
   * If not, it will search within the main database.
   * 
   * @param logger Log for the client
   * @param logInStatsDb useStatsSchema Option to determine whether to exec the query in stats DB
   * @param table The enum representation of the table to be queried
   * @param jobType that determines the name of the event in the logs.
   * @return a long value for the Min Primary Key
   */
  @VisibleForTesting
  protected static long getMinPrimaryKeyFromTable(Logger logger, boolean logInStatsDb, STATS_TABLE table, PurgeSyncLogManager.JobType jobType)
      throws PersistenceException
  {
    // Check that the enum is initialized
    if (table == null)
    {
      throw new PersistenceException("Invalid STATS_TABLE provided! - Cannot get MIN primary key from unknown table!");
    }

    ConnectionManager connectionManager = null;
    Connection conn = null;

    try
    {
      Long minPrimaryKey;

      // If log in stats DB
      if (logInStatsDb)
      {
        // The stats database is always the default statistics instance, whatever instance the
        // caller was handling. The main-database branch lets JdbcQueryHelper obtain its own
        // connection, so only the stats branch releases one in finally.
        connectionManager = BbDatabase.getStatisticsDefaultInstance()
            .getConnectionManager();
        conn = connectionManager.getConnection();
        minPrimaryKey = new JdbcQueryHelper(conn, "SELECT min(pk1) FROM " + table.toString()).getFirstLong(Long.parseLong("0"));
      }
      else
      {
        minPrimaryKey = new JdbcQueryHelper("SELECT min(pk1) FROM " + table.toString()).getFirstLong(Long.parseLong("0"));
      }

      // Guards against getFirstLong handing back null, so callers always get a primitive.
      return (null == minPrimaryKey) ? Long.parseLong("0") : minPrimaryKey;
    }
    catch (ConnectionNotAvailableException e)
    {
      String schema = (logInStatsDb) ? DatabaseDefinition.Stats.getDescription() : DatabaseDefinition.Standard.getDescription();
      log(logger,
          "Failure in getting the Min Primary Key From " + table.toString() + " in " + schema + "! - " + e.getMessage(),
          Logger.Verbosity.Error, LogTarget.BOTH, jobType);
      throw new PersistenceException(e);
    }
    finally
    {
      if (connectionManager != null && conn != null)
      {
        try
        {
          connectionManager.releaseConnection(conn);
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logError("Error in getMinPrimaryKeyFromTable close connection", e);
        }
      }
    }
  }

  /**
   * Retrieve the MAX Primary Key for a particular table from the main or stats database.<br>
   * If the logInStatsDb boolean is true, it will search from the Blackboard Statistics Database.
   * 
   * @param logger Log for the client
   * @param logInStatsDb useStatsSchema Option to determine whether to exec the query in stats DB
   * @param table The enum representation of the table to be queried
   * @param jobType that determines the name of the event in the logs.
   * @return a long value for the Max Primary Key
   * @throws PersistenceException 
   */
  @VisibleForTesting
  protected static long getMaxPrimaryKeyFromTable(Logger logger, boolean logInStatsDb, STATS_TABLE table, PurgeSyncLogManager.JobType jobType)
      throws PersistenceException
  {
    // Check that the enum is initialized
    if (table == null)
    {
      throw new PersistenceException("Invalid STATS_TABLE provided! - Cannot get MIN primary key from unknown table!");
    }

    ConnectionManager connectionManager = null;
    Connection conn = null;

    try
    {
      Long maxPrimaryKey;
      if (logInStatsDb)
      {
        connectionManager = BbDatabase.getStatisticsDefaultInstance()
            .getConnectionManager();
        conn = connectionManager.getConnection();
        maxPrimaryKey = new JdbcQueryHelper(conn, "SELECT max(pk1) FROM " + table.toString()).getFirstLong(Long.parseLong("0"));
      }
      else
      {
        maxPrimaryKey = new JdbcQueryHelper("SELECT max(pk1) FROM " + table.toString()).getFirstLong(Long.parseLong("0"));
      }

      return (null == maxPrimaryKey) ? Long.parseLong("0") : maxPrimaryKey;
    }
    catch (ConnectionNotAvailableException e)
    {
      String schema = (logInStatsDb) ? DatabaseDefinition.Stats.getDescription() : DatabaseDefinition.Standard.getDescription();
      log(logger,
          "Failure in getting the Max Primary Key From " + table.toString() + " in " + schema + "! - " + e.getMessage(),
          Logger.Verbosity.Error, LogTarget.BOTH, jobType);
      throw new PersistenceException(e);
    }
    finally
    {
      if (connectionManager != null && conn != null)
      {
        try
        {
          connectionManager.releaseConnection(conn);
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logError("Error in getMaxPrimaryKeyFromTable close connection", e);
        }
      }
    }
  }

  /**
   * Retrieve the number of iterations required for the Sync Accumulator Job.<br>
   * This method will return the total number of iterations that a loop would need
   * to complete if the user did the following:
   *  1. Find the difference between the major number and the minor number, a difference is returned.
   *  2. Calculate how many numbers of iterations (decimal places aside) would be required to inter-
   *     sect the major and minor value. Subtract one from this value because the last Iteration
   *     will occur outside the intersection between the two numbers.
   *
   * @param largestPrimaryKey Where the sync job will end.
   * @param smallestPrimaryKey Starting number for a sync job
   * @return a long value for the number of iterations required
   */
  @VisibleForTesting
  protected static long getIterationsRequired(long largestPrimaryKey, long smallestPrimaryKey, long batchSize)
  {
    return (long) (Math.floor((double) (largestPrimaryKey - smallestPrimaryKey) / batchSize) - 1);
  }

  /**
   * Execute a given stored procedure against the stats or main Black board database
   *
   * @param bbUid Instance on which the command will be run.
   * @param stats useStatsSchema Option to determine whether to exec the query in stats DB
   * @param storedProc Stored procedure that is passed in to be executed
   * @throws PersistenceException
   */

  private static void execSyncStoredProc(String bbUid, boolean stats, StoredProcedureQuery storedProc)
      throws PersistenceException
  {
    ContextManager ctxMgr = null;
    ConnectionManager connMgr = null;
    Connection conn = null;
    try
    {
      ctxMgr = ContextManagerFactory.getInstance();

      VirtualInstallation vi;
      vi = new VirtualInstallation();
      vi.setBbUid(bbUid);

      // Establish context before getting the connection
      ctxMgr.setContext(vi);

      BbDatabase bbDb;
      if(stats){
        bbDb = BbDatabase.getStatisticsInstance(bbUid);
      } else {
        bbDb = BbDatabase.getInstance(bbUid);
      }

      if (null == bbDb)
      {
        String expMsg = "Cannot proceed. Database instance is not available.";
        log(null, expMsg, Logger.Verbosity.Error, LogTarget.DB, PurgeSyncLogManager.JobType.SYNC);
        // An unchecked exception, so it is not caught by callers that handle only
        // PersistenceException.
        throw new RuntimeException(expMsg);
      }

      connMgr = bbDb.getConnectionManager();
      conn = connMgr.getConnection();

      storedProc.run(conn);
    }
    catch (ConnectionNotAvailableException cnae)
    {
      String expMsg = cnae.getMessage();
      log(null, expMsg, Logger.Verbosity.Error, LogTarget.DB, PurgeSyncLogManager.JobType.SYNC);
      throw new PersistenceException(expMsg, cnae);
    }
    finally
    {
      // Release connection
      if (connMgr != null)
      {
        // Runs even when getConnection failed, in which case conn is still null.
        connMgr.releaseConnection(conn);
      }

      // Release context
      if (ctxMgr != null)
      {
        ctxMgr.releaseContext();
      }
    }
  }

  /**
   * This executes the purge process query provided table for a range of primary keys
   *
   * @param logger Log for the client
   * @param useStatsSchema Option to determine whether to exec the query in stats DB
   * @param table Enum representation of a table that we are looking to purge
   * @param beforeDate Calendar object that will represent any timestamps that are written before this date
   * @return long value that represents the number of rows purged
   */
  protected static long executePurgeQuery(Logger logger, boolean useStatsSchema, STATS_TABLE table, Long startPk1, Long endPk1, Calendar beforeDate)
      throws PersistenceException
  {
    // Check that the enum is initialized
    if (table == null)
    {
      throw new PersistenceException("Invalid STATS_TABLE provided! - Failing to Purge");
    }

    ConnectionManager connectionManager = null;
    Connection conn = null;
    JdbcQueryHelper jdbcQueryHelper = null;

    try
    {
      if (useStatsSchema) {
        // Purge process from the stats database
        connectionManager = BbDatabase.getStatisticsDefaultInstance().getConnectionManager();
        conn = connectionManager.getConnection();

        // Only the table name is concatenated. Keys and the cutoff are bound as parameters. The
        // table name comes from the fixed enum values.
        jdbcQueryHelper = new JdbcQueryHelper(conn, "DELETE FROM " + table.toString() + " where pk1 between ? AND ? AND timestamp < ?");
      } else {
        // Purge process from the main database
        jdbcQueryHelper = new JdbcQueryHelper("DELETE FROM " + table.toString() + " where pk1 between ? AND ? AND timestamp < ?");
      }

      jdbcQueryHelper.setLong(1, startPk1);
      jdbcQueryHelper.setLong(2, endPk1);
      jdbcQueryHelper.setCalendar(3, beforeDate);

      return jdbcQueryHelper.executeUpdate();
    }
    catch (ConnectionNotAvailableException e)
    {
      String schema = (useStatsSchema) ? DatabaseDefinition.Stats.getDescription() : DatabaseDefinition.Standard.getDescription();
      log(logger,
          "Failure in purging from " + table.toString() + " in " + schema + "! - " + e.getMessage(),
          Logger.Verbosity.Error, LogTarget.BOTH, PurgeSyncLogManager.JobType.PURGE);
      throw new PersistenceException(e);
    } finally {
      // The helper is closed before the connection is released.
      if (jdbcQueryHelper != null)
      {
        jdbcQueryHelper.close();
      }

      if (connectionManager != null && conn != null)
      {
        try
        {
          connectionManager.releaseConnection(conn);
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logError("Failure in executePurgeProcess close connection", e);
        }
      }
    }
  }

  
  /**
   * Loads a report to a logger, database system, or both based on the target specified.
   * 
   * @param logger The logger that specifies where to report back to the user
   * @param logMessage The message that will be logged
   * @param verbosity The Verbosity to use if logging in the logger
   * @param logTarget Representation of whether a log will post to a file, database, or both.
   * @param jobType Dynamically determines the name of the entry in the DB.
   */
  protected static void log(Logger logger, String logMessage, Logger.Verbosity verbosity, LogTarget logTarget, PurgeSyncLogManager.JobType jobType)
  {
    // if logger is not null and the logTarget permits the logger location
    if (null != logger && LogTarget.logInLogger(logTarget))
    {
     logger.log(PURGE_ACCUMULATOR_LOG_PREFIX + logMessage, verbosity);
    }

    // if db is a target for log
    if (LogTarget.logInDB(logTarget))
    {
      String msgPrefix = verbosity.toString() + ": ";
      logInDB(msgPrefix + logMessage, jobType);
    }
  }

  /**
   * Selects where log() writes: BOTH means the logger and the database log. A null target matches
   * neither.
   */
  protected enum LogTarget
  {
    BOTH, LOGGER, DB;

    static boolean logInLogger(LogTarget logTarget)
    {
      return (BOTH.equals(logTarget) || LOGGER.equals(logTarget));
    }

    static boolean logInDB(LogTarget logTarget)
    {
      return (BOTH.equals(logTarget) || DB.equals(logTarget));
    }
  }

  /**
   * Posts a log message through the PurgeSyncLogManager.
   * 
   * @param logMessage
   * @param jobType Dynamically determines the name of the entry in the DB.
   */
  private static void logInDB(String logMessage, PurgeSyncLogManager.JobType jobType)
  {
    PurgeSyncLogManager.getInstance().postLogMessage(logMessage, jobType);
  }

  /**
   * Stored procedure that allows for a start pk1 and end pk1 to be input
   */
  private static class SyncProc extends StoredProcedureQuery
  {
    protected static final String START_PK1 = "start_pk1";
    protected static final String END_PK1 = "end_pk1";

    protected Long _startPk1;
    protected Long _endPk1;

    /**
     * Used for procedures without bounds. No input parameters are registered, and marshallParams
     * binds nothing.
     */
    SyncProc(String procName)
    {
      super(procName);
      _startPk1 = null;
      _endPk1 = null;
    }

    /**
     * Registers start_pk1 and end_pk1 as input parameters. Both are bound only when both values
     * are non-null.
     */
    SyncProc(String procName, Long startPk1, Long endPk1)
    {
      super(procName);
      _startPk1 = startPk1;
      _endPk1 = endPk1;

      addInputParameter(START_PK1);
      addInputParameter(END_PK1);
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      // With either bound null, nothing is bound. This is the path the no-bounds constructor
      // relies on.
      if (null != _startPk1 && null != _endPk1)
      {
        stmt.setLong(getColumnPosition(START_PK1), _startPk1);
        stmt.setLong(getColumnPosition(END_PK1), _endPk1);
      }
    }
  }

  /**
   * Stored procedure without input parameters
   */
  private static class DailySystemTrackingProc extends StoredProcedureQuery
  {
    public DailySystemTrackingProc()
    {
      // Runs daily_system_tracking with no input parameters.
      super("daily_system_tracking");
    }

    @Override
    protected void marshallParams(CallableStatement stmt)
    {
      // no-op
    }
  }

}
