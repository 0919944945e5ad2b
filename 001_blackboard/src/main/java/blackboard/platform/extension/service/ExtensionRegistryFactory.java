package blackboard.platform.extension.service;

import blackboard.platform.extension.service.impl.ExtensionRegistryImpl;

/**
 * Hands out the extension registry of the installation.
 */
public class ExtensionRegistryFactory
{
  /**
   * Built when the class loads, so every caller shares this one registry; it reads its bindings
   * only on first use.
   */
  private static final ExtensionRegistry INSTANCE = new ExtensionRegistryImpl();

  private ExtensionRegistryFactory()
  {
  }

  public static ExtensionRegistry getInstance()
  {
    return INSTANCE;
  }
}
