package blackboard.platform.rest.file.attachment;

import blackboard.base.IFactory;
import blackboard.platform.extension.util.ExtensionIFactory;

/**
 * Hands out the {@link UltraFileUsageManagerExtension} bound to its extension point.
 */
public final class UltraFileUsageManagerExtensionFactory
{
  /** Id of the extension point. */
  public static final String EXTENSION_POINT = "blackboard.platform.ultraFileUsageManagerExtension";

  /**
   * Looked up once, when the class loads; every getInstance call goes through this one factory.
   */
  private static final IFactory<UltraFileUsageManagerExtension> FACTORY =
      ExtensionIFactory.getFactory(UltraFileUsageManagerExtension.class, EXTENSION_POINT, true);

  private UltraFileUsageManagerExtensionFactory()
  {
  }

  /**
   * @return the bound extension
   * @throws IllegalStateException when none is bound
   */
  public static UltraFileUsageManagerExtension getInstance()
  {
    return FACTORY.getInstance();
  }
}
