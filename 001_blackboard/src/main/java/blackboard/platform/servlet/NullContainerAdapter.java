/*
 * Serves as the container adapter when no servlet container is running. Web apps go to
 * ExtendedLibraryClassLoaderManager, and each one gets the same memoized parent class loader.
 * Extension sources get an ExtensionClassLoader for each context path. That loader is created
 * lazily by getExtensionClassLoader and cached in a map, which is locked on itself. removeWebApp
 * closes and drops the cached loader, then unregisters the web app's libraries. getContextPaths
 * always returns an empty list, and getContextConfig always returns an absent config.
 */
package blackboard.platform.servlet;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.extension.impl.ExtensionManagerImpl;
import blackboard.platform.extension.source.ExtensionSource;
import blackboard.platform.extension.source.ExtensionSourceInfo;
import blackboard.platform.extension.source.ExtensionSourceManager;
import blackboard.platform.extension.source.ModuleTemplate;
import blackboard.platform.extension.source.SimpleExtensionSource;
import blackboard.platform.extension.util.ExtensionClassLoader;
import blackboard.platform.log.LogServiceFactory;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;

/**
 * Container adapter used when no servlet container is present.
 */
public class NullContainerAdapter implements ContainerAdapter
{
  /**
   * Memoized, so every registered web app and extension loader shares one parent, built on the
   * first get from that calling thread's context class loader.
   */
  private static final Supplier<ClassLoader> CACHE_SUPPLIER = Suppliers.memoize(() -> new ExtLibCommandLineClassLoader(Thread.currentThread().getContextClassLoader()));

  /**
   * Pushed to the extension manager on each registerExtensions call, but only when that manager is
   * an ExtensionManagerImpl.
   */
  private boolean _ignoreMissing = false;
  /**
   * Maps a context path to its extension loader; every read and write synchronizes on this map.
   */
  private final Map<String, ExtensionClassLoader> _pluginClassLoaders = new HashMap<String, ExtensionClassLoader>();

  private ClassLoader getParentClassLoader()
  {
    return CACHE_SUPPLIER.get();
  }

  public void init(ServletConfig cfg)
  {
  }

  @Override
  public void registerWebApp(File dir, String name, ExtensionSourceInfo sourceInfo) throws IOException
  {
    registerWebApp(dir, name, sourceInfo, Collections.<String> emptyList(), Collections.<String> emptyList(), false);
  }

  @Override
  public void registerWebApp(final File dir, final String name, ExtensionSourceInfo sourceInfo,
      Collection<String> dependencyPaths, Collection<String> providedPackages, boolean requiresBeanInfo)
      throws IOException
  {
    try
    {
      ExtendedLibraryClassLoaderManager.getInstance().register(name, dir, getParentClassLoader(), providedPackages);
    }
    catch (MalformedURLException mue)
    {
      // A malformed URL is logged and swallowed, so the caller gets no exception and the web app
      // is left unregistered.
      LogServiceFactory.getInstance().logError("Failed to register root directory " + dir.getAbsolutePath(), mue);
    }
  }
  
  public void removeWebApp(File dir, String name)
  {
    synchronized (_pluginClassLoaders)
    {
      // Removing the entry under the lock ensures getClassLoader stops returning a loader that is
      // about to be closed.
      ExtensionClassLoader loader = _pluginClassLoaders.remove(name);
      if (loader != null)
      {
        try
        {
          loader.close();
        }
        // A failed close is logged but not fatal.
        catch (IOException ioe)
        {
          LogServiceFactory.getInstance().logError("Failed removing classloaders for " + name, ioe);
        }
      }
    }
    
    // Runs outside the lock and whether or not an extension loader was cached for this name.
    ExtendedLibraryClassLoaderManager.getInstance().unregister(name);
  }

  public File getWorkingDir(String name)
  {
    File bbHome = ConfigurationServiceFactory.getInstance().getBlackboardDir();
    
    // Resolved under the Blackboard directory, so name "foo" gives
    // apps/tomcat/work/Catalina/localhost/webapps_foo.
    return new File(bbHome, "apps/tomcat/work/Catalina/localhost/webapps_" + name);
  }

  @Override
  public ClassLoader getClassLoader(String contextPath)
  {
    ClassLoader loader;
    synchronized (_pluginClassLoaders)
    {
      // Returns null until registerExtensions or unregisterExtensions has created a loader for
      // this path.
      loader = _pluginClassLoaders.get(contextPath);
    }
    return loader;
  }
  
  @Override
  public void registerExtensions(List<ModuleTemplate> templates, ExtensionSourceInfo pluginInfo)
  {
    ClassLoader cl = getExtensionClassLoader(pluginInfo);
    ExtensionSource source = new SimpleExtensionSource(templates, cl, pluginInfo);
    ExtensionSourceManager mgr = ExtensionSourceManager.Factory.getInstance();
    // The flag is set before the source is added.
    if (mgr instanceof ExtensionManagerImpl)
      ((ExtensionManagerImpl)mgr).setIgnoreMissing(_ignoreMissing);
    mgr.addExtensionSource(source);
  }

  @Override
  public void unregisterExtensions(List<ModuleTemplate> templates, ExtensionSourceInfo pluginInfo)
  {
    // Also goes through getExtensionClassLoader, so unregistering a path that had no loader
    // creates and caches one.
    ClassLoader cl = getExtensionClassLoader(pluginInfo);
    ExtensionSource source = new SimpleExtensionSource(templates, cl, pluginInfo);
    ExtensionSourceManager.Factory.getInstance().removeExtensionSource(source);
  }

  @Override
  public void registerExtendedLibraries(String contextPath, File rootDir, Collection<String> providedPackages)
  {
    // Extended libraries are not loaded by this adapter.
  }

  @Override
  public List<String> getContextPaths()
  {
    return Collections.emptyList();
  }

  public void setIgnoreMissing(boolean ignoreMissing)
  {
    _ignoreMissing = ignoreMissing;
  }

  private ExtensionClassLoader getExtensionClassLoader(final ExtensionSourceInfo pluginInfo)
  {
    final String contextPath = pluginInfo.getContextPath();
    synchronized (_pluginClassLoaders)
    {
      if (_pluginClassLoaders.containsKey(contextPath))
        return _pluginClassLoaders.get(contextPath);
    }
    // The loader is built outside the map lock. doPrivileged lets its creation run with this
    // class's own permissions rather than its callers'.
    ExtensionClassLoader cl = AccessController.doPrivileged(new PrivilegedAction<ExtensionClassLoader>()
    {
      @Override
      public ExtensionClassLoader run()
      {
        return new ExtensionClassLoader(getParentClassLoader(), pluginInfo.getWebappDir(), contextPath);
      }
    });
    synchronized (_pluginClassLoaders)
    {
      // A put for a path that is already present replaces the loader cached there.
      _pluginClassLoaders.put(contextPath, cl);
    }
    return cl;
  }

  @Override
  public Optional<ExtendedContextConfig> getContextConfig(String contextPath)
  {
    return Optional.absent();
  }
}
