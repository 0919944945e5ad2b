package blackboard.platform.authentication.log;

import blackboard.base.IFactory;
import blackboard.base.InitializationException;
import blackboard.base.SingletonFactory;
import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.AuthenticationListener;
import blackboard.platform.authentication.impl.AuthenticationLogSinkImpl;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.log.impl.QueuableLog;
import blackboard.platform.log.impl.QueuedLogger;
import blackboard.platform.log.impl.RollableLogger;
import blackboard.util.PropertiesReader;

import java.util.Properties;

/**
 * Writes {@link AuthenticationEvent}s to the authentication log: the file {@link #LOG_FILE} in the
 * log folder, and (for the event types the authentication settings choose) the authentication log
 * table, through {@link AuthenticationLogSinkImpl}. The log is opened on first use and rolls over
 * daily. Bound to the point blackboard.platform.authListener, it logs the events that are fired
 * there (login, logout, session expiry) through the factory's logger.
 */
public class AuthenticationLogger implements AuthenticationListener
{
  /**
   * One shared logger, so every listener instance writes to the same queue and only one log file
   * is opened.
   */
  public static final IFactory<AuthenticationLogger> Factory = SingletonFactory.getFactory( AuthenticationLogger.class );

  /** The file of the authentication log, relative to the log folder. */
  public static final String LOG_FILE = "bb-authentication-log.txt";

  /**
   * Stays null until getLog opens the log; read and set only under getLog's lock.
   */
  private QueuableLog _log;

  /**
   * Queues the event for the authentication log. When the log cannot be opened, the event goes to
   * the default log, so that it is not lost.
   */
  public void logAuthenticationEvent( AuthenticationEvent event )
  {
    QueuableLog log = getLog();
    // A null log means opening failed. The next event tries to open it again.
    if ( log != null )
    {
      log.addEntry( new AuthLogEntry( event ) );
    }
    else
    {
      // The fallback keeps the event's text; it does not reach the authentication log table.
      LogServiceFactory.getInstance().logInfo( "Authentication event: " + event );
    }
  }

  @Override
  public void onAuthenticationEvent( AuthenticationEvent event )
  {
    // Forwards to the factory's instance, not this one, since the listener instance bound to the
    // extension point may be a different object.
    Factory.getInstance().logAuthenticationEvent( event );
  }

  /**
   * Synchronized so that concurrent first events open only one logger. A failed open leaves _log
   * null, so each later call retries and logs the error again.
   */
  private synchronized QueuableLog getLog()
  {
    if ( _log == null )
    {
      Properties props = new Properties();
      props.setProperty( "logFile", LOG_FILE );
      props.setProperty( QueuedLogger.VERBOSITY, LogService.Verbosity.DEFAULT.toExternalString() );
      props.setProperty( QueuedLogger.COPY_TO_CONSOLE, "false" );
      try
      {
        QueuableLog log = new QueuedLogger( "authenticationLogger", new AuthenticationLogSinkImpl(),
                                            new PropertiesReader( props ), ConfigurationServiceFactory.getInstance(),
                                            null );
        log = new RollableLogger( log );
        log.open();
        // Set only after open() returns, so a logger that failed to open is never used.
        _log = log;
      }
      catch ( InitializationException e )
      {
        LogServiceFactory.getInstance().logError( "Unable to open the authentication log", e );
      }
    }
    return _log;
  }
}
