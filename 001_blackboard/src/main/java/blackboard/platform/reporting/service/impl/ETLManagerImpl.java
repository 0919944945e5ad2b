/*
 * Runs the statistics ETL stored procedure and records each run's outcome in the system registry.
 * run checks the caller's entitlement and the bbconfig enable flag. It then builds the procedure
 * name from the database's cross-database and function-schema rules and calls the procedure on a
 * low-priority connection, passing Y/N flags for activity and non-activity data. It writes success
 * or failure timestamps and the error message to registry entries and posts an ETL log message.
 * getStatus reads the same three entries back, parsing timestamps in the format they were written.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.data.registry.SystemRegistryEntry;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbType;
import blackboard.db.DbTypeFunctions;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.registry.SystemRegistryEntryManager;
import blackboard.platform.registry.SystemRegistryEntryManagerFactory;
import blackboard.platform.reporting.ETLStatus;
import blackboard.platform.reporting.service.ETLLogManager;
import blackboard.platform.reporting.service.ETLManager;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.StringUtil;

import com.google.common.base.Optional;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ETLManagerImpl implements ETLManager
{
  ////constants /fields
  private static final String                     ETL_DATE_FORMAT                     = "yyyy-MM-dd HH:mm:ss";
  /**
   * Registry keys written by logSuccess, logError and setLongString and read by getStatus; the two
   * timestamp keys and the error key also appear as text in the composed log message.
   */
  private static final String                     ETL_LAST_UNSUCCESSFUL_RUN_ENDED     = "ETL_last_unsuccessful_run_ended";
  private static final String                     ETL_LAST_SUCCESSFUL_RUN_ENDED       = "ETL_last_successful_run_ended";
  private static final String                     ETL_ERROR_MESSAGE                   = "ETL_error_message";
  private static final String                     SYSTEM_REPORT_VIEW                  = "system.report.VIEW";
  /**
   * Used only to parse timestamps in getRegistryDate; now() formats with its own instance of the
   * same pattern, so stored strings parse back.
   */
  private final SimpleDateFormat                      _sdf                                = new SimpleDateFormat(ETL_DATE_FORMAT);
  private static final String                     ETL_LOG_PREFIX                      = "ETL_LOG: ";
  private static final boolean                    LOG_IN_STATS_DB                     = true;

  
  /**
   * 
   * @see blackboard.platform.reporting.service.ETLManager#run()
   */
  @Override
  public void run()
  {
    // Refreshes both activity and non-activity data.
    run(true, true);
  }
  
  @Override
  public void run(boolean refreshActivityData, boolean refreshNonActivityData)
  {
    //check if current user has "system.report.VIEW" entitlement
    if (!SecurityUtil.userHasEntitlement(SYSTEM_REPORT_VIEW))
    {
      // The entitlement check comes before the enable flag, so a caller without it gets
      // SecurityException even when ETL is disabled.
      throw new SecurityException("Current user lacks entitlement: " + SYSTEM_REPORT_VIEW);
    }
    
    if (etlEnabled())
    {
      //execute the ETL_REFRESHDATA stored procedure
      BbDatabase bbDatabase = BbDatabase.getDefaultInstance(); 
      DbType dbType = bbDatabase.getType(); 
          
          StringBuilder sprocName = new StringBuilder();
          //qualify with the stats schema when cross-database access is supported
          boolean crossDBAllowed = dbType.getProperties().supportsCrossDatabaseAccess();
          // With cross-database access, the name is prefixed with the stats schema and the default
          // database runs it; otherwise the statistics database instance is used and no stats
          // prefix is added.
          if (crossDBAllowed)
          {
            sprocName.append( bbDatabase.getSchema().getStatsSchemaName() ).append(".");
          }
          else
          {
            //otherwise connect to the statistics database directly
            bbDatabase = BbDatabase.getStatisticsDefaultInstance();
          }
          DbTypeFunctions functions = dbType.getFunctions();
          if (functions.requiresSchemaNameForUserFunctions()) 
          {
            // The function schema follows any stats prefix; for example, with both enabled the
            // name becomes statsSchema.functionSchema.etl_refreshdata.
            sprocName.append( functions.getSchemaNameForUserFunctions() ).append(".");
          }
          
          sprocName.append( "etl_refreshdata" );
          
          ETLRefreshDataQuery q = new ETLRefreshDataQuery(sprocName.toString(), refreshActivityData, refreshNonActivityData);
      ConnectionManager cm = bbDatabase.getConnectionManager();
      // The connection manager's thread priority is lowered before the connection is taken.
      cm.setThreadPriority(ConnectionManager.Priority.LOW);
      Connection con = null;
      try 
      {
        con = cm.getConnection();
            q.run(con);
      }
          catch (ConnectionNotAvailableException | PersistenceException e) 
          {
              LogServiceFactory.getInstance().logError(ETL_LOG_PREFIX + "Error while executing ETL_REFRESHDATA procedure", e);
              // PersistenceException contributes its full message trace to the registry and log,
              // and other failures contribute toString. Rethrowing afterwards skips logSuccess.
              logError(e instanceof PersistenceException ? ((PersistenceException) e).getFullMessageTrace() : e.toString(), refreshActivityData, refreshNonActivityData);  //set the etl registry values
              throw new RuntimeException(e);
          }
      finally 
      {
        cm.releaseConnection(con);
      }
      
      // Success clears the unsuccessful timestamp and the error message.
      logSuccess(refreshActivityData, refreshNonActivityData); // note we assume success if the query returns without an exception 
    }
    else  //ETL is disabled
    {
      // A disabled run posts only this message; the registry entries are left as they were.
      ETLLogManager.getInstance().postLogMessage("Scheduled ETL job started but disabled");
    }
  }

  
  
  private boolean etlEnabled()
  {
    String result = ConfigurationServiceFactory.getInstance().getBbProperties().getProperty("bbconfig.etl.enabled", "true");
    return Boolean.valueOf(result);
  }
  
  
  private static final class ETLRefreshDataQuery extends StoredProcedureQuery
  {
    private final boolean _refreshActivityData;
    private final boolean _refreshNonActivityData;
    
    public ETLRefreshDataQuery(String sprocName, boolean refreshActivityData, boolean refreshNonActivityData)
    {
      super(sprocName);
      _refreshActivityData = refreshActivityData;
      _refreshNonActivityData = refreshNonActivityData;
      // Declared in procedure order; marshallParams fills positions 1 and 2 to match.
      addInputParameter("include_aa_ind");
      addInputParameter("include_non_aa_ind");
    }
    
    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      // Each boolean is sent as the string Y or N.
      if (_refreshActivityData)
        stmt.setString(1, "Y");
      else
        stmt.setString(1, "N");
      
      if (_refreshNonActivityData)
        stmt.setString(2, "Y");
      else
        stmt.setString(2, "N");
    }
  }
  
  
  private void logSuccess(boolean inclAAData, boolean inclNonAAData)
  {
    // One timestamp feeds both the registry and the log message, so they match exactly.
    final String now = now();
    SystemRegistryUtil.setString(ETL_LAST_SUCCESSFUL_RUN_ENDED, now);
    // After a success, getStatus reports no unsuccessful time and no error message, since cleared
    // entries read back as null.
    SystemRegistryUtil.setString(ETL_LAST_UNSUCCESSFUL_RUN_ENDED, null);
    setLongString(ETL_ERROR_MESSAGE, null);
    
    ETLLogManager.getInstance().postLogMessage(composeEtlLogMessage(true, now, inclAAData, inclNonAAData, Optional.<String>absent() ) );
  }

  
  private void logError(String errMsg, boolean inclAAData, boolean inclNonAAData)
  {
    final String now = now();
    // The last successful timestamp is left alone, so status can show an older success next to a
    // newer failure.
    setLongString(ETL_ERROR_MESSAGE, errMsg);
    SystemRegistryUtil.setString(ETL_LAST_UNSUCCESSFUL_RUN_ENDED, now);
    
    ETLLogManager.getInstance().postLogMessage(composeEtlLogMessage(false, now, inclAAData, inclNonAAData, Optional.of(errMsg)) );

  }
  
  
  protected String composeEtlLogMessage(boolean isSuccess, String timeStamp, boolean inclAAData, boolean inclNonAAData, Optional<String> errorMsg)
  {
    StringBuilder msgBuilder = new StringBuilder();
    // Example: isSuccess false, inclAAData false, inclNonAAData true, timestamp T and error E give
    // "ETL_last_unsuccessful_run_ended (ONLY non-AA) on T. ETL_error_message: E".
    msgBuilder.append( isSuccess ? ETL_LAST_SUCCESSFUL_RUN_ENDED : ETL_LAST_UNSUCCESSFUL_RUN_ENDED);
    msgBuilder.append( " (");
    if (inclAAData && inclNonAAData) {
      msgBuilder.append("BOTH AA & non-AA");
    } else if (inclAAData) {
      msgBuilder.append("ONLY AA");
    } else {
      msgBuilder.append("ONLY non-AA");
    }

    msgBuilder.append(") ");
    msgBuilder.append( "on "+ timeStamp);
    // The error text is appended only for a failure that carries a message; a success never
    // includes it, even if one is passed.
    if (!isSuccess && errorMsg.isPresent()){
      msgBuilder.append(". "+ ETL_ERROR_MESSAGE+": "+ errorMsg.get() );
    }
    return msgBuilder.toString();
  }
  
  
  /**
   * Writes the long-value column of an existing entry; a missing key is logged and rethrown as
   * RuntimeException because this never creates entries.
   */
  private void setLongString(String key, String value)
  {
    SystemRegistryEntryManager mgr = SystemRegistryEntryManagerFactory.getInstance();
    SystemRegistryEntry registryEntry;
    try
    {
      registryEntry = mgr.getByKey(key);
    }
    catch (KeyNotFoundException e)
    {
      LogServiceFactory.getInstance().logError("ETL Registry key not found: " + key, e);
      throw new RuntimeException(e);
    }
    registryEntry.setLongValue(value);
    mgr.update(registryEntry);
  }
  
  
  /**
   * return now string in ETL format
   * @return
   */
  private static String now()
  {
    Calendar cal = Calendar.getInstance();
    
    // Formats the current time of the JVM default time zone in ETL_DATE_FORMAT, the format
    // getRegistryDate parses.
    return new SimpleDateFormat(ETL_DATE_FORMAT).format( cal.getTime() );
  }


  
  
  /*********************************************************************/
  /**     return the current status of the ETL process                **/
  /********************************************************************/
  @Override
  public ETLStatus getStatus()
  {
    ETLStatus status = new ETLStatus();
    // the following information is stored as registry entries:
    // ETL_last_successful_run_ended, ETL_last_unsuccessful_run_ended
    // ETL_error_message
    
    status.setLastSuccessfulRuntime( getRegistryDate(ETL_LAST_SUCCESSFUL_RUN_ENDED) );
    status.setLastUnsuccessfulRuntime( getRegistryDate(ETL_LAST_UNSUCCESSFUL_RUN_ENDED) );
    status.setErrorMsg( getLongRegistryValue(ETL_ERROR_MESSAGE) );
    
    return status;
  }
  
  
  private Date getRegistryDate(String key)
  {
    String date = SystemRegistryUtil.getRawString(key, null);
    // An absent or empty entry, such as an unsuccessful timestamp cleared after a success, gives
    // null instead of a parse error.
    if (StringUtil.isEmpty(date))
      return null;
    
    try
    {
      return _sdf.parse(date);
    }
    catch (ParseException e)
    {
      // A stored value that does not match ETL_DATE_FORMAT fails getStatus as a whole with a
      // RuntimeException naming the key.
      throw new RuntimeException("Error parsing ETL Status fields from system_registry for key: "+ key, e);
    }
  }

  
  private String getLongRegistryValue(String key)
  {
    SystemRegistryEntryManager mgr = SystemRegistryEntryManagerFactory.getInstance();
    SystemRegistryEntry registryEntry;
    try
    {
      // Same lookup as setLongString; a missing entry is logged with the ETL prefix and rethrown,
      // and a cleared one returns null.
      registryEntry = mgr.getByKey(key);
    }
    catch (KeyNotFoundException e)
    {
      LogServiceFactory.getInstance().logError(ETL_LOG_PREFIX+ "ETL Registry key not found: " + key, e);
      throw new RuntimeException(e);
    }
    return registryEntry.getLongValue() ;
  }
  
  
}
