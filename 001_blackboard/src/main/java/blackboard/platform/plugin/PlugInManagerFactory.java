/*
 * Creates one PlugInManagerImpl when the class initializes and returns that same object on every
 * call.
 */
package blackboard.platform.plugin;

import blackboard.platform.plugin.impl.PlugInManagerImpl;

/**
 * Hands out the shared PlugInManager.
 */
public class PlugInManagerFactory
{
  private static final PlugInManager INSTANCE = new PlugInManagerImpl();

  private PlugInManagerFactory()
  {
  }

  public static PlugInManager getInstance()
  {
    return INSTANCE;
  }
}
