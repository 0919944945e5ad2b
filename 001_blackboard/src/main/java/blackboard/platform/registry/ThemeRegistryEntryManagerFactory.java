/*
 * Hands out one shared ThemeRegistryEntryManager, built once when the class loads by passing a new
 * ThemeRegistryEntryManagerImpl through TransactionInterfaceFactory and typed as the interface.
 */
package blackboard.platform.registry;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.registry.impl.ThemeRegistryEntryManagerImpl;

/**
 * Returns an instance of ThemeRegistryEntryManager
 */
public class ThemeRegistryEntryManagerFactory
{
  private static final ThemeRegistryEntryManager _manager = TransactionInterfaceFactory.getInstance(
      ThemeRegistryEntryManager.class, new ThemeRegistryEntryManagerImpl());

  public static ThemeRegistryEntryManager getInstance()
  {
    return _manager;
  }
}
