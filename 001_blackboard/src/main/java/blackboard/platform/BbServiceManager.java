package blackboard.platform;

import blackboard.base.InitializationException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.impl.ConfigurationServiceImpl;
import blackboard.platform.service.ServiceNotifications;
import blackboard.util.BbSystemWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Starts, registers and stops the platform services.
 * <p>
 * The service configuration is a properties file that lists the services in start order:
 *
 * <pre>
 * blackboard.service.order=config,log,db,...
 * blackboard.service.&lt;name&gt;.class=implementation class (public no-argument constructor)
 * blackboard.service.&lt;name&gt;.interface=a further interface to register the service under (optional)
 * blackboard.service.&lt;name&gt;.param.&lt;key&gt;=parameter, read through ConfigurationService.getBbProperty
 * </pre>
 *
 * The first service must be the configuration service: it is loaded from the service configuration
 * before the others are started. Each service is then initialized with
 * {@link CorePlatformService#serviceInit(ConfigurationService)} and registered under
 * {@link CorePlatformService#getServiceInterface()} and under the interface the configuration names,
 * if any (a service whose getServiceInterface() is its own class is found through its interface this
 * way). Once all are initialized, {@link CorePlatformService#serviceStartup()} is called on each in the
 * same order; then those that implement
 * {@link ServiceNotifications} learn that start-up is complete. {@link #shutdown()} stops the services
 * in reverse order.
 */
@PublicAPI
public class BbServiceManager
{
  /** Setting listing the service names in start order, separated by commas. */
  public static final String SERVICE_ORDER = "blackboard.service.order";

  /** Prefix of every service setting. */
  public static final String SERVICE_PREFIX = "blackboard.service.";

  /** Setting holding whether level checking was asked for at launch. */
  public static final String LEVEL_CHECKING = "blackboard.service.levelchecking";

  /**
   * Life cycle of the service manager.
   */
  public enum State
  {
    /** No service is running: before {@link BbServiceManager#init} and after shutdown. */
    STOPPED,
    /** Services are being started. */
    INITIALIZING,
    /** All services are up. */
    RUNNING,
    /** Shutdown was asked for; services still run but should finish their work. */
    PRE_STOPPING,
    /** Services are being shut down. */
    STOPPING
  }

  /**
   * Volatile so that getState reads it without the lock. It is written only inside the
   * synchronized methods or in stopAll, which they call.
   */
  private static volatile State _state = State.STOPPED;

  /** Registered services, by interface name, in start order. */
  private static final Map<String, CorePlatformService> _services = Collections.synchronizedMap(new LinkedHashMap<String, CorePlatformService>());

  /** Started services, in start order. */
  private static final List<CorePlatformService> _started = new ArrayList<CorePlatformService>();

  /**
   * Set before start-up begins and not reset by a failed start or a shutdown.
   */
  private static volatile boolean _levelChecking = true;

  private BbServiceManager()
  {
  }

  /**
   * Starts the services listed in the service configuration.
   *
   * @param serviceConfig path of the service configuration file
   * @param props settings given by the launcher; they are added to the configuration
   * @param levelChecking whether level checking is on
   * @throws InitializationException when the configuration cannot be read or a service fails to start;
   *           the services already started are shut down again
   */
  public static synchronized void init(String serviceConfig, Properties props, boolean levelChecking)
      throws InitializationException
  {
    // A second init is refused until a shutdown or a failed start has returned the state to
    // STOPPED.
    if (_state != State.STOPPED)
    {
      throw new InitializationException("Services are already started (state " + _state + ")");
    }
    _state = State.INITIALIZING;
    _levelChecking = levelChecking;
    try
    {
      File configFile = new File(serviceConfig);
      Properties serviceProps = readServiceConfig(configFile);
      List<String> order = getServiceOrder(serviceProps);

      Properties launchProps = new Properties();
      if (props != null)
      {
        launchProps.putAll(props);
      }
      // Added to the launch settings so that services can read it through the configuration
      // service.
      launchProps.setProperty(LEVEL_CHECKING, String.valueOf(levelChecking));

      ConfigurationService config = null;
      for (String name : order)
      {
        CorePlatformService service = createService(name, serviceProps);
        // Only the first listed service reaches this branch. It must be the configuration service,
        // and it is loaded before its own serviceInit so that it can serve the configuration it is
        // given.
        if (config == null)
        {
          if (!(service instanceof ConfigurationServiceImpl))
          {
            throw new InitializationException("The first service (" + name + ") must be the configuration service "
                                              + ConfigurationServiceImpl.class.getName());
          }
          ((ConfigurationServiceImpl) service).load(configFile, launchProps);
          config = (ConfigurationService) service;
        }
        try
        {
          service.serviceInit(config);
        }
        catch (BbServiceException e)
        {
          throw new InitializationException("Service " + name + " failed to initialize", e);
        }
        // Registered right after serviceInit. isServiceInitialized and safeLookupService therefore
        // find it while later services are still initializing and before any serviceStartup has
        // run.
        _services.put(service.getServiceInterface().getName(), service);
        Class<?> configured = getConfiguredInterface(name, serviceProps, service);
        if (configured != null)
        {
          _services.put(configured.getName(), service);
          // callers also ask by the interface it extends (ContentSystemServiceEx -> ContentSystemService)
          for (Class<?> parent : configured.getInterfaces())
          {
            // CorePlatformService itself is never a key, since every service implements it.
            if (parent != CorePlatformService.class)
            {
              // putIfAbsent keeps an earlier service registered under the parent name. A later put
              // under a service or configured interface name still replaces it.
              _services.putIfAbsent(parent.getName(), service);
            }
          }
        }
        // A service whose serviceInit threw never reaches _started, so stopAll does not call its
        // serviceShutdown.
        _started.add(service);
      }

      // Iterates a copy, so a change to _started during a call does not disturb the loop.
      for (CorePlatformService service : new ArrayList<CorePlatformService>(_started))
      {
        try
        {
          // Startup runs only after every service is initialized and registered, in the same
          // order.
          service.serviceStartup();
        }
        catch (BbServiceException e)
        {
          throw new InitializationException("Service " + service.getClass().getName() + " failed to start", e);
        }
      }

      for (CorePlatformService service : new ArrayList<CorePlatformService>(_started))
      {
        if (service instanceof ServiceNotifications)
        {
          ((ServiceNotifications) service).learnStartupComplete();
        }
      }
      _state = State.RUNNING;
    }
    catch (InitializationException | RuntimeException | Error e)
    {
      // Services already started are stopped again, so a failed start leaves nothing running.
      stopAll();
      // Rethrows the original exception; stopAll has already returned the state to STOPPED.
      throw e;
    }
  }

  private static Properties readServiceConfig(File configFile) throws InitializationException
  {
    Properties serviceProps = new Properties();
    try (InputStream in = new FileInputStream(configFile))
    {
      serviceProps.load(in);
    }
    catch (IOException e)
    {
      throw new InitializationException("Unable to read service configuration " + configFile, e);
    }
    return serviceProps;
  }

  private static List<String> getServiceOrder(Properties serviceProps) throws InitializationException
  {
    String orderValue = serviceProps.getProperty(SERVICE_ORDER);
    // A missing or blank order is an error. Blank names inside it are dropped, so "a, ,b" gives
    // [a, b].
    if (orderValue == null || orderValue.trim().length() == 0)
    {
      throw new InitializationException("Service configuration has no " + SERVICE_ORDER);
    }
    List<String> order = new ArrayList<String>();
    for (String name : orderValue.split(","))
    {
      if (name.trim().length() > 0)
      {
        order.add(name.trim());
      }
    }
    return order;
  }

  private static CorePlatformService createService(String name, Properties serviceProps)
      throws InitializationException
  {
    String className = serviceProps.getProperty(SERVICE_PREFIX + name + ".class");
    if (className == null || className.trim().length() == 0)
    {
      throw new InitializationException("Service " + name + " has no class in the service configuration");
    }
    Object instance;
    try
    {
      // Needs a public no-argument constructor. A missing class, a missing constructor or an
      // exception from the constructor all become an InitializationException.
      instance = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException | LinkageError e)
    {
      throw new InitializationException("Unable to create service " + name + " (" + className + ")", e);
    }
    if (!(instance instanceof CorePlatformService))
    {
      throw new InitializationException("Service " + name + " (" + className + ") is not a "
                                        + CorePlatformService.class.getName());
    }
    return (CorePlatformService) instance;
  }

  /**
   * @return the interface named by <code>blackboard.service.&lt;name&gt;.interface</code>, or null when
   *         none is named
   */
  private static Class<?> getConfiguredInterface(String name, Properties serviceProps, CorePlatformService service)
      throws InitializationException
  {
    String iface = serviceProps.getProperty(SERVICE_PREFIX + name + ".interface");
    if (iface == null || iface.trim().length() == 0)
    {
      return null;
    }
    Class<?> ifaceClass;
    try
    {
      // The named interface must be loadable and implemented by the service instance, or start-up
      // fails.
      ifaceClass = Class.forName(iface.trim());
    }
    catch (ClassNotFoundException | LinkageError e)
    {
      throw new InitializationException("Interface of service " + name + " not found: " + iface, e);
    }
    if (!ifaceClass.isInstance(service))
    {
      throw new InitializationException("Service " + name + " (" + service.getClass().getName() + ") does not implement "
                                        + iface);
    }
    return ifaceClass;
  }

  /**
   * Stops the services in the reverse order of their start. Does nothing when no service runs.
   */
  public static synchronized void shutdown()
  {
    if (_state == State.STOPPED)
    {
      return;
    }
    // PRE_STOPPING is visible only briefly, since stopAll sets STOPPING right away.
    _state = State.PRE_STOPPING;
    stopAll();
  }

  private static void stopAll()
  {
    _state = State.STOPPING;
    List<CorePlatformService> services = new ArrayList<CorePlatformService>(_started);
    // Reverse start order, so each service stops before the services started ahead of it.
    Collections.reverse(services);
    for (CorePlatformService service : services)
    {
      try
      {
        // A failure is logged and the loop continues, so one service cannot keep the others
        // running.
        service.serviceShutdown();
      }
      catch (Exception | LinkageError e)
      {
        BbSystemWrapper.logError("Error shutting down service " + service.getClass().getName() + ": " + e);
      }
      // Iterating a synchronized map's values must hold the map's lock. Removal is by identity,
      // which drops every key the service was registered under.
      synchronized (_services)
      {
        _services.values().removeIf(registered -> registered == service);
      }
      _started.remove(service);
    }
    // Anything registered without reaching _started is dropped here as well.
    _services.clear();
    _started.clear();
    _state = State.STOPPED;
  }

  /**
   * @return the life-cycle state of the services
   */
  public static State getState()
  {
    return _state;
  }

  /**
   * @return whether level checking was asked for at launch
   */
  public static boolean isLevelCheckingEnabled()
  {
    return _levelChecking;
  }

  /**
   * @param interfaceName fully qualified name of a service interface
   * @return true when a service is registered under the interface
   */
  public static boolean isServiceInitialized(String interfaceName)
  {
    return _services.containsKey(interfaceName);
  }

  /**
   * Returns the service registered under an interface.
   *
   * @param iface the service interface
   * @return the service
   * @throws RuntimeBbServiceException when no service is registered under the interface
   */
  public static <T> T safeLookupService(Class<T> iface)
  {
    // The lookup is by interface name and works during INITIALIZING for services already
    // registered.
    CorePlatformService service = _services.get(iface.getName());
    if (service == null)
    {
      throw new RuntimeBbServiceException("Service " + iface.getName() + " is not initialized (state " + _state + ")");
    }
    return iface.cast(service);
  }
}
