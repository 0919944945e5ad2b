package blackboard.platform.persistence;

import blackboard.persist.BbPersistenceManager;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;

/**
 * Platform service handing out the persistence managers through which loaders and persisters are found.
 */
@PublicAPI
public interface PersistenceService extends CorePlatformService, SingletonService
{
  /**
   * @return the persistence manager of the current context's virtual installation
   */
  BbPersistenceManager getDbPersistenceManager();
}
