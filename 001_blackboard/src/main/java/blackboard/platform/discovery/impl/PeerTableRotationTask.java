/*
 * Timer task, run under the lock id given to its superclass, that asks the peer discovery manager
 * to release dead row versions. It does this only on databases whose type reports using them, and
 * it logs failures rather than rethrowing them.
 */
package blackboard.platform.discovery.impl;

import blackboard.db.BbDatabase;
import blackboard.platform.discovery.PeerDiscoveryManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.singleton.SingletonTimerTask;

public class PeerTableRotationTask extends SingletonTimerTask
    {
    private static final String LOCK_ID = "bb.peer.table.rotate";
    /**
     * Read once when the task is constructed and not re-checked on later runs.
     */
    private final boolean _enabled = BbDatabase.getDefaultInstance().getType().getProperties().usesDeadRowVersions();

    public PeerTableRotationTask()
    {
    super(LOCK_ID);
    }

    public void execute()
    {
    if (!_enabled) {
      return;
    }
    try {
      PeerDiscoveryManagerFactory.getInstance().releasePeerServicesDeadRowVersions();
    }
    catch (Exception e) {
      LogServiceFactory.getInstance().logError("PeerTableRotationTask failed", e);
    }
    }

  }
