package blackboard.platform.extension.source;

import java.util.List;

/**
 * A set of extensions that one plug-in contributes, with the class loader their classes come from.
 */
public interface ExtensionSource
{
  /**
   * @return the plug-in
   */
  ExtensionSourceInfo getInfo();

  /**
   * @return the class loader of the extensions' classes
   */
  ClassLoader getClassLoader();

  /**
   * @return the plug-in's modules
   */
  List<ModuleTemplate> getModuleTemplates();
}
