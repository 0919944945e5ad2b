package blackboard.platform.extension.impl;

import blackboard.platform.extension.ExtensionPoint;
import blackboard.platform.extension.Module;

/**
 * Knows the extension points and modules of the installation, for the extensions it delivers.
 */
public interface ExtensionManager
{
  /**
   * @param id an extension point's id
   * @return the declared point, or null when no point of that id is declared
   */
  ExtensionPoint getExtensionPoint(String id);

  /**
   * @param moduleId a module's id
   * @return the module, or null when no module of that id is known
   */
  Module getModule(String moduleId);
}
