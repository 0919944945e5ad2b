package blackboard.platform.db;

import blackboard.platform.BbServiceManager;

/**
 * Returns the JDBC service that the {@link BbServiceManager} has registered.
 */
public class JdbcServiceFactory
{
  private JdbcServiceFactory()
  {
  }

  /**
   * @return the registered JDBC service
   * @throws blackboard.platform.RuntimeBbServiceException when none is registered
   */
  public static JdbcService getInstance()
  {
    // The service is looked up on every call rather than cached, so the result always matches what
    // the service manager has registered.
    return BbServiceManager.safeLookupService(JdbcService.class);
  }
}
