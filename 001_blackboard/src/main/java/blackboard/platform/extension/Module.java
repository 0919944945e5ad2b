package blackboard.platform.extension;

import blackboard.platform.extension.source.ExtensionSourceInfo;

/**
 * A module: a named group of extensions, contributed by a plug-in or, with no source info, built in.
 */
public class Module
{
  private final String _id;
  private final ExtensionSourceInfo _sourceInfo;

  public Module(String id, ExtensionSourceInfo sourceInfo)
  {
    _id = id;
    // Nothing here checks the id; a null source info is what marks the module as built in.
    _sourceInfo = sourceInfo;
  }

  public String getIdentifier()
  {
    return _id;
  }

  /**
   * @return the plug-in that contributes the module, or null for a built-in module
   */
  public ExtensionSourceInfo getSourceInfo()
  {
    return _sourceInfo;
  }
}
