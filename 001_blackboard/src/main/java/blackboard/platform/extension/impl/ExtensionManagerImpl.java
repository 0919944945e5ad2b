package blackboard.platform.extension.impl;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.extension.ExtensionPoint;
import blackboard.platform.extension.Module;
import blackboard.platform.extension.source.ExtensionImplTemplate;
import blackboard.platform.extension.source.ExtensionSource;
import blackboard.platform.extension.source.ExtensionSourceManager;
import blackboard.platform.extension.source.ModuleTemplate;
import blackboard.platform.extension.source.SimpleExtensionSource;
import blackboard.platform.log.LogServiceFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps the extension sources of the installed plug-ins, one per plug-in, and answers which
 * extensions they declare for an extension point. When a source is added, the implementation class
 * of each of its extensions must load from the source's class loader; a missing class fails the
 * addition, or with "ignore missing" on, drops that extension (logged). The extension points of the
 * installation are declared in {@value #POINTS_FILE} of the platform home folder, one line
 * <code>[point id]=[interface of its extensions]</code>.
 */
public class ExtensionManagerImpl implements ExtensionSourceManager, ExtensionManager
{
  /**
   * Path of the extension point declarations, relative to the platform home folder.
   */
  public static final String POINTS_FILE = "config/internal/extension-points.properties";

  /**
   * Module of the extensions bound by the installation itself rather than by a plug-in.
   */
  public static final String BUILT_IN_MODULE = "blackboard.platform";

  /**
   * Created eagerly, so every caller shares one set of sources and one cached set of points.
   */
  private static final ExtensionManagerImpl INSTANCE = new ExtensionManagerImpl();

  /**
   * Keyed by SimpleExtensionSource.keyOf(info). Insertion order sets the order of
   * getExtensionTemplates results. Re-adding a key replaces the value but keeps the key's first
   * position.
   */
  private final Map<String, ExtensionSource> _sources = new LinkedHashMap<String, ExtensionSource>();
  private final Map<String, List<ExtensionImplTemplate>> _usableTemplates = new LinkedHashMap<String, List<ExtensionImplTemplate>>();
  /**
   * Volatile so a change made by the setter is seen by threads that add sources later without
   * taking the lock.
   */
  private volatile boolean _ignoreMissing;
  /**
   * Loaded on first use and never reloaded, so edits to the points file are not seen while the
   * process runs.
   */
  private volatile Map<String, ExtensionPoint> _points;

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
    // Classes are checked outside the lock, and only the map updates hold it. If a check throws,
    // nothing of the source is registered.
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
    // A source with the same key replaces the earlier one together with its usable templates.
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
    // A template without an implementation class has nothing to check and is kept.
    if (className == null)
    {
      return true;
    }
    try
    {
      // initialize=false loads the class without running its static initializers, so the check has
      // no side effects.
      Class.forName(className, false, source.getClassLoader());
      return true;
    }
    catch (ClassNotFoundException | LinkageError e)
    {
      // LinkageError covers classes that are found but cannot be linked, such as one whose
      // dependency is missing.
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
    // Removal goes by key, so any source with the same info removes the one registered.
    _sources.remove(key);
    _usableTemplates.remove(key);
  }

  @Override
  public synchronized Collection<ExtensionSource> getExtensionSources()
  {
    // A snapshot: sources added or removed later do not change the returned collection.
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
        // pointId must not be null. Results follow source addition order, then module order, then
        // template order.
        if (pointId.equals(t.getPoint()))
        {
          result.add(t);
        }
      }
    }
    return result;
  }

  /**
   * @return the point declared in {@value #POINTS_FILE}, or null when the id is not declared there
   * @throws IllegalStateException when the declared interface cannot be loaded
   */
  @Override
  public ExtensionPoint getExtensionPoint(String id)
  {
    // The volatile field is read once into a local. Concurrent first calls may each load the file;
    // the last assignment wins, and each load yields the same points while the file is unchanged.
    Map<String, ExtensionPoint> points = _points;
    if (points == null)
    {
      points = loadPoints();
      _points = points;
    }
    return points.get(id);
  }

  private static Map<String, ExtensionPoint> loadPoints()
  {
    Map<String, ExtensionPoint> points = new LinkedHashMap<String, ExtensionPoint>();
    File file = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), POINTS_FILE);
    if (!file.exists())
    {
      // The empty map is cached, so every lookup returns null until the process restarts.
      LogServiceFactory.getInstance().logWarning("No extension point declarations at " + file);
      return points;
    }
    Properties props = new Properties();
    try (InputStream in = Files.newInputStream(file.toPath()))
    {
      props.load(in);
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Cannot read extension points " + file, e);
    }
    for (String id : props.stringPropertyNames())
    {
      String type = props.getProperty(id).trim();
      try
      {
        // Any undeclared or unloadable interface fails the whole load before _points is set, so
        // nothing is cached and the next lookup tries again.
        points.put(id, new ExtensionPoint(id, Class.forName(type)));
      }
      catch (ClassNotFoundException e)
      {
        throw new IllegalStateException("Extension point " + id + ": interface " + type + " cannot be loaded", e);
      }
    }
    return points;
  }

  /**
   * @return the built-in module for {@value #BUILT_IN_MODULE}, the module of an added source with
   *         that id, or null
   */
  @Override
  public synchronized Module getModule(String moduleId)
  {
    if (BUILT_IN_MODULE.equals(moduleId))
    {
      // A new Module on every call, with no source info, so it reads as built in.
      return new Module(moduleId, null);
    }
    for (ExtensionSource source : _sources.values())
    {
      for (ModuleTemplate module : source.getModuleTemplates())
      {
        // The first match in source addition order wins. A null id matches nothing and yields
        // null.
        if (module.getId().equals(moduleId))
        {
          return new Module(moduleId, source.getInfo());
        }
      }
    }
    return null;
  }

  /**
   * @param template an extension template of an added source
   * @return the source that declares it, or null when no added source holds it as usable
   */
  public synchronized ExtensionSource getSourceOf(ExtensionImplTemplate template)
  {
    for (Map.Entry<String, List<ExtensionImplTemplate>> e : _usableTemplates.entrySet())
    {
      // Only usable templates are searched, so a template dropped as unloadable yields null.
      // Matching uses the template's equals.
      if (e.getValue().contains(template))
      {
        return _sources.get(e.getKey());
      }
    }
    return null;
  }
}
