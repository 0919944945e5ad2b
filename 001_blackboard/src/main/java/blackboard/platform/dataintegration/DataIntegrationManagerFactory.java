/*
 * Holds one DataIntegrationManagerImpl, created when the class is initialized; every getInstance
 * call returns that same object.
 */
package blackboard.platform.dataintegration;

import blackboard.platform.dataintegration.impl.DataIntegrationManagerImpl;

/**
 * Gives the data integration manager.
 */
public final class DataIntegrationManagerFactory
{
  private static final DataIntegrationManager INSTANCE = new DataIntegrationManagerImpl();

  private DataIntegrationManagerFactory()
  {
  }

  public static DataIntegrationManager getInstance()
  {
    return INSTANCE;
  }
}
