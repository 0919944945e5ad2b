package blackboard.platform.extension.service.impl;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.extension.AbstractExtensionLifecycleListener;
import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionFactory;
import blackboard.platform.extension.service.ExtensionRegistry;
import blackboard.platform.log.LogServiceFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
 * use; lifecycle listeners bound to {@link AbstractExtensionLifecycleListener#EXTENSION_POINT} are
 * then told of every extension.
 */
public class ExtensionRegistryImpl implements ExtensionRegistry
{
  /**
   * Path of the bindings file, relative to the platform home folder.
   */
  public static final String BINDINGS_FILE = "config/internal/extension-bindings.properties";

  /**
   * One bound extension.
   */
  private static final class Binding implements Extension
  {
    private final String _id;
    private String _point;
    private String _className;
    private boolean _singleton = true;
    private final Properties _properties = new Properties();
    private Object _instance;

    private Binding(String id)
    {
      _id = id;
    }

    @Override
    public String getUniqueIdentifier()
    {
      return _id;
    }

    @Override
    public String getExtensionPointIdentifier()
    {
      return _point;
    }

    @Override
    public boolean isSingleton()
    {
      return _singleton;
    }

    @Override
    public Properties getProperties()
    {
      return _properties;
    }

    private synchronized Object getInstance()
    {
      if (_singleton && _instance != null)
      {
        return _instance;
      }
      Object created = create();
      if (_singleton)
      {
        _instance = created;
      }
      return created;
    }

    private Object create()
    {
      try
      {
        Object made = Class.forName(_className).getDeclaredConstructor().newInstance();
        if (made instanceof ExtensionFactory)
        {
          return ((ExtensionFactory<?>) made).newInstance(this);
        }
        return made;
      }
      catch (Exception e)
      {
        throw new IllegalStateException("Cannot create extension " + _id + " (" + _className + ")", e);
      }
    }
  }

  private volatile Map<String, Binding> _byId;
  private volatile Map<String, List<Binding>> _byPoint;

  private synchronized void load()
  {
    if (_byId != null)
    {
      return;
    }
    Map<String, Binding> byId = new LinkedHashMap<>();
    Map<String, List<Binding>> byPoint = new LinkedHashMap<>();
    File file = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), BINDINGS_FILE);
    if (!file.exists())
    {
      LogServiceFactory.getInstance().logWarning("No extension bindings at " + file + "; no extensions are bound");
    }
    else
    {
      try
      {
        for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
        {
          parseLine(raw.trim(), byId, byPoint);
        }
      }
      catch (IOException e)
      {
        throw new IllegalStateException("Cannot read extension bindings " + file, e);
      }
    }
    _byPoint = byPoint;
    _byId = byId;
    notifyListeners();
  }

  private static void parseLine(String line, Map<String, Binding> byId, Map<String, List<Binding>> byPoint)
  {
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
    for (String suffix : new String[] { ".point", ".class", ".singleton", ".property." })
    {
      int pos = key.indexOf(suffix);
      if (pos <= 0)
      {
        continue;
      }
      String id = key.substring(0, pos);
      Binding b = byId.computeIfAbsent(id, Binding::new);
      switch (suffix)
      {
        case ".point":
          b._point = value;
          byPoint.computeIfAbsent(value, k -> new ArrayList<>()).add(b);
          break;
        case ".class":
          b._className = value;
          break;
        case ".singleton":
          b._singleton = Boolean.parseBoolean(value);
          break;
        default:
          b._properties.setProperty(key.substring(pos + suffix.length()), value);
          break;
      }
      return;
    }
  }

  private void notifyListeners()
  {
    List<Binding> listeners = _byPoint.getOrDefault(AbstractExtensionLifecycleListener.EXTENSION_POINT,
                                                    Collections.emptyList());
    for (Binding listenerBinding : listeners)
    {
      AbstractExtensionLifecycleListener listener = (AbstractExtensionLifecycleListener) listenerBinding.getInstance();
      for (Binding b : _byId.values())
      {
        if (b != listenerBinding)
        {
          listener.extensionRegistered(b._point, b._id);
        }
      }
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> Collection<T> getExtensions(String extensionPointId)
  {
    load();
    List<T> result = new ArrayList<>();
    for (Binding b : _byPoint.getOrDefault(extensionPointId, Collections.emptyList()))
    {
      result.add((T) b.getInstance());
    }
    return result;
  }

  @Override
  public <T> Collection<T> getExtensions(String extensionPointId, boolean proxied)
  {
    return getExtensions(extensionPointId);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getExtension(String extensionId)
  {
    load();
    Binding b = _byId.get(extensionId);
    return b == null ? null : (T) b.getInstance();
  }
}
