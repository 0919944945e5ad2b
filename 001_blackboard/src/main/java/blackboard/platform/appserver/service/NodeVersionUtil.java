package blackboard.platform.appserver.service;

import blackboard.persist.PersistenceException;
import blackboard.platform.LicenseUtil;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.plugin.Version;
import blackboard.platform.plugin.VersionException;

import java.util.concurrent.TimeUnit;

/**
 * Compares the version of the code this application server node runs with a required version, so that
 * work that needs new code waits until the node runs it (for example while a rolling upgrade replaces
 * the nodes one by one).
 */
public final class NodeVersionUtil
{
  /** How long the wait methods sleep between two checks. */
  private static final long CHECK_INTERVAL_MS = TimeUnit.MINUTES.toMillis(1);

  private NodeVersionUtil()
  {
  }

  /**
   * @return the version of the code this node runs
   */
  public static Version getNodeVersion()
  {
    return PlugInManagerFactory.getInstance().getPlatformVersion();
  }

  /**
   * @param minimum the version required
   * @return true when this node runs the required version or a later one
   */
  public static boolean passesVersionCheck(Version minimum)
  {
    return getNodeVersion().greaterOrEqualTo(minimum);
  }

  /**
   * Blocks until this node runs the required version or a later one.
   *
   * @param minimum the version required
   * @throws InterruptedException when the thread is interrupted while waiting
   */
  public static void waitForMinimumVersion(Version minimum) throws InterruptedException
  {
    // There is no time limit: if the node never reaches the version, this waits until it is
    // interrupted. Each pass checks first, so a node already current returns at once without
    // sleeping.
    while (!passesVersionCheck(minimum))
    {
      // Waits 60,000 ms between checks. An interrupt ends the wait by throwing
      // InterruptedException out of this method.
      Thread.sleep(CHECK_INTERVAL_MS);
    }
  }

  /**
   * Blocks until this node runs at least the release recorded in the database (see
   * {@link LicenseUtil#getBuildNumber()}).
   *
   * @throws InterruptedException when the thread is interrupted while waiting
   * @throws PersistenceException when the release cannot be read
   * @throws VersionException when the recorded release is not a version number
   */
  public static void waitForCurrentVersion() throws InterruptedException, PersistenceException, VersionException
  {
    // The release is read once. A change in the database during the wait is not picked up, and a
    // release that is not a version number throws before any waiting.
    waitForMinimumVersion(new Version(LicenseUtil.getBuildNumber()));
  }
}
