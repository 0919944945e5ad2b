/*
 * Builds one SystemRegistryEntryManagerImpl when this class is first initialized and returns that
 * same object from every getInstance call.
 */
package blackboard.platform.registry;

import blackboard.platform.registry.impl.SystemRegistryEntryManagerImpl;

/**
 * Hands out the one SystemRegistryEntryManager.
 */
public final class SystemRegistryEntryManagerFactory
{
  private static final SystemRegistryEntryManager INSTANCE = new SystemRegistryEntryManagerImpl();

  private SystemRegistryEntryManagerFactory()
  {
  }

  public static SystemRegistryEntryManager getInstance()
  {
    return INSTANCE;
  }
}
