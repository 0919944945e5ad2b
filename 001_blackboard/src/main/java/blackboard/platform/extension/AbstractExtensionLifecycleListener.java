package blackboard.platform.extension;

/**
 * Base of the listeners told when extensions are registered with or removed from the extension
 * registry. Listeners that only care about registration need not override
 * {@link #extensionUnregistered(String, String)}.
 */
public abstract class AbstractExtensionLifecycleListener
{
  /**
   * Extension point at which lifecycle listeners are registered.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.extensionLifecycleListener";

  /**
   * Called after an extension has been registered.
   *
   * @param extensionPoint id of the extension point
   * @param extensionId id of the extension
   */
  public abstract void extensionRegistered(String extensionPoint, String extensionId);

  /**
   * Called after an extension has been removed. Listeners that keep no state about extensions
   * have nothing to undo, so the base class does nothing.
   *
   * @param extensionPoint id of the extension point
   * @param extensionId id of the extension
   */
  public void extensionUnregistered(String extensionPoint, String extensionId)
  {
    // A listener that only reacts to registration keeps nothing to release.
  }
}
