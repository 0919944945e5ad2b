/*
 * Serves plug-in and content handler lookups for the virtual installation of the current context
 * from two in-memory caches keyed by that installation's BbUid. Each cache entry is loaded from
 * the database on the first call that needs it. It is kept until reInit clears everything or the
 * three-argument getPlugIn drops one installation's plug-in list. Plug-in lookups scan the cached
 * list, so there is one load per installation and then a linear search. Plug-in directories,
 * bundle files and the platform version are worked out on each call, not cached.
 */
package blackboard.platform.plugin.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerDbLoader;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInDbLoader;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInUtil;
import blackboard.platform.plugin.Version;
import blackboard.platform.plugin.VersionException;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plug-in manager that keeps the plug-ins and content handlers of each virtual installation in
 * memory, loaded through {@link PlugInDbLoader} and {@link ContentHandlerDbLoader} on first use.
 */
public class PlugInManagerImpl implements PlugInManager
{
  /**
   * Configuration property holding the version of the running platform.
   */
  public static final String VERSION_PROPERTY = "bbconfig.version.number";

  /**
   * Directory under the VI data directory that holds the plug-in directories.
   */
  public static final String PLUGINS_DIR = "plugins";

  /**
   * BbUid to that installation's plug-ins, stored as an unmodifiable copy so callers cannot change
   * the cached list.
   */
  private final Map<String, List<PlugIn>> _plugIns = new ConcurrentHashMap<>();
  /**
   * BbUid to a map from content handler handle to handler.
   */
  private final Map<String, Map<String, ContentHandler>> _contentHandlers = new ConcurrentHashMap<>();

  private VirtualInstallation currentVi()
  {
    try
    {
      return ContextManagerFactory.getInstance().getContext().getVirtualInstallation();
    }
    catch ( PersistenceException e )
    {
      // Wraps the checked exception so the lookups need not declare it.
      throw new PersistenceRuntimeException( e );
    }
  }

  @Override
  public List<PlugIn> getPlugIns()
  {
    VirtualInstallation vi = currentVi();
    // computeIfAbsent runs the loader at most once per BbUid at a time; if it throws, nothing is
    // stored and the next call loads again.
    return _plugIns.computeIfAbsent(vi.getBbUid(), k -> {
      try
      {
        return Collections.unmodifiableList(new ArrayList<>(PlugInDbLoader.Default.getInstance().loadAll(vi)));
      }
      catch (PersistenceException e)
      {
        throw new PersistenceRuntimeException(e);
      }
    });
  }

  @Override
  public PlugIn getPlugIn(String vendorId, String handle)
  {
    for (PlugIn plugIn : getPlugIns())
    {
      if (plugIn.getVendorId().equals(vendorId) && plugIn.getHandle().equals(handle))
      {
        return plugIn;
      }
    }
    return null;
  }

  @Override
  public PlugIn getPlugIn(String uriStem)
  {
    String path = uriStem;
    // Only the first prefix found is cut off; when neither occurs, the whole stem is taken as the
    // path. The stem must not be null.
    for (String prefix : new String[] { PlugInUtil.PLUGIN_CONTEXT_PATH_PREFIX, PlugInUtil.PLUGIN_NET_CONTEXT_PATH_PREFIX })
    {
      int pos = path.indexOf(prefix);
      if (pos >= 0)
      {
        path = path.substring(pos + prefix.length());
        break;
      }
    }
    int slash = path.indexOf('/');
    String appName = slash >= 0 ? path.substring(0, slash) : path;
    // The web application is named [vendor]-[handle]-[bbuid]; the longest unique handle that
    // starts the name wins, so handles that contain dashes are matched too.
    PlugIn best = null;
    // For app name ven-quiz-x-bb1, plug-ins with unique handles ven-quiz and ven-quiz-x both
    // match; the second wins with 10 characters against 8.
    for (PlugIn plugIn : getPlugIns())
    {
      String unique = plugIn.getUniqueHandle();
      if ((appName.equals(unique) || appName.startsWith(unique + "-"))
          && (best == null || unique.length() > best.getUniqueHandle().length()))
      {
        best = plugIn;
      }
    }
    return best;
  }

