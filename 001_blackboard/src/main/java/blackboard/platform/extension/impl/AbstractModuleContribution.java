package blackboard.platform.extension.impl;

import blackboard.platform.extension.Module;
import blackboard.platform.extension.source.ExtensionSourceInfo;

/**
 * Something a module contributes to the installation (an extension): its manager, its module, its
 * id, and the plug-in it comes from (none for built-in contributions).
 */
public abstract class AbstractModuleContribution
{
  private final ExtensionManager _extensionManager;
  private final String _moduleId;
  private final String _id;
  private final ExtensionSourceInfo _sourceInfo;

  /**
   * @param em the manager delivering the contribution
   * @param moduleId id of the contributing module
   * @param id id of the contribution, unique in the installation
   * @param sourceInfo the contributing plug-in, or null for a built-in contribution
   */
  protected AbstractModuleContribution(ExtensionManager em, String moduleId, String id, ExtensionSourceInfo sourceInfo)
  {
    _extensionManager = em;
    _moduleId = moduleId;
    _id = id;
    _sourceInfo = sourceInfo;
  }

  public ExtensionManager getExtensionManager()
  {
    return _extensionManager;
  }

  public Module getModule()
  {
    // The module is looked up from the manager on every call, not held. It is null when the
    // manager knows no module with this id.
    return _extensionManager.getModule(_moduleId);
  }

  public String getModuleIdentifier()
  {
    return _moduleId;
  }

  public String getUniqueIdentifier()
  {
    return _id;
  }

  public boolean isFromPlugin()
  {
    // Plug-in status depends only on whether source info was given; the module id plays no part.
    return _sourceInfo != null;
  }

  public ExtensionSourceInfo getSourceInfo()
  {
    return _sourceInfo;
  }
}
