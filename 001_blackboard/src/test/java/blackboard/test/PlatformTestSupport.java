package blackboard.test;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.BbServiceManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;

import java.io.File;
import java.util.Properties;

/**
 * Starts the platform as ApplicationLauncher does: the services of the shipped service config, and
 * the context of the default virtual host as the user "administrator" on the calling thread. The
 * database is the one that setup-hosts.sh prepares.
 */
public final class PlatformTestSupport
{
  /**
   * The path is relative to the working directory, so tests must run from a directory next to
   * bbhome.
   */
  public static final String SERVICE_CONFIG = new File("../bbhome/config/service-config.properties").getPath();

  private PlatformTestSupport()
  {
  }

  /** Starts the services unless they run already, and sets the context on this thread. */
  public static synchronized void start() throws Exception
  {
    // Synchronized together with this state check, init runs once per JVM; later calls only set
    // the context again.
    if (BbServiceManager.getState() != BbServiceManager.State.RUNNING)
    {
      BbServiceManager.init(SERVICE_CONFIG, new Properties(), true);
    }
    ContextManagerServerImpl cMgr = (ContextManagerServerImpl) ContextManagerFactory.getInstance();
    VirtualHost vHost = VirtualInstallationManagerFactory.getInstance().getDefaultVirtualHost();
    User admin = UserDbLoader.Default.getInstance().loadByUserName("administrator");
    // Only the host and user ids are set; the other three are left unset.
    cMgr.setContext(vHost.getId(), Id.UNSET_ID, admin.getId(), Id.UNSET_ID, Id.UNSET_ID);
  }

  /** Points the running platform at the local redis-server (test resource redis-on.properties). */
  public static void useRedis() throws Exception
  {
    File settings = new File(PlatformTestSupport.class.getResource("/redis-on.properties").toURI());
    // The properties are added to the running configuration under the name "redis".
    blackboard.platform.config.ConfigurationServiceFactory.getInstance().addCustomProperties("redis", settings, true);
  }
}
