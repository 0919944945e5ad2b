package blackboard.platform.reporting.service;

import blackboard.platform.log.LogServiceFactory;

/**
 * Posts the messages of the ETL runs (started, ended with or without success) to the platform
 * log, each marked as an ETL log entry.
 */
public final class ETLLogManager
{
  /** Prefix that marks an ETL log entry. */
  public static final String ETL_LOG_PREFIX = "ETL_LOG: ";

  private static final ETLLogManager INSTANCE = new ETLLogManager();

  private ETLLogManager()
  {
  }

  public static ETLLogManager getInstance()
  {
    return INSTANCE;
  }

  public void postLogMessage( String message )
  {
    // Logged at info level for every message, failed runs included; the prefix sets these entries
    // apart.
    LogServiceFactory.getInstance().logInfo( ETL_LOG_PREFIX + message );
  }
}
