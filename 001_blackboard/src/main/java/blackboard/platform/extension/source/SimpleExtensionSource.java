package blackboard.platform.extension.source;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * An extension source made from a plug-in's module templates. Two sources of the same plug-in
 * (vendor and handle) are equal, so a source built again from the manifest removes the one added.
 */
public class SimpleExtensionSource implements ExtensionSource
{
  private final List<ModuleTemplate> _templates;
  private final ClassLoader _classLoader;
  private final ExtensionSourceInfo _info;

  public SimpleExtensionSource(List<ModuleTemplate> templates, ClassLoader classLoader, ExtensionSourceInfo info)
  {
    // Null becomes empty; any other list is kept as given.
    _templates = templates == null ? Collections.<ModuleTemplate> emptyList() : templates;
    _classLoader = classLoader;
    _info = info;
  }

  @Override
  public ExtensionSourceInfo getInfo()
  {
    return _info;
  }

  @Override
  public ClassLoader getClassLoader()
  {
    return _classLoader;
  }

  @Override
  public List<ModuleTemplate> getModuleTemplates()
  {
    return _templates;
  }

  /**
   * @return the key of the plug-in: vendor id and handle
   */
  public static String keyOf(ExtensionSourceInfo info)
  {
    // E.g. vendor "bb" and handle "x" give "bb-x".
    return info.getVendorId() + "-" + info.getHandle();
  }

  @Override
  public boolean equals(Object o)
  {
    // Compares with any ExtensionSource by plug-in key; a source without info is unequal to every
    // other.
    return o instanceof ExtensionSource && ((ExtensionSource) o).getInfo() != null && _info != null
           && keyOf(_info).equals(keyOf(((ExtensionSource) o).getInfo()));
  }

  @Override
  public int hashCode()
  {
    // Built from the same key as equals, so equal sources hash alike.
    return _info == null ? 0 : Objects.hashCode(keyOf(_info));
  }
}
