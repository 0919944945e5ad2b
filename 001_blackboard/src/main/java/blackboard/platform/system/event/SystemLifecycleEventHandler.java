package blackboard.platform.system.event;

/**
 * Extension (point {@link #EXTENSION_POINT}) told about the life cycle of the application: once
 * the platform has started and is ready to serve requests, {@link #readyForRequests()} is called on
 * every registered handler.
 */
public interface SystemLifecycleEventHandler
{
  /** Id of the extension point handlers are registered under. */
  public static final String EXTENSION_POINT = "blackboard.platform.systemLifecycleEventHandler";

  /**
   * Called once the platform's services have started and the application accepts requests.
   */
  void readyForRequests();
}
