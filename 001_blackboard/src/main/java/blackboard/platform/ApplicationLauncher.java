package blackboard.platform;

import blackboard.base.InitializationException;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.system.event.SystemLifecycleEventHandler;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.BbSystemWrapper;
import blackboard.util.ExceptionUtil;
import blackboard.util.PlatformUtil;
import blackboard.util.StringUtil;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Launch an {@link blackboard.platform.Application Application} from the command line.
 * <p>
 * The service manager is initialized using the parameters provided by the invoker before the Application is
 * created.
 * <p>
 * The Application class must have a public, no-arg constructor.
 * 
 * @see Application
 * @see BbServiceManager
 */
@PublicAPI
public class ApplicationLauncher
{
  /**
   * Expected arguments for <code>Getopt</code>.
   */
  public static final String PARSE_ARGS = "S:A:C:V:P:B:L:";

  /** Must match <code>PARSE_ARGS</code>. */
  public static final String ERROR_MSG = "Invalid parameter list provided.{0}"
      + "Flags {1} required.{0}Flags {2} optional.{0}Provided {3}{0}Review documentation.";

  /** The application name stored in context attribute. */
  public static final String APPLICATION_NAME = "ApplicationLauncher.applicationName";

  /**
   * Called by the Java Virtual Machine to invoke the class and gain control.
   * <p>
   * The order of initialization can be represented by the following pseudocode:
   * 
   * <pre>
   * BbServiceManager.init(serviceConfig, props, levelChecking);
   * app = Class.forName(applicationClass).newInstance();
   * ConfigurationServiceFactory.getInstance().addCustomProperties(applicationConfig, ...);
   * setRunningContext(hostName);
   * setContextApplicationName(applicationClass);
   * app.init(cfgService, args[n..]);
   * interrupt = new ManagedOSInterrupt(app);
   * thread = new Thread(interrupt, &quot;ManagedOSInterrupt&quot;);
   * Runtime.getRuntime().addShutdownHook(thread);
   * rCode = app.execute();
   * releaseRunningContext(hostName, bbuid);
   * BbServiceManager.shutdown();
   * System.exit(rCode.getExitStatus());
   * </pre>
   * 
   * @param args
   *          the command line arguments
   * @see Application
   */
  public static void main(String[] args)
  {
    Application app = null;
    Log aLog = null;
    String logFileName = "";
    final LongOpt[] long_options = new LongOpt[0];

    // Getopt may reorder the array it parses, so it gets a copy and args keeps its order for the
    // pass-through list.
    final Getopt opt = new Getopt("ParseArgs", getArrayCopy(args), PARSE_ARGS, long_options);

    opt.setOpterr(false); // Unknown flags belong to the Application; don't report them

    String serviceConfig = null;
    String applicationClass = null;
    String applicationConfig = null;
    String host = null;
    String bbuid = null;
    String pwd = null;

    // Level checking stays on unless -L is given as "off" in any case; other values leave it on.
    Boolean doLevelChecking = Boolean.TRUE;

    BbSystemWrapper.println("");

    int c;
    while ((c = opt.getopt()) != -1)
    {
      switch (c)
      {
        case 'A' -> applicationClass = opt.getOptarg();
        case 'B' -> bbuid = opt.getOptarg();
        case 'C' -> applicationConfig = opt.getOptarg();
        case 'L' -> {
          String state = opt.getOptarg();
          if (state.equalsIgnoreCase("off"))
          {
            doLevelChecking = Boolean.FALSE;
          }
        }
        case 'P' -> pwd = opt.getOptarg();
        case 'S' -> serviceConfig = opt.getOptarg();
        case 'V' -> host = opt.getOptarg();
        default -> {
          // Other flags are passed through to the Application.
        }
      }
    }

    // Every argument, including -S, -A and their values, reaches the Application; only a separate
    // "-L" and the token after it are dropped. A joined form such as -Loff is not matched and
    // passes through.
    List<String> passThruArgs = new ArrayList<String>();
    for (int i = 0; i < args.length; i++)
    {
      if (!args[i].equals("-L"))
      {
        passThruArgs.add(args[i]);
      }
      else
      {
        i++;
      }
    }

    // Stays FAILURE unless app.execute() returns, so anything thrown earlier exits with the
    // failure status.
    ResultCode rCode = ResultCode.FAILURE;

    try
    {
      if (serviceConfig == null || applicationClass == null)
      {
        final String req = "{-S:Service Configuration File,-A:Application class}";
        final String optional = "{-V:Virtual Host,-B:BbUid Key,-C:Application "
            + "Configuration File,-P:Password,-L:on/off}";
        // The password is shown as **** and never echoed; absent flags print as null.
        final String provided = "-S " + serviceConfig + " -A " + applicationClass + " -V " + host
            + " -B " + bbuid + " -C " + applicationConfig + " -P " + (pwd == null ? null : "****");

        final String[] msgVals = {PlatformUtil.EOL(), req, optional, provided};

        throw new InitializationException(MessageFormat.format(ERROR_MSG, (Object[]) msgVals));
      }

      // Send any password or remote domain to the service manager.
      Properties bbprops = new Properties();

      // addSetting skips null values, so an omitted -V or -P adds no property.
      addSetting(bbprops, "remote.access.domain", host);

      addSetting(bbprops, "remote.access.password", pwd);

      // Services must be up before the Application class is loaded, its config added or the
      // context set, since each of those uses a service factory.
      BbServiceManager.init(serviceConfig, bbprops, doLevelChecking.booleanValue());
      SystemLifecycleEventHandler.fireReadyForRequests(true);

      File aConfig = null;

      if (applicationConfig != null)
      {
        aConfig = new File(applicationConfig);
      }

      app = (Application) (Class.forName(applicationClass).newInstance());

      // Add the application settings to config service
      if (aConfig != null)
      {
        // Added after the service manager starts and before app.init, so the Application reads
        // these settings through the config service.
        ConfigurationServiceFactory.getInstance().addCustomProperties(applicationConfig, aConfig, false);
      }

      setRunningContext(host);

      setContextApplicationName(applicationClass);

      app.init(ConfigurationServiceFactory.getInstance(),
          passThruArgs.toArray(new String[passThruArgs.size()]));

      // Lets the Application obey a TERM signal - a control-C, for example
      ManagedOSInterrupt mi = new ManagedOSInterrupt(app);
      // Registered only after init succeeds. Shutdown hooks also run on the System.exit below, so
      // abort() is called after a normal finish too.
      Thread lInterrupt = new Thread(mi, "ManagedOSInterrupt");
      Runtime.getRuntime().addShutdownHook(lInterrupt);

      rCode = app.execute();
    }
    catch (InitializationException ie)
    {
      rCode.setError(ie);
    }
    catch (Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      rCode.setError(t);
    }
    finally
    {
      try
      {
        // Runs whatever happened above; an error here replaces any error already recorded in
        // rCode.
        releaseRunningContext(host, bbuid);
      }
      catch (Throwable t)
      {
        ExceptionUtil.checkForThreadDeath(t);
        rCode.setError(t);
      }
      finally
      {
        // Reset so a failed log lookup leaves a null log and an empty file name.
        aLog = null;
        logFileName = "";

        try
        {
          aLog = LogServiceFactory.getInstance();
          logFileName = aLog.getLogFileName();
        }
        catch (RuntimeBbServiceException e)
        {
          // Continue with an empty log file name
        }

        // A failure with a log available prints a short message to the console and the full error
        // to the log; an error without a message falls back to the result message.
        if (rCode != ResultCode.SUCCESS && aLog != null && rCode.getError() != null)
        {
          String errorMsg = rCode.getError().getLocalizedMessage();
          if (StringUtil.isEmpty(errorMsg))
          {
            errorMsg = rCode.getMessage();
          }
          BbSystemWrapper.println(errorMsg);
          BbSystemWrapper.println("Review log " + logFileName + " for details");
          aLog.logError(rCode.getError().getLocalizedMessage(), rCode.getError());
        }
        else if (rCode.getError() != null)
        {
          BbSystemWrapper.println("Error running app: " + rCode.getError().getLocalizedMessage());
        }
        else if (StringUtil.notEmpty(rCode.getMessage()))
        {
          BbSystemWrapper.println(rCode.getMessage());
        }

        // Runs even when releasing the context failed.
        BbServiceManager.shutdown();
      }
    }

    // Reached only after shutdown; the exit status comes from the result code.
    System.exit(rCode.getExitStatus());
  }

