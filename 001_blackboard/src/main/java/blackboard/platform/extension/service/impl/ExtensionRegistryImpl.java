package blackboard.platform.extension.service.impl;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.extension.AbstractExtensionLifecycleListener;
import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionFactory;
import blackboard.platform.extension.ExtensionInstantiationException;
import blackboard.platform.extension.impl.ExtensionDefinition;
import blackboard.platform.extension.impl.ExtensionImpl;
import blackboard.platform.extension.impl.ExtensionManager;
import blackboard.platform.extension.impl.ExtensionManagerImpl;
import blackboard.platform.extension.impl.ExtensionProxyFactory;
import blackboard.platform.extension.impl.SimpleExtensionFactory;
import blackboard.platform.extension.impl.SingletonExtensionImpl;
import blackboard.platform.extension.service.ExtensionRegistry;
import blackboard.platform.extension.source.ExtensionImplTemplate;
import blackboard.platform.extension.source.ExtensionSource;
import blackboard.platform.extension.source.ModuleTemplate;
import blackboard.platform.log.LogServiceFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Extension registry bound by the file {@value #BINDINGS_FILE} of the platform home folder. Each
 * extension is described by lines keyed by its id:
 * <pre>
 * [id].point=[extension point id]
 * [id].class=[implementation class, or an ExtensionFactory that makes the instance]
 * [id].singleton=true|false        (optional, default true)
 * [id].property.[name]=[value]     (optional configuration)
 * </pre>
 * Extensions of a point are given in the order their point lines appear. The file is read on first
 * use. Each binding becomes an {@link ExtensionImpl} of the built-in module (a singleton wrapped in
 * a {@link SingletonExtensionImpl}); the extensions that plug-in sources add to the
 * {@link ExtensionManagerImpl} follow the bound ones of their point. Lifecycle listeners bound to {@link AbstractExtensionLifecycleListener#EXTENSION_POINT} are
 * then told of every extension.
 */
public class ExtensionRegistryImpl implements ExtensionRegistry
{
  /**
   * Path of the bindings file, relative to the platform home folder.
   */
  public static final String BINDINGS_FILE = "config/internal/extension-bindings.properties";

  /**
   * One bound extension, as read from the bindings file; its definition is made once the file is
   * read.
   */
  private static final class Binding
  {
    /**
     * Every field but the id is filled from whichever lines of the file name this id, in any
     * order.
     */
    private final String _id;
    private String _point;
    private String _className;
    /**
     * A binding with no singleton line keeps one shared instance.
     */
    private boolean _singleton = true;
    private final Properties _properties = new Properties();
    private ExtensionDefinition _definition;

    private Binding(String id)
    {
      _id = id;
    }

    /**
     * Built in, so the definition has no plug-in source; a singleton keeps its one instance.
     */
    private ExtensionDefinition toDefinition(ExtensionManager em)
    {
      // _className may be null here; that fails only when an instance is asked for, not when the
      // file is read.
      ExtensionImpl ext = new ExtensionImpl(em, ExtensionManagerImpl.BUILT_IN_MODULE, _id, _point,
                                            new ClassNameFactory(_className, null), _properties, null, _singleton);
      return _singleton ? new SingletonExtensionImpl(ext) : ext;
    }
  }

  /**
   * Loads the bound class when the first instance is asked for (a class of the web module is
   * missing when only the core runs); when the class is itself an {@link ExtensionFactory}, the
   * instance it makes is the extension.
   */
  private static final class ClassNameFactory implements ExtensionFactory<Object>
  {
    private final String _className;
    private final ClassLoader _loader;

    private ClassNameFactory(String className, ClassLoader loader)
    {
      _className = className;
      _loader = loader;
    }

    @Override
    public Object newInstance(Extension extension) throws Exception
    {
      // A binding with no class line passes load, and every request for its instance fails here.
      if (_className == null)
      {
        throw new ExtensionInstantiationException("Extension " + extension.getUniqueIdentifier() + " names no class");
      }
      // Built-in bindings pass no loader, so Class.forName uses the loader of this class; plug-in
      // classes use their source's loader.
      Class<?> cls = _loader == null ? Class.forName(_className) : Class.forName(_className, true, _loader);
      if (ExtensionFactory.class.isAssignableFrom(cls))
      {
        // A new factory is made on each call and not kept, so the factory class needs a
        // no-argument constructor.
        ExtensionFactory<?> factory = (ExtensionFactory<?>) cls.getDeclaredConstructor().newInstance();
        return factory.newInstance(extension);
      }
      return new SimpleExtensionFactory<Object>(cls).newInstance(extension);
    }

    @Override
    public String toString()
    {
      return _className;
    }
  }

  /**
   * _byId is set last in load, so a non-null _byId means _byPoint and every binding's definition
   * are set too.
   */
  private volatile Map<String, Binding> _byId;
  private volatile Map<String, List<Binding>> _byPoint;
  /**
   * Keyed by template identity, so a source rebuilt with new template objects gets new
   * definitions. Guarded by locking this map.
   */
  private final Map<ExtensionImplTemplate, ExtensionDefinition> _pluginDefinitions = new IdentityHashMap<>();

  private synchronized void load()
  {
    // The file is read at most once per registry, so later edits to it are not seen.
    if (_byId != null)
    {
      return;
    }
    Map<String, Binding> byId = new LinkedHashMap<>();
    Map<String, List<Binding>> byPoint = new LinkedHashMap<>();
    File file = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), BINDINGS_FILE);
    if (!file.exists())
    {
      // Load goes on with empty maps, so every point yields only plug-in extensions.
      LogServiceFactory.getInstance().logWarning("No extension bindings at " + file + "; no extensions are bound");
    }
    else
    {
      try
      {
        for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
        {
          // A value is everything after the first '=', trimmed; unlike Properties files, no
          // escapes or continuation lines are read.
          parseLine(raw.trim(), byId, byPoint);
        }
      }
      catch (IOException e)
      {
        // _byId stays null, so the next call tries the file again.
        throw new IllegalStateException("Cannot read extension bindings " + file, e);
      }
    }
    ExtensionManager em = ExtensionManagerImpl.getInstance();
    // Definitions are made only after every line is read, because a class or singleton line may
    // follow the point line.
    for (Binding b : byId.values())
    {
      b._definition = b.toDefinition(em);
    }
    // This order matters: readers test _byId, so it must be set after _byPoint.
    _byPoint = byPoint;
    _byId = byId;
    // Runs inside the synchronized load; a listener calling back into the registry on this thread
    // re-enters load, finds _byId set and returns.
    notifyListeners();
  }

  private static void parseLine(String line, Map<String, Binding> byId, Map<String, List<Binding>> byPoint)
  {
    // Comment lines and lines without '=' are skipped without a warning.
    if (line.isEmpty() || line.startsWith("#"))
    {
      return;
    }
    int eq = line.indexOf('=');
    if (eq < 0)
    {
      return;
    }
    String key = line.substring(0, eq).trim();
    String value = line.substring(eq + 1).trim();
    // ".property." is tried first, so "x.property.point=5" sets property "point" of binding "x"
    // instead of its point.
    for (String suffix : new String[] { ".property.", ".point", ".class", ".singleton" })
    {
      int pos = suffix.equals(".property.") ? key.indexOf(suffix)
          : (key.endsWith(suffix) ? key.length() - suffix.length() : -1);
      // pos 0 means an empty id, as in ".point=y", so such keys are skipped like keys matching no
      // suffix.
      if (pos <= 0)
      {
        continue;
      }
      String id = key.substring(0, pos);
      // byId keeps ids in order of first appearance, which is the order listeners are told of
      // them.
      Binding b = byId.computeIfAbsent(id, Binding::new);
      switch (suffix)
      {
        case ".point":
          b._point = value;
          // Appended on every point line, so list order is line order. An id given two point lines
          // is listed under both, and _point holds the last.
          byPoint.computeIfAbsent(value, k -> new ArrayList<>()).add(b);
          break;
        case ".class":
          b._className = value;
          break;
        case ".singleton":
          // Any value but "true", in any case, gives false.
          b._singleton = Boolean.parseBoolean(value);
          break;
        default:
          // The name is the rest of the key, e.g. "a.property.timeout=30" sets "timeout" to "30"
          // on binding "a".
          b._properties.setProperty(key.substring(pos + suffix.length()), value);
          break;
      }
      // The first matching suffix settles the line.
      return;
    }
  }

  private void notifyListeners()
  {
    // Only built-in bindings are reported; plug-in extensions are not. A binding with no point
    // line is reported with a null point.
    List<Binding> listeners = _byPoint.getOrDefault(AbstractExtensionLifecycleListener.EXTENSION_POINT,
                                                    Collections.emptyList());
    for (Binding listenerBinding : listeners)
    {
      // A bound class that is not such a listener throws here, after the maps are set, so load is
      // not run again.
      AbstractExtensionLifecycleListener listener = (AbstractExtensionLifecycleListener) listenerBinding._definition.newInstance();
      for (Binding b : _byId.values())
      {
        if (b != listenerBinding)
        {
          // Each listener hears of every binding but itself, in file order.
          listener.extensionRegistered(b._point, b._id);
        }
      }
    }
  }

  /**
   * @return the definitions of a point: the built-in bindings first, then those of the plug-in
   *         sources added to the extension manager
   */
  private List<ExtensionDefinition> getDefinitions(String extensionPointId)
  {
    load();
    List<ExtensionDefinition> result = new ArrayList<>();
    for (Binding b : _byPoint.getOrDefault(extensionPointId, Collections.emptyList()))
    {
      result.add(b._definition);
    }
    ExtensionManagerImpl em = ExtensionManagerImpl.getInstance();
    // Asked on every call, so sources added after load show up without rereading the file.
    for (ExtensionImplTemplate template : em.getExtensionTemplates(extensionPointId))
    {
      ExtensionDefinition def = getPluginDefinition(em, template);
      // Null when the source was removed between listing and lookup; that extension is skipped.
      if (def != null)
      {
        result.add(def);
      }
    }
    return result;
  }

  /**
   * @return the definition of a plug-in's extension, made once per template, or null when its source
   *         was removed meanwhile
   */
  private ExtensionDefinition getPluginDefinition(ExtensionManagerImpl em, ExtensionImplTemplate template)
  {
    synchronized (_pluginDefinitions)
    {
      ExtensionDefinition def = _pluginDefinitions.get(template);
      if (def == null)
      {
        ExtensionSource source = em.getSourceOf(template);
        if (source == null)
        {
          return null;
        }
        // The definition keeps the source's loader, so its class loads from the plug-in's web
        // application.
        ExtensionImpl ext = new ExtensionImpl(em, template, new ClassNameFactory(template.getImplementationClassName(),
                                                                                 source.getClassLoader()), source);
        def = template.isSingleton() ? new SingletonExtensionImpl(ext) : ext;
        _pluginDefinitions.put(template, def);
      }
      return def;
    }
  }

  @Override
  public <T> Collection<T> getExtensions(String extensionPointId)
  {
    // Callers of this form get instances without the plug-in proxy.
    return getExtensions(extensionPointId, false);
  }

  /**
   * A plug-in's extension is proxied with the interface of its declared point, so each call runs as
   * the plug-in; built-in extensions, and those of points with no declared interface, are given as
   * they are.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T> Collection<T> getExtensions(String extensionPointId, boolean proxied)
  {
    List<T> result = new ArrayList<>();
    for (ExtensionDefinition def : getDefinitions(extensionPointId))
    {
      // The cast is unchecked; a wrong T fails where the caller uses the element, not here.
      result.add((T) instanceOf(def, proxied));
    }
    return result;
  }

  private static Object instanceOf(ExtensionDefinition def, boolean proxied)
  {
    // A singleton definition returns its shared instance; otherwise each call makes a new one.
    Object instance = def.newInstance();
    if (!proxied || !def.isFromPlugin())
    {
      return instance;
    }
    if (def.getExtensionPoint() == null)
    {
      LogServiceFactory.getInstance().logWarning("Extension " + def.getUniqueIdentifier() + " is not proxied: its point "
                                                 + def.getExtensionPointIdentifier() + " declares no interface");
      return instance;
    }
    return ExtensionProxyFactory.getInstance(instance, def);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getExtension(String extensionId)
  {
    load();
    // A built-in id wins over a plug-in extension with the same id.
    Binding b = _byId.get(extensionId);
    if (b != null)
    {
      return (T) b._definition.newInstance();
    }
    ExtensionManagerImpl em = ExtensionManagerImpl.getInstance();
    // Scans every source's modules; the first matching template, in source and module order, wins.
    for (ExtensionSource source : em.getExtensionSources())
    {
      for (ModuleTemplate module : source.getModuleTemplates())
      {
        for (ExtensionImplTemplate template : module.getExtensions())
        {
          if (extensionId.equals(template.getId()))
          {
            ExtensionDefinition def = getPluginDefinition(em, template);
            return def == null ? null : (T) def.newInstance();
          }
        }
      }
    }
    return null;
  }
}
