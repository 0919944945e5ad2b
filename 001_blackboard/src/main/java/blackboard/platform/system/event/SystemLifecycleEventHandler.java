package blackboard.platform.system.event;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;

import java.util.Collection;

/**
 * Extension (point {@link #EXTENSION_POINT}) told about the life cycle of the application: once
 * the platform has started and is ready to serve requests, {@link #readyForRequests()} is called on
 * every registered handler (by the starts, ApplicationLauncher and BbServiceManagerListener,
 * through {@link #fireReadyForRequests()}).
 */
public interface SystemLifecycleEventHandler
{
  /** Id of the extension point handlers are registered under. */
  public static final String EXTENSION_POINT = "blackboard.platform.systemLifecycleEventHandler";

  /**
   * Called once the platform's services have started and the application accepts requests.
   */
  void readyForRequests();

  /**
   * Waits until the work that {@link #readyForRequests()} left running in the background is done.
   */
  default void awaitReadyForRequests() throws InterruptedException
  {
  }

  /**
   * Calls {@link #readyForRequests()} on every handler of the point; a handler that fails is logged
   * and the others are still called.
   *
   * @param await whether to wait for the work the handlers leave running: a start that stops its
   *          services soon after (ApplicationLauncher) must not stop them under that work
   */
  static void fireReadyForRequests(boolean await) throws InterruptedException
  {
    // Handlers run one after another in registry order. With await, each handler's background work
    // finishes before the next one starts.
    Collection<SystemLifecycleEventHandler> handlers = ExtensionRegistryFactory.getInstance().getExtensions(EXTENSION_POINT);
    for (SystemLifecycleEventHandler handler : handlers)
    {
      try
      {
        handler.readyForRequests();
        if (await)
        {
          handler.awaitReadyForRequests();
        }
      }
      catch (RuntimeException e)
      {
        // Only RuntimeExceptions are caught. An InterruptedException from awaitReadyForRequests
        // leaves the loop, so later handlers are not called.
        LogServiceFactory.getInstance().logError("System lifecycle event handler " + handler.getClass().getName()
                                                 + " failed", e);
      }
    }
  }
}
