package blackboard.platform.role;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.role.impl.PortalRoleManagerImpl;

/**
 * Hands out the shared {@link PortalRoleManager}; its @Transaction methods (delete and save) run
 * in one database transaction each.
 */
public final class PortalRoleManagerFactory
{
  /**
   * Created once when the class loads. Callers share this transactional wrapper, never the plain
   * implementation.
   */
  private static final PortalRoleManager INSTANCE =
      TransactionInterfaceFactory.getInstance( PortalRoleManager.class, new PortalRoleManagerImpl() );

  private PortalRoleManagerFactory()
  {
  }

  public static PortalRoleManager getInstance()
  {
    return INSTANCE;
  }
}