  @Override
  public PlugIn getPlugIn(Id plugInId)
  {
    // Returns null for a missing or unset id without loading the plug-in list.
    if (plugInId == null || !plugInId.isSet())
    {
      return null;
    }
    for (PlugIn plugIn : getPlugIns())
    {
      if (plugInId.equals(plugIn.getId()))
      {
        return plugIn;
      }
    }
    return null;
  }

  @Override
  public boolean isPlugInLocalized(Id plugInId)
  {
    PlugIn plugIn = getPlugIn(plugInId);
    // False when the plug-in is unknown or its default locale is null or empty.
    return plugIn != null && plugIn.getDefaultLocale() != null && !plugIn.getDefaultLocale().isEmpty();
  }

  @Override
  public File getBundleFile(Id plugInId, blackboard.platform.intl.BbLocale locale)
  {
    // Null for an unknown plug-in; for a known one the file is returned whether or not it exists.
    if (getPlugIn(plugInId) == null)
    {
      return null;
    }
    // The same file that BundleManager.getPluginBundle reads.
    return new File(blackboard.platform.intl.BundleManagerExFactory.getInstance().getPluginBundleDir(locale),
                    plugInId.toExternalString() + ".properties");
  }

  @Override
  public File getPlugInDir(PlugIn plugIn)
  {
    File dataDir;
    try
    {
      dataDir = FileSystemServiceFactory.getInstance().getVIDataDirectory();
    }
    catch (FileSystemException e)
    {
      throw new IllegalStateException("Plug-in directory not available for " + plugIn.getUniqueHandle(), e);
    }
    // The path is VI data directory/plugins/unique handle; the directory is created on the first
    // request for it.
    File dir = new File(new File(dataDir, PLUGINS_DIR), plugIn.getUniqueHandle());
    if (!dir.isDirectory() && !dir.mkdirs())
    {
      throw new IllegalStateException("Could not create plug-in directory " + dir);
    }
    return dir;
  }


  @Override
  public ContentHandler getContentHandler(String handle)
  {
    VirtualInstallation vi = currentVi();
    // Loaded once per BbUid like the plug-in list; if two handlers share a handle, the one loaded
    // later replaces the earlier in the map.
    Map<String, ContentHandler> handlers = _contentHandlers.computeIfAbsent(vi.getBbUid(), k -> {
      try
      {
        Map<String, ContentHandler> map = new ConcurrentHashMap<>();
        for (ContentHandler ch : ContentHandlerDbLoader.Default.getInstance().loadAll(vi))
        {
          map.put(ch.getHandle(), ch);
        }
        return map;
      }
      catch (ValidationException | PersistenceException e)
      {
        throw new PersistenceRuntimeException(e);
      }
    });
    // A null handle yields null, but only after the cache for the installation is loaded.
    return handle == null ? null : handlers.get(handle);
  }

  @Override
  public Version getPlatformVersion()
  {
    // Read and parsed on every call; a value that Version rejects becomes an IllegalStateException
    // naming the property.
    String version = ConfigurationServiceFactory.getInstance().getBbProperty(VERSION_PROPERTY);
    try
    {
      return new Version(version);
    }
    catch (VersionException e)
    {
      throw new IllegalStateException("Invalid " + VERSION_PROPERTY + ": " + version, e);
    }
  }

  @Override
  public void reInit()
  {
    // Empties both caches for every installation, not only the current one.
    _plugIns.clear();
    _contentHandlers.clear();
  }

  @Override
  public PlugIn getPlugIn(String vendorId, String handle, boolean fromCache)
  {
    if (!fromCache)
    {
      // Drops only the current installation's plug-in list, so getPlugIns reloads it; the content
      // handler cache is left as it is.
      _plugIns.remove(currentVi().getBbUid());
    }
    return getPlugIn(vendorId, handle);
  }
}
