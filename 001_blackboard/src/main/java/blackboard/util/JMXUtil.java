package blackboard.util;

import blackboard.platform.log.LogServiceFactory;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * Simple utility to expose a bean using JMX. This uses the PlatformMBeanServer. The object name
 * will be: Blackboard.Learn:type=&lt;module&gt;. This can be seen with standard monitoring tools
 * like VisualVM or jconsole.
 *
 */
public class JMXUtil
{
  /**
   * Exposes <code>impl</code> under the Blackboard.Learn:type=&lt;module&gt; name. This
   * uses the StandardMbean class so <code>impl</code> has to follow a standard JMX interface
   * pattern. Additionally, <code>impl</code> has to implement the interface, <code>clazz</code>.
   * Any failure during registration is logged, not thrown.
   *
   * @param module The module name, used in the object name. Do NOT use the Blackboard.Learn prefix.
   * @param impl The implementation of <code>clazz</code>. Implementations should be thread-safe.
   * @param clazz The class interface to expose to the bean server.
   */
  public static <T> void registerLearnJmxBean(String module, T impl, Class<T> clazz)
  {
    try
    {
      MBeanServer mBeanServer = getPlatformMbeanServer();

      // module goes into the object name unquoted, so characters such as "," or "=" make the name
      // malformed; that failure is only logged.
      ObjectName objectName = new ObjectName("Blackboard.Learn:type=" + module);
      Set<ObjectName> mBeans = mBeanServer.queryNames(objectName, null);
      // Replaces an existing registration so that re-running startup, such as a redeploy, does not
      // fail with InstanceAlreadyExistsException.
      if (!mBeans.isEmpty())
      {
        // unregister the existing bean so we can (re)register a new one
        mBeanServer.unregisterMBean(objectName);
      }

      StandardMBean smb = new StandardMBean(impl, clazz);
      mBeanServer.registerMBean(smb, objectName);
    }
    catch (Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);

      LogServiceFactory.getInstance().logError("Failed registering JMX MBeans for " + module, t);
    }
  }

  /**
   * <p>Get the PlatformMbeanServer.</p>
   *
   * @return a MBeanServer
   */
  public static MBeanServer getPlatformMbeanServer()
  {
    return ManagementFactory.getPlatformMBeanServer();
  }
}
