package blackboard.platform.extension.impl;

import blackboard.platform.extension.source.ExtensionImplTemplate;
import blackboard.platform.extension.source.ExtensionSource;
import blackboard.platform.extension.source.ExtensionSourceManager;
import blackboard.platform.extension.source.ModuleTemplate;
import blackboard.platform.extension.source.SimpleExtensionSource;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the extension sources of the installed plug-ins, one per plug-in, and answers which
 * extensions they declare for an extension point. When a source is added, the implementation class
 * of each of its extensions must load from the source's class loader; a missing class fails the
 * addition, or with "ignore missing" on, drops that extension (logged).
 */
public class ExtensionManagerImpl implements ExtensionSourceManager
{
  private static final ExtensionManagerImpl INSTANCE = new ExtensionManagerImpl();

  private final Map<String, ExtensionSource> _sources = new LinkedHashMap<String, ExtensionSource>();
  private final Map<String, List<ExtensionImplTemplate>> _usableTemplates = new LinkedHashMap<String, List<ExtensionImplTemplate>>();
  private volatile boolean _ignoreMissing;

  public static ExtensionManagerImpl getInstance()
  {
    return INSTANCE;
  }

  /**
   * @param ignoreMissing true to drop extensions whose class cannot be loaded instead of failing
   */
  public void setIgnoreMissing(boolean ignoreMissing)
  {
    _ignoreMissing = ignoreMissing;
  }

  public boolean isIgnoreMissing()
  {
    return _ignoreMissing;
  }

  /**
   * @throws IllegalStateException when an extension's class cannot be loaded and missing classes
   *           are not ignored
   */
  @Override
  public void addExtensionSource(ExtensionSource source)
  {
    List<ExtensionImplTemplate> usable = new ArrayList<ExtensionImplTemplate>();
    for (ModuleTemplate module : source.getModuleTemplates())
    {
      for (ExtensionImplTemplate template : module.getExtensions())
      {
        if (isLoadable(source, template))
        {
          usable.add(template);
        }
      }
    }
    String key = SimpleExtensionSource.keyOf(source.getInfo());
    synchronized (this)
    {
      _sources.put(key, source);
      _usableTemplates.put(key, usable);
    }
  }

  private boolean isLoadable(ExtensionSource source, ExtensionImplTemplate template)
  {
    String className = template.getImplementationClassName();
    if (className == null)
    {
      return true;
    }
    try
    {
      Class.forName(className, false, source.getClassLoader());
      return true;
    }
    catch (ClassNotFoundException | LinkageError e)
    {
      String msg = "Extension " + template.getId() + " of " + SimpleExtensionSource.keyOf(source.getInfo())
                   + ": class " + className + " cannot be loaded";
      if (!_ignoreMissing)
      {
        throw new IllegalStateException(msg, e);
      }
      LogServiceFactory.getInstance().logWarning(msg + "; the extension is left out", e);
      return false;
    }
  }

  @Override
  public synchronized void removeExtensionSource(ExtensionSource source)
  {
    String key = SimpleExtensionSource.keyOf(source.getInfo());
    _sources.remove(key);
    _usableTemplates.remove(key);
  }

  @Override
  public synchronized Collection<ExtensionSource> getExtensionSources()
  {
    return Collections.unmodifiableCollection(new ArrayList<ExtensionSource>(_sources.values()));
  }

  /**
   * @param pointId an extension point's id
   * @return the usable extensions that the added sources declare for the point, in order of addition
   */
  public synchronized List<ExtensionImplTemplate> getExtensionTemplates(String pointId)
  {
    List<ExtensionImplTemplate> result = new ArrayList<ExtensionImplTemplate>();
    for (List<ExtensionImplTemplate> templates : _usableTemplates.values())
    {
      for (ExtensionImplTemplate t : templates)
      {
        if (pointId.equals(t.getPoint()))
        {
          result.add(t);
        }
      }
    }
    return result;
  }
}
