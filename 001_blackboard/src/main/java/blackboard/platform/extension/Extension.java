package blackboard.platform.extension;

import blackboard.platform.extension.source.ExtensionSourceInfo;

import java.util.Properties;

/**
 * An extension: an implementation contributed to an extension point, with its configuration.
 */
public interface Extension
{
  /**
   * @return the id of the extension, unique in the installation
   */
  String getUniqueIdentifier();

  /**
   * @return the id of the extension point the extension contributes to
   */
  String getExtensionPointIdentifier();

  /**
   * @return true when one instance is shared by all users of the extension
   */
  boolean isSingleton();

  /**
   * @return the configuration properties of the extension; never null
   */
  Properties getProperties();

  /**
   * @return the extension point the extension contributes to, or null when no point of that id is
   *         declared
   */
  ExtensionPoint getExtensionPoint();

  /**
   * @return the module that contributes the extension
   */
  Module getModule();

  /**
   * @return the id of the module that contributes the extension
   */
  String getModuleIdentifier();

  /**
   * @return true when a plug-in contributes the extension, false when it is built in
   */
  boolean isFromPlugin();

  /**
   * @return the plug-in that contributes the extension, or null for a built-in extension
   */
  ExtensionSourceInfo getSourceInfo();
}
