package blackboard.platform.servlet;

import blackboard.platform.BbServiceManager;
import blackboard.platform.config.impl.ConfigurationServiceImpl;
import blackboard.platform.system.event.SystemLifecycleEventHandler;

import java.io.File;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the platform services of a web application, as ApplicationLauncher does on the command
 * line: BbServiceManager reads the service configuration of the platform home folder
 * (config/service-config.properties). The home folder is the context parameter
 * {@value #HOME_PARAMETER}, else the system property of the same name. Declared in web.xml ahead of
 * the listeners that use the services (FilterRegistrationListener reads the configuration).
 */
public class BbServiceManagerListener implements ServletContextListener
{
  /** Context parameter (or system property) naming the platform home folder. */
  public static final String HOME_PARAMETER = ConfigurationServiceImpl.HOME_PROPERTY;

  /** The service configuration, relative to the home folder. */
  public static final String SERVICE_CONFIG = "config/service-config.properties";

  /** Whether this listener started the services (and so stops them with the application). */
  private boolean _started;

  @Override
  public void contextInitialized( ServletContextEvent sce )
  {
    ServletContext sc = sce.getServletContext();
    // Another listener or launcher in this JVM may already have started the services. Then nothing
    // is started, and _started stays false, so this context never shuts down services it did not
    // start.
    if ( BbServiceManager.getState() == BbServiceManager.State.RUNNING )
    {
      sc.log( "Platform services already run; not started again" );
      return;
    }
    File serviceConfig = new File( findHome( sc ), SERVICE_CONFIG );
    try
    {
      BbServiceManager.init( serviceConfig.getPath(), new Properties(), true );
      // Requests are announced as ready only after init returns, and _started is set only once
      // both calls have returned without throwing.
      SystemLifecycleEventHandler.fireReadyForRequests( false );
      _started = true;
      sc.log( "Platform services started from " + serviceConfig );
    }
    catch ( Exception e )
    {
      // Without its services the application cannot serve a request: fail its start.
      throw new IllegalStateException( "Unable to start the platform services from " + serviceConfig, e );
    }
  }

  @Override
  public void contextDestroyed( ServletContextEvent sce )
  {
    // Only the context that started the services stops them; clearing the flag makes a second call
    // do nothing.
    if ( _started )
    {
      BbServiceManager.shutdown();
      _started = false;
    }
  }

  /**
   * @return the platform home folder: the context parameter, else the system property
   * @throws IllegalStateException when neither names an existing folder
   */
  static File findHome( ServletContext sc )
  {
    String home = sc.getInitParameter( HOME_PARAMETER );
    // A blank parameter counts as missing and falls through to the system property. The chosen
    // value is trimmed before use, so " /x " names the folder /x.
    if ( home == null || home.trim().isEmpty() )
    {
      home = System.getProperty( HOME_PARAMETER );
    }
    if ( home == null || home.trim().isEmpty() )
    {
      throw new IllegalStateException( "No platform home folder: set the context parameter or system property "
                                       + HOME_PARAMETER );
    }
    File dir = new File( home.trim() );
    if ( !dir.isDirectory() )
    {
      throw new IllegalStateException( "Platform home folder not found: " + dir );
    }
    return dir;
  }
}
