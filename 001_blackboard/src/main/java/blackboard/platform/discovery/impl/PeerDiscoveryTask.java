package blackboard.platform.discovery.impl;

import blackboard.platform.discovery.PeerDiscoveryManager;
import blackboard.platform.discovery.PeerDiscoveryManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer task of the peer discovery: on each run it sends this node's heartbeat and hands changes
 * in the known peer services to the listeners; now and then it also removes the rows of nodes that
 * have stopped answering. The task runs on its own daemon timer, started by the first
 * registration or look-up.
 */
public class PeerDiscoveryTask extends TimerTask
{
  /** Time between two runs; well under the inactive timeout of the peer table (8 seconds). */
  public static final long PERIOD_MILLIS = 2000L;

  /** Time between two purges of stale rows. */
  public static final long PURGE_PERIOD_MILLIS = 60L * 60L * 1000L;

  private Timer _timer;
  private long _lastPurge;

  /**
   * Starts the timer unless it already runs; later calls do nothing.
   */
  public synchronized void start()
  {
    if (null != _timer)
    {
      return;
    }
    // A daemon thread, so the timer does not keep the JVM alive at shutdown.
    _timer = new Timer("PeerDiscoveryTask", true);
    // Starting the purge clock here means the first purge comes one purge period, 3,600,000 ms,
    // after start rather than on the first run.
    _lastPurge = System.currentTimeMillis();
    // First run is immediate, then every 2000 ms. A TimerTask can be scheduled only once, which
    // the null check above ensures.
    _timer.schedule(this, 0L, PERIOD_MILLIS);
  }

  /**
   * Stops the timer; the task cannot be started again afterwards.
   */
  public synchronized void stop()
  {
    // Cancelling the task also covers a stop before any start. Because a cancelled task cannot be
    // scheduled, a start after such a stop throws IllegalStateException.
    cancel();
    if (null != _timer)
    {
      _timer.cancel();
    }
  }

  @Override
  public void run()
  {
    PeerDiscoveryManager manager = PeerDiscoveryManagerFactory.getInstance();
    // Each step is guarded on its own so that a failing refresh does not stop the heartbeat.
    try
    {
      manager.sendHeartbeat();
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Peer discovery heartbeat failed", e);
    }
    try
    {
      manager.refreshPeerServices();
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Peer discovery refresh failed", e);
    }
    long now = System.currentTimeMillis();
    // Purges happen at most once per period. _lastPurge is updated before the purge, so a failed
    // purge still waits a full period before the next attempt.
    if (now - _lastPurge >= PURGE_PERIOD_MILLIS)
    {
      _lastPurge = now;
      try
      {
        manager.purgeStalePeerServices();
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Peer discovery purge failed", e);
      }
    }
  }
}
