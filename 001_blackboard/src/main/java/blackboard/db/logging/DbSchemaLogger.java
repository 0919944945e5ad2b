package blackboard.db.logging;

import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;

/**
 * Logging for schema work (creating and updating tables, sequences and code): messages go to the
 * configured "schema" log, or to the platform log when there is none.
 */
public class DbSchemaLogger
{
  /** Name of the log that schema messages go to. */
  public static final String SCHEMA_LOG = "schema";

  /**
   * volatile so that a log set or looked up on one thread is seen on others. Two threads resolving
   * it at once both store the same lookup result.
   */
  private volatile Log _log;

  /** Labels and start times of the timings in progress, innermost last. */
  private final java.util.Deque<Object[]> _timings = new java.util.ArrayDeque<>();

  /**
   * @return the log that the messages go to
   */
  public Log getLogger()
  {
    return getLog();
  }

  /**
   * Sends the messages to the given log (e.g. the log of the updater that started this one).
   */
  public void setLogger( Log log )
  {
    _log = log;
  }

  /**
   * Starts timing a step; timings nest.
   */
  public void startTiming( String label )
  {
    _timings.push( new Object[] { label, System.currentTimeMillis() } );
    logDebug( "start: " + label );
  }

  /**
   * Ends the innermost timing and logs how long its step took.
   */
  public void stopTiming()
  {
    // poll() takes the most recently started timing and returns null when none is open, so a stop
    // without a matching start is ignored.
    Object[] timing = _timings.poll();
    if ( timing != null )
    {
      // For example, a step started at 1000 ms and stopped at 1250 ms logs "done in 250 ms:
      // <label>".
      logInfo( "done in " + ( System.currentTimeMillis() - (Long) timing[1] ) + " ms: " + timing[0] );
    }
  }

  protected Log getLog()
  {
    Log log = _log;
    if ( log == null )
    {
      LogService service = LogServiceFactory.getInstance();
      log = service.getConfiguredLog( SCHEMA_LOG );
      if ( log == null )
      {
        // Without a configured schema log, the log service itself is used as the log.
        log = service;
      }
      // The lookup is cached, so a schema log configured later is not picked up.
      _log = log;
    }
    return log;
  }

  public void logDebug( String message )
  {
    getLog().logDebug( message );
  }

  public void logInfo( String message )
  {
    getLog().logInfo( message );
  }

  public void logWarning( String message )
  {
    getLog().logWarning( message );
  }

  public void logError( String message )
  {
    getLog().logError( message );
  }

  public void logError( String message, Throwable error )
  {
    getLog().logError( message, error );
  }

  public void logError( Throwable error )
  {
    // A null error logs an empty message. A null error message is logged as the text "null".
    getLog().logError( error == null ? "" : String.valueOf( error.getMessage() ), error );
  }
}
