package blackboard.platform.extension.source;

import java.util.Collections;
import java.util.List;

/**
 * A module of a plug-in's manifest: its id and the extensions it declares.
 */
public class ModuleTemplate
{
  private final String _id;
  private final List<ExtensionImplTemplate> _extensions;

  public ModuleTemplate(String id, List<ExtensionImplTemplate> extensions)
  {
    _id = id;
    // A read-only view, not a copy: later changes to the caller's list show through. Null becomes
    // an empty list.
    _extensions = extensions == null ? Collections.<ExtensionImplTemplate> emptyList()
                                     : Collections.unmodifiableList(extensions);
  }

  public String getId()
  {
    return _id;
  }

  public List<ExtensionImplTemplate> getExtensions()
  {
    return _extensions;
  }
}
