package blackboard.platform.extension.source;

import blackboard.platform.extension.impl.ExtensionManagerImpl;

import java.util.Collection;

/**
 * Keeps the extension sources of the installed plug-ins.
 */
public interface ExtensionSourceManager
{
  /**
   * Adds (or replaces) the source of a plug-in.
   */
  void addExtensionSource(ExtensionSource source);

  /**
   * Removes the source of a plug-in.
   */
  void removeExtensionSource(ExtensionSource source);

  /**
   * @return the sources added
   */
  Collection<ExtensionSource> getExtensionSources();

  /** Hands out the manager. */
  final class Factory
  {
    private Factory()
    {
    }

    public static ExtensionSourceManager getInstance()
    {
      // The extension manager is itself the source manager, so sources added here are the ones the
      // extension registry reads.
      return ExtensionManagerImpl.getInstance();
    }
  }
}