  /**
   * Store the application class name as a context attribute.
   * 
   * @param applicationClass
   *          the class name of the launched Application
   */
  private static void setContextApplicationName(String applicationClass)
  {
    try
    {
      ContextManager cm = ContextManagerFactory.getInstance();
      // Any failure is ignored; the name is only informational context.
      cm.getContext().setAttribute(APPLICATION_NAME, applicationClass);
    }
    catch (Exception e)
    {
      // Do nothing
    }
  }

  private static void addSetting(Properties props, String label, String value)
  {
    if (value != null)
    {
      props.setProperty(label, value);
    }
  }

  /**
   * Release the running context when both a host and a BbUid key were given.
   * 
   * @param host
   *          the virtual host name
   * @param bbuid
   *          the BbUid key
   */
  private static void releaseRunningContext(String host, String bbuid)
  {
    // Released only when both -V and -B were given; a context set for a host without -B is left as
    // is.
    if (StringUtil.isEmpty(host) || StringUtil.isEmpty(bbuid))
    {
      return;
    }

    ContextManager cMgr = ContextManagerFactory.getInstance();
    cMgr.releaseContext();
  }

  /**
   * Set the context for the given virtual host (or the default one) as the administrator user; on failure the
   * context is set by host name.
   * 
   * @param hostName
   *          the virtual host name, may be empty
   */
  private static void setRunningContext(String hostName)
  {
    VirtualHost vHost = null;
    ContextManagerServerImpl cMgr = null;

    try
    {
      // Without a context manager no context is set and the launch carries on.
      cMgr = (ContextManagerServerImpl) ContextManagerFactory.getInstance();
    }
    catch (RuntimeBbServiceException e)
    {
      return;
    }

    try
    {
      VirtualInstallationManager vMgr = VirtualInstallationManagerFactory.getInstance();

      // An empty host name selects the default virtual host.
      if (StringUtil.notEmpty(hostName))
      {
        vHost = vMgr.getVirtualHost(hostName);
      }
      else
      {
        vHost = vMgr.getDefaultVirtualHost();
      }

      UserDbLoader userLoader = UserDbLoader.Default.getInstance();
      // The context runs as the user named "administrator"; a failed load drops to the host-name
      // fallback.
      User admin = userLoader.loadByUserName("administrator");

      // A null virtual host sets no context and takes no fallback.
      if (vHost != null)
      {
        cMgr.setContext(vHost.getId(), Id.UNSET_ID, admin.getId(), Id.UNSET_ID, Id.UNSET_ID);
      }
    }
    catch (Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      // The host name may be null or empty here.
      cMgr.setContext(hostName);
    }
  }

  private static String[] getArrayCopy(String[] args)
  {
    String[] result = new String[args.length];
    System.arraycopy(args, 0, result, 0, args.length);
    return result;
  }

  private static class ManagedOSInterrupt implements Runnable
  {
    private final Application _app;

    protected ManagedOSInterrupt(Application app)
    {
      _app = app;
    }

    /**
     * Aborts the Application when the JVM shuts down.
     */
    @Override
    public void run()
    {
      // Runs on the shutdown hook thread while the main thread may still be inside execute().
      _app.abort();
    }
  }
}
