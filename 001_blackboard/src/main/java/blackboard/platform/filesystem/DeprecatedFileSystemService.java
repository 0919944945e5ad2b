package blackboard.platform.filesystem;

/**
 * Older entry points of the file system service, kept apart from the current implementation. The
 * service used to be told of the end of start-up through {@link #startupComplete()}; the platform
 * now tells services through ServiceNotifications.learnStartupComplete(), which is passed on here.
 */
public abstract class DeprecatedFileSystemService
{
  /**
   * Runs the work the service does once every platform service has started.
   */
  public abstract void startupComplete();

  /**
   * Called by the service manager once every platform service has started.
   */
  public void learnStartupComplete()
  {
    // Passed straight on, so the work runs as many times as this is called.
    startupComplete();
  }
}
