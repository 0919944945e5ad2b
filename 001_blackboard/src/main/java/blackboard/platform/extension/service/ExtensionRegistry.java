package blackboard.platform.extension.service;

import java.util.Collection;

/**
 * Gives the extensions bound to the extension points of the installation.
 */
public interface ExtensionRegistry
{
  /**
   * @param extensionPointId id of an extension point, e.g. "blackboard.platform.groupAssociationListener"
   * @return instances of the extensions of the point, in binding order; empty when there are none
   */
  <T> Collection<T> getExtensions(String extensionPointId);

  /**
   * @param extensionPointId id of an extension point
   * @param proxied true when the caller wants instances that run with their contributing plug-in
   *          pinned; extensions bound by this installation's bindings file belong to no plug-in, so
   *          they are given as they are
   * @return instances of the extensions of the point, in binding order
   */
  <T> Collection<T> getExtensions(String extensionPointId, boolean proxied);

  /**
   * @param extensionId id of an extension
   * @return the instance of the extension, or null when no extension has that id
   */
  <T> T getExtension(String extensionId);
}
