package blackboard.platform.extension.impl;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionInstantiationException;
import blackboard.platform.extension.source.ExtensionImplTemplate;
import blackboard.platform.extension.source.ExtensionSource;

/**
 * An extension as the registry holds it: besides what {@link Extension} describes, it can make the
 * extension's instance and knows the manifest template and plug-in source it came from.
 */
public interface ExtensionDefinition extends Extension
{
  /**
   * @return a new instance of the extension (for a singleton definition, the shared one)
   * @throws ExtensionInstantiationException when the instance cannot be made
   */
  Object newInstance() throws ExtensionInstantiationException;

  /**
   * @return the plug-in source that declares the extension, or null for a built-in extension
   */
  ExtensionSource getSource();

  /**
   * @return the manifest template of the extension, or null for a built-in extension
   */
  ExtensionImplTemplate getTemplate();
}
