package blackboard.platform.filesystem.manager;

import blackboard.platform.rest.file.attachment.UltraFileUsageManagerExtension;
import blackboard.platform.rest.file.attachment.UltraFileUsageManagerExtensionFactory;

/**
 * Hands out the {@link UltraFileUsageManager}. Its implementation belongs to the web code, which
 * the core code cannot name, so it is the one bound to the extension point
 * {@link UltraFileUsageManagerExtensionFactory#EXTENSION_POINT}.
 */
public final class UltraFileUsageManagerFactory
{
  private UltraFileUsageManagerFactory()
  {
  }

  /**
   * @return the bound manager
   * @throws IllegalStateException when no manager is bound, or the bound extension is not a full
   *           UltraFileUsageManager
   */
  public static UltraFileUsageManager getInstance()
  {
    // Looked up on every call; nothing is cached.
    UltraFileUsageManagerExtension ext = UltraFileUsageManagerExtensionFactory.getInstance();
    // instanceof is false for null too, so this one check covers both an unbound point and a wrong
    // type.
    if (!(ext instanceof UltraFileUsageManager))
    {
      throw new IllegalStateException("The extension bound to " + UltraFileUsageManagerExtensionFactory.EXTENSION_POINT
                                      + " is not an UltraFileUsageManager: " + (ext == null ? null : ext.getClass().getName()));
    }
    return (UltraFileUsageManager) ext;
  }
}
