package blackboard.persist;

import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.impl.services.task.BbTimerTask;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;

/**
 * Timer task of the task manager (config/internal/task-manager.xml) that reads the cache refresh
 * signals of cache_tokens back on this node: {@link BbPersistenceManager#runSignalUpdate()} of each
 * virtual installation refreshes the caches whose tokens were touched since the last run (by any
 * node), and cleans the tokens up once they pass their thresholds. Every node runs it, so it is no
 * singleton task.
 */
public class CacheSignalUpdateTask extends BbTimerTask
{
  private VirtualInstallationManager _viManager;

  @Override
  public void init( TaskDescriptor td )
  {
    // The manager is fetched once here; run depends on init having been called first.
    _viManager = VirtualInstallationManagerFactory.getInstance();
  }

  @Override
  public void run()
  {
    ContextManager cm = ContextManagerFactory.getInstance();
    for ( VirtualInstallation vi : _viManager.getAllVirtualInstallations() )
    {
      // Each installation's refresh runs in its own context, released in finally so the next
      // installation never inherits it.
      cm.setContext( vi );
      try
      {
        BbPersistenceManager.getInstance( vi ).runSignalUpdate();
      }
      catch ( Exception e )
      {
        // A failure is logged and the loop goes on, so one installation cannot stop the refresh of
        // the others.
        LogServiceFactory.getInstance().logError( "Cache signal update failed for " + vi.getBbUid(), e );
      }
      finally
      {
        cm.releaseContext();
      }
    }
  }
}
