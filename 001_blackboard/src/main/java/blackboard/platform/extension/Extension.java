package blackboard.platform.extension;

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
}
