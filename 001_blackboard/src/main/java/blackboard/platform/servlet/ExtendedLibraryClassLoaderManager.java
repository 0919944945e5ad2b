package blackboard.platform.servlet;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.Constants;
import blackboard.util.FileUtil;
import blackboard.util.filter.JarFileFilter;
import blackboard.util.memory.ClassLoaderReferenceCleaner;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Sets;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nullable;

/**
 * A class to manage class loaders for LIB_EXT directories of registered contexts.
 */
public class ExtendedLibraryClassLoaderManager
{
  
  /**
   * The singleton is created lazily on first getInstance() call; Suppliers.memoize guarantees a
   * single instance even when first called from several threads.
   */
  private static final Supplier<ExtendedLibraryClassLoaderManager> INSTANCE =
      Suppliers.memoize(
          new Supplier<ExtendedLibraryClassLoaderManager>() {
            @Override
            public ExtendedLibraryClassLoaderManager get() {
              return new ExtendedLibraryClassLoaderManager();
            }
          });
  
  private static final FileFilter JAR_FILE_FILTER = new JarFileFilter();
  
  /**
   * Guards _contextPathMap, _classloaders and _allKnownPackages together; writers hold the write
   * lock across the map updates and the package rebuild so readers never see them out of step.
   */
  private final ReentrantReadWriteLock _lock;
  
  /**
   * map configurable contexts to the root webapp directory (containing the lib_ext dir) of that
   * context so we can manage each lib_ext separately (and easily find the lib_ext directory) e.g.
   * /bbnb5000 => $TOMCAT/webapps/bbnb5000 /Bb00bb00bb => plugins/b001c0deb0000/webapp/
   */
  private final Map<String, File> _contextPathMap;
  
  /**
   * Keyed by webapp root directory, not context path, so several context paths mapped to the same
   * root share one loader.
   */
  private final Map<File, LibClassLoader> _classloaders;
  
  /** a cache of all known packages contained in {@link #_classloaders}' {@link LibClassLoader#getProvidedPackages()} */
  private Set<String> _allKnownPackages;

  /**
   * Each operation is the per-loader step of a first-match search across all registered loaders;
   * they differ only in what they ask of the loader and how "not found" looks.
   */
  private final LibClassLoaderOperation<Class> _classOperation;
  
  private final LibClassLoaderOperation<URL> _resourceOperation;
  
  private final LibClassLoaderOperation<Enumeration<URL>> _resourcesOperation;
  
  private final LibClassLoaderOperation<InputStream> _resourceAsStreamOperation;
  
  /**
   * @return the singleton instance of this class.
   */
  public static ExtendedLibraryClassLoaderManager getInstance() {
    return INSTANCE.get();
  }
  
  private ExtendedLibraryClassLoaderManager() {
    this(new ReentrantReadWriteLock(),
        new MapMaker().concurrencyLevel(1).<String, File> makeMap(),
        new MapMaker().concurrencyLevel(1).<File, LibClassLoader> makeMap());
  }
  
  /**
   * Constructor for testing.
   * 
   * @param lock
   * @param contextPathMap
   * @param classloaders
   */
  ExtendedLibraryClassLoaderManager(ReentrantReadWriteLock lock,
      Map<String, File> contextPathMap,
      Map<File, LibClassLoader> classloaders)
  {
    _lock = Preconditions.checkNotNull(lock);
    _contextPathMap = Preconditions.checkNotNull(contextPathMap);
    _classloaders = Preconditions.checkNotNull(classloaders);
    _allKnownPackages = new HashSet<>();

    // because the loaders are the same for all operations, distinguish them by the
    // action they take on the classloader. class, resource and streams each take
    // different types, and so have their own version of a LibClassLoaderOperation
    _classOperation = new LibClassLoaderOperation<Class>()
    {
      @Override
      public Optional<Class> operation(String name, boolean resolve, LibClassLoader cl) throws ClassNotFoundException, IOException
      {
        try
        {
          // A null result means the name is outside this loader's provided packages; it becomes
          // absent so the search moves to the next loader.
          Class aClass = cl.loadExtendedClass(name, resolve);
          return Optional.fromNullable(aClass);
        }
        catch (ClassNotFoundException e)
        {
          Throwable cause = e.getCause();
          // suppress class not found exceptions; those will normally be thrown here if the class
          // doesn't actually exist in the classloader - but if there's some other issue not related to the
          // actual class being loaded, report that. the distinction is based on whether the exception in
          // the 'cause' chain implies that the exception is not related to the class doesn't exist.
          // this is probably more an artifact of using multiple class loaders -
          // the JDK has a chain-parent-classloader mechanism which prevents multiple attempts to load
          // the class, but outside of this we're essentially doing that loop thru this class and ignore
          // the exception if the result is always not-found. if there's some other reason for the error
          // then log it here - but don't let it propagate upward.
          if (cause instanceof PrivilegedActionException || cause instanceof IOException) {
            LogServiceFactory.getInstance().logError("Failed loading class " + name, e);
          }
        }
        // Absent rather than rethrow, so the search always continues to the next loader even after
        // a logged failure.
        return Optional.absent();
      }
    };
    
    _resourceOperation = new LibClassLoaderOperation<URL>()
    {
      @Override
      public Optional<URL> operation(String name, boolean resolve, LibClassLoader cl) throws ClassNotFoundException, IOException
      {
        URL url = cl.getExtendedResource(name);
        return Optional.fromNullable(url);
      }
    };
    
    _resourcesOperation = new LibClassLoaderOperation<Enumeration<URL>>()
    {
      @Override
      public Optional<Enumeration<URL>> operation(String name, boolean resolve, LibClassLoader cl) throws IOException
      {
        Enumeration<URL> urls = cl.getExtendedResources(name);
        // An empty enumeration counts as not found, so the search falls through to the next loader
        // instead of stopping on an empty result.
        if (urls != null && urls.hasMoreElements())
        {
          return Optional.of(urls);
        }
        return Optional.absent();
      }
    };
    
    _resourceAsStreamOperation = new LibClassLoaderOperation<InputStream>()
    {
      @Override
      public Optional<InputStream> operation(String name, boolean resolve, LibClassLoader cl) throws ClassNotFoundException, IOException
      {
        InputStream is = cl.getExtendedResourceAsStream(name);
        return Optional.fromNullable(is);
      }
    };
  }
  
  /**
   * Register a classloader for the LIB_EXT dir associated with the specified rootDir directory.
   * 
   * @param contextPath
   *          the context path to associate the class loader to
   * @param rootDir
   *          the webapp root of the application
   * @param parentClassLoader
   *          the parent classloader of the new URLClassLoader
   * @return the newly created classloader, the already-created classloader if one was
   *         already created for this context path, or {@code null} if there are no jar files
   * 
   * @throws MalformedURLException
   */
  public ClassLoader register(String contextPath,
      File rootDir,
      @Nullable ClassLoader parentClassLoader)
      throws MalformedURLException
  {
    return register(contextPath, rootDir, parentClassLoader, Collections.<String> emptyList());
  }
  
  /**
   * Register a classloader for the LIB_EXT dir associated with the specified rootDir directory.
   * 
   * @param contextPath
   *          the context path to associate the class loader to
   * @param rootDir
   *          the webapp root of the application
   * @param parentClassLoader
   *          the parent classloader of the new URLClassLoader
   * @param providedPackages
   *          the package prefixes to be loaded by this loader
   * @return the newly created classloader, the already-created classloader if one was
   *         already created for this context path, or {@code null} if there are no jar files
   * 
   * @throws MalformedURLException
   */
  public ClassLoader register(String contextPath,
      File rootDir,
      @Nullable ClassLoader parentClassLoader,
      Collection<String> providedPackages
  )
      throws MalformedURLException
  {
    Preconditions.checkNotNull(contextPath);
    Preconditions.checkNotNull(rootDir);
    Preconditions.checkNotNull(providedPackages);
    File extendedDir = getExtendedDir(rootDir);
    // Only plugin contexts use a cache copy of their jars, so only they can have a stale
    // registration worth rebuilding.
    boolean isPluginContext = isPlugInContext(rootDir);
    // if there already exists a classloader, and we're a plugin with unchanged files, go ahead and
    // use that.
    _lock.writeLock().lock();
    try
    {
      LibClassLoader cl = _classloaders.get(rootDir);
      // A non-plugin context keeps its first loader even if its jars change; a plugin keeps it
      // only while the cached jars still match lib_ext.
      if (null != cl && (!isPluginContext || !cachedJarsStale(rootDir)))
      {
        _contextPathMap.put(contextPath, rootDir);
        return cl;
      }
    }
    finally
    {
      _lock.writeLock().unlock();
    }
    
    // now check for presence of lib_ext contents
    if (!extendedDir.canRead())
    {
      // in case this is a deploy/update/redeploy, try to unregister
      unregister(contextPath);
      // Plugin webapps must not keep a cache dir once lib_ext is gone, or a later cachedJarsStale
      // check would compare against leftover jars.
      if (isPluginContext)
      {
        // if this is a plugin, remove the cache dir after unregistering it
        deleteExtendedCacheDir(rootDir);
      }
      return null;
    }
    // listFiles returns null on an IO error as well as on a missing dir; both are handled like an
    // empty lib_ext.
    File[] files = getExtendedJarFiles(rootDir);
    if (null == files || files.length == 0)
    {
      unregister(contextPath);
      if (isPluginContext)
      {
        // if this is a plugin, remove the cache dir after unregistering it
        deleteExtendedCacheDir(rootDir);
      }
      return null;
    }
    
    // create classloader for the provided jar files
    _lock.writeLock().lock();
    try
    {
      // if this is a plugin, then unregister now to ensure we unload the cached jars prior to
      // copying the "current" version over to a new cache dir
      if (isPluginContext)
      {
        // The old loader is closed before the cache dir is rewritten, so open jar handles do not
        // block deleting or overwriting the cached copies.
        unregister(contextPath);
        // if this is a plugin, copy the jars into the cache dir and use those
        files = getCachedJarFiles(rootDir);
      }
      LibClassLoader cl = createClassLoader(files, parentClassLoader, providedPackages);
      // Both maps are updated under the write lock so that lookups never find a context path
      // without its loader.
      _contextPathMap.put(contextPath, rootDir);
      _classloaders.put(rootDir, cl);
      // Must run after the put so the new loader's packages appear in classIsInProvidedPackages.
      rebuildKnownPackages();
      return cl;
    }
    finally
    {
      _lock.writeLock().unlock();
    }
  }
  
  @VisibleForTesting
  boolean cachedJarsStale(File rootDir)
  {
    File[] files = getExtendedJarFiles(rootDir);
    File[] cachedFiles = getExtendedCacheDir(rootDir).listFiles(JAR_FILE_FILTER);
    // A missing lib_ext or cache dir counts as stale, which forces a fresh copy.
    if (null == files || null == cachedFiles)
    {
      return true;
    }
    if (files.length != cachedFiles.length)
    {
      return true;
    }
    // Jars are matched by file name, so a renamed jar with identical content still counts as
    // stale.
    Map<String, File> cachedFilesMap = new HashMap<>();
    for (File f : cachedFiles)
    {
      cachedFilesMap.put(f.getName(), f);
    }
    for (int i = 0; i < files.length; i++)
    {
      File file = files[i];
      String fName = file.getName();
      File cachedFile = cachedFilesMap.get(fName);
      if (cachedFile == null)
      {
        return true;
      }
      // goodFastHash is only stable within one JVM run, which is enough here since both hashes are
      // computed in the same call.
      HashFunction hashFunction = Hashing.goodFastHash(128);
      HashCode fileHash, cachedHash;
      try
      {
        fileHash = Files.asByteSource(file).hash(hashFunction);
        cachedHash = Files.asByteSource(cachedFile).hash(hashFunction);
      }
      catch (IOException e)
      {
        // An unreadable jar aborts registration instead of being treated as unchanged.
        throw new RuntimeException(e);
      }
      if (!fileHash.equals(cachedHash))
      {
        return true;
      }
    }
    return false;
  }
  
  private File[] getExtendedJarFiles(File rootDir)
  {
    return getExtendedDir(rootDir).listFiles(JAR_FILE_FILTER);
  }
  
  /**
   * The return value is the set of files contained in the cache directory after any necessary
   * files have been copied into this directory.
   * 
   * @param rootDir
   * @return
   */
  private File[] getCachedJarFiles(File rootDir)
  {
    File cachedExtendedDir = getExtendedCacheDir(rootDir);
    // delete everything in the cache; otherwise, we'll keep everything as an accumulating
    // cache of all plugin jars ever.
    if (cachedJarsStale(rootDir))
    {
      // The whole cache dir is wiped before copying, so jars removed from lib_ext do not linger in
      // the cache.
      FileUtil.delete(cachedExtendedDir);
      try
      {
        File extendedDir = getExtendedDir(rootDir);
        FileUtil.copyDirectory(extendedDir, cachedExtendedDir);
      }
      catch (IOException e)
      {
        throw new RuntimeException(e);
      }
    }
    // now the extended cache dir should contain only those jar files from the base lib_ext dir
    return cachedExtendedDir.listFiles(JAR_FILE_FILTER);
  }
  
  /**
   * Ensures that the cache directory for the given context root directory is removed.
   * 
   * @param rootDir
   */
  private void deleteExtendedCacheDir(File rootDir)
  {
    File cachedExtendedDir = getExtendedCacheDir(rootDir);
    if (cachedExtendedDir.exists())
    {
      FileUtil.delete(cachedExtendedDir);
    }
  }
  
  /**
   * @param rootDir
   * @return the LIB_EXT dir contained within the specified context root directory
   */
  @VisibleForTesting
  File getExtendedDir(File rootDir)
  {
    Preconditions.checkNotNull(rootDir);
    return new File(rootDir, Constants.LIBEXT_DIR_NAME);
  }
  
  /**
   * @param rootDir
   * @return the LIB_EXT cache dir located in the plugin directory, next to the webapp directory.
   *         this is necessary so that we can always correctly re-copy jar files when
   *         applications are updated.
   */
  @VisibleForTesting
  File getExtendedCacheDir(File rootDir)
  {
    // Calling this for a non-plugin root fails fast, since only plugin webapps live in a directory
    // whose parent can hold a cache.
    Preconditions.checkState(isPlugInContext(rootDir), "This method may only be called on a plugin context");
    File pluginDir = rootDir.getParentFile();
    // The cache sits beside the webapp dir, not inside it, so redeploying the webapp does not
    // overwrite the cached jars the live loader still holds open.
    return new File(pluginDir, "libextcache");
  }
  
  private boolean isPlugInContext(File rootDir)
  {
    Preconditions.checkNotNull(rootDir);
    // this is a hack. would be better to determine this via the plugin id but there is not opportunity to do that here anyway.
    // point is, if the webapp directory is located underneath a plugins directory then it's a plugin
    return rootDir.getName().equals("webapp") &&
        rootDir.getParentFile().getParentFile().getName().equals("plugins");
  }
  
  /**
   * Create a class loader based on the given jar files.
   * 
   * @param files
   *          the files to be loaded into the class loader
   * @param parentClassLoader
   *          the parent classloader
   * @param providedPackages
   *          the packages to load with this class loader
   * @return a URLClassLoader for the given files
   * @throws MalformedURLException
   */
  @VisibleForTesting
  LibClassLoader createClassLoader(File[] files, @Nullable ClassLoader parentClassLoader,
      Collection<String> providedPackages)
      throws MalformedURLException
  {
    Preconditions.checkNotNull(files);
    
    URL[] urls = new URL[files.length];
    for (int i = 0; i < files.length; i++)
    {
      File file = files[i];
      // Loader search order follows the order of the listFiles result, which the file system does
      // not fix.
      urls[i] = file.toURI().toURL();
    }
    return new LibClassLoader(urls, parentClassLoader, providedPackages);
  }
  
  /**
   * Unregister and close the classloader associated for the lib_ext of the specified rootDir.
   * 
   * @param contextPath
   */
  public void unregister(String contextPath)
  {
    Preconditions.checkNotNull(contextPath);
    _lock.writeLock().lock();
    try
    {
      File rootDir = _contextPathMap.remove(contextPath); // remove the mapping
      // if the mapping gave no result or if there's still a context that's mapped to this path,
      // go no further.
      if (rootDir == null || _contextPathMap.containsValue(rootDir))
      {
        return;
      }
      
      LibClassLoader removed = _classloaders.remove(rootDir);
      if (removed != null)
      {
        // The package cache is rebuilt before the loader is closed, so lookups under the lock
        // never count packages of a loader that is being torn down.
        rebuildKnownPackages();
        // first make the references able to be garbage collected
        ClassLoaderReferenceCleaner.clearReferences(removed);
        // then close the resource
        removed.close();
      }
    }
    catch (IOException e)
    {
      // A failed close is logged and not thrown; the mappings are already gone, so the context
      // counts as unregistered either way.
      LogServiceFactory.getInstance().logError("Failed removing classloaders for " + contextPath, e);
    }
    finally
    {
      _lock.writeLock().unlock();
    }
  }
  
  private void rebuildKnownPackages()
  {
    Set<String> newKnown = new HashSet<>();
    _classloaders.values().forEach(loader -> newKnown.addAll(loader.getProvidedPackages()));
    // A new set replaces the field rather than mutating it, so unlocked readers in
    // classIsInProvidedPackages iterate a complete set.
    _allKnownPackages = newKnown;
  }
  
  /**
   * @param contextPath
   * @return the classloader instance associated with the specified contextPath. Otherwise, if there
   *         is no associated classloader, then this method returns {@link Optional#absent()}.
   */
  public Optional<ClassLoader> getLoader(String contextPath)
  {
    // we get a collection of loaders, but we only expect it to have 0 or 1 element.
    // safer to get the collection and bomb if there's more than one than it is to just
    // get the first one on the list via the iterator in case a second could sneak in
    // for some reason.
    Collection<LibClassLoader> classLoaders = getLoaders(Arrays.asList(contextPath));
    // One context path can map to at most one root and hence one loader, so two results mean the
    // maps are out of step.
    Preconditions.checkState(classLoaders.size() < 2, "No more than one classloader should have been returned: %s", classLoaders);
    return classLoaders.isEmpty() ? Optional.<ClassLoader>absent()
        : Optional.<ClassLoader>of(classLoaders.iterator().next());
  }
  
  private Collection<LibClassLoader> getLoaders(Collection<String> contextNames)
  {
    // Reentrant read lock, so callers that already hold it (the load methods) can call this
    // safely.
    _lock.readLock().lock();
    try
    {
      Preconditions.checkNotNull(contextNames);
      
      List<LibClassLoader> loaders = new ArrayList<LibClassLoader>();
      for (String contextName : contextNames)
      {
        File path = _contextPathMap.get(contextName);
        if (null != path)
        {
          LibClassLoader cl = _classloaders.get(path);
          if (cl != null)
          {
            loaders.add(cl);
          }
        }
      }
      return loaders;
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }
  
  /**
   * Get all extended paths for all contexts
   * 
   * @return the list of all URLs of the registered class loaders
   */
  public List<URL> getExtendedURLs()
  {
    _lock.readLock().lock();
    try
    {
      return getExtendedURLs(_contextPathMap.keySet());
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }
  
  /**
   * Get all extended paths for the specified contexts
   * 
   * @return the list of all URLs of the class loaders of the specified contexts
   */
  public List<URL> getExtendedURLs(Collection<String> contextPaths)
  {
    Preconditions.checkNotNull(contextPaths);
    
    _lock.readLock().lock();
    try
    {
      List<URL> urls = new ArrayList<URL>();
      for (LibClassLoader cl : getLoaders(contextPaths))
      {
        URL[] clUrls = cl.getURLs();
        Collections.addAll(urls, clUrls);
      }
      return urls;
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }
  
  // load classes, resources or streams with the given name from 0 to many classloaders
  
  /**
   * Attempts to load the specified class from all registered class loaders.
   * 
   * @param name
   *          The binary name of the class
   * @param resolve
   *          {@code true} if the class should also be resolved, {@code false} otherwise.
   * @return the class loaded from the first classloader that can load it
   * @throws ClassNotFoundException
   */
  public Class<?> loadExtendedClass(String name, boolean resolve) throws ClassNotFoundException
  {
    return _classOperation.loadClass(name, resolve);
  }
  
  /**
   * Attempts to load the specified class from the class loaders of the given contexts.
   * 
   * @param name
   *          The binary name of the class
   * @param resolve
   *          {@code true} if the class should also be resolved, {@code false} otherwise.
   * @param contextPaths
   * @return the class loaded from the first classloader that can load it
   * @throws ClassNotFoundException
   */
  public Class<?> loadExtendedClass(String name, boolean resolve, Collection<String> contextPaths) throws ClassNotFoundException
  {
    return _classOperation.loadClass(name, resolve, contextPaths);
  }
  
  public URL getExtendedResource(String name)
  {
    return _resourceOperation.load(name);
  }
  
  public URL getExtendedResource(String name, Collection<String> contextPaths)
  {
    return _resourceOperation.load(name, contextPaths);
  }
  
  public InputStream getExtendedResourceAsStream(String name)
  {
    return _resourceAsStreamOperation.load(name);
  }
  
  public InputStream getExtendedResourceAsStream(String name, Collection<String> contextPaths)
  {
    return _resourceAsStreamOperation.load(name, contextPaths);
  }
  
  public Enumeration<URL> getExtendedResources(String name) throws IOException
  {
    return _resourcesOperation.loadResource(name, Collections.<URL>emptyEnumeration());
  }
  
  public Enumeration<URL> getExtendedResources(String name, Collection<String> contextPaths) throws IOException
  {
    return _resourcesOperation.loadResource(name,
        contextPaths,
        Collections.<URL>emptyEnumeration());
  }
  
  /**
   * A URLClassLoader for the Lib_ext jars that allows extended jars to load resources, if any, and
   * classes from only those packages that are declared provided. When a class or resource is not
   * found through the normal lookup, the other registered extended class loaders are searched.
   */
  static class LibClassLoader extends URLClassLoader
  {
    static {
      // Registration makes class-loading locks per class name, which loadExtendedClass relies on
      // via getClassLoadingLock.
      ClassLoader.registerAsParallelCapable();
    }
    
    private final Set<String> _providedPackages;
    
    /**
     * Supplies a toString implementation that does not recursively include the toString of all
     * parent classloaders.
     */
    private final Supplier<String> _toStringSupplier = Suppliers.memoize(new Supplier<String>()
    {
      @Override
      public String get()
      {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        List<String> urlPaths = new ArrayList<>();
        for (URL url : LibClassLoader.this.getURLs())
        {
          urlPaths.add(url.getPath());
        }
        helper.add("urlPaths", urlPaths);
        return helper.toString();
      }
    });
    
    public LibClassLoader(URL[] urls, ClassLoader parent, Collection<String> providedPackages)
    {
      super(urls, parent);
      Preconditions.checkNotNull(providedPackages);
      
      // A private copy, so later changes to the caller's collection do not change what this loader
      // provides.
      _providedPackages = Sets.newHashSet(providedPackages);
    }
    
    /**
     * @return the provided packages set for this class loader
     */
    Set<String> getProvidedPackages()
    {
      return _providedPackages;
    }
    
    @Override
    public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
      try
      {
        // Normal parent-first lookup runs first; the manager is only consulted when the parent
        // chain and this loader both fail.
        return super.loadClass(name, resolve);
      }
      catch (ClassNotFoundException err)
      {
        // if this classloader wasn't able to load the class from its defined parent,
        // then try to load with the extended classloader manager in a second-pass scheme
        // (assuming that the class is defined in some other extended classloader
        return getInstance().loadExtendedClass(name, resolve);
      }
    }

    /**
     * Loads the resource stream if it exists within this jar.
     * If not present then it then checks with extended class loaders
     */
    @Override
    public InputStream getResourceAsStream(String name)
    {
      InputStream stream = super.getResourceAsStream(name);
      if (stream == null)
      {
        // The shared resource lookups use find* methods on each loader, never these overrides, so
        // the fallback never loops back into this method.
        stream = getInstance().getExtendedResourceAsStream(name);
      }
      return stream;
    }

    /**
     * Loads the resource from within this jar.  or extended class loader
     */
    @Override
    public URL getResource(String name)
    {
      // first check this jar
      URL url = super.getResource(name);
      if (url == null)
      {
        // then check extended lib_ext jars
        url = getInstance().getExtendedResource(name);
      }
      return url;
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException
    {
      Enumeration<URL> urls = super.getResources(name);
      if (urls == null || !urls.hasMoreElements())
      {
        urls = getInstance().getExtendedResources(name);
      }
      return urls;
    }
        
    /**
     * Load the class with the specified binary name from this class loader's own URLs only,
     * without delegating to the parent class loader. Only classes in one of the provided
     * packages are loaded; for any other name {@code null} is returned.
     * 
     * @param name
     *          The binary name of the class
     * @param resolve
     *          If {@code true} then resolve the class
     * 
     * @return The resulting {@code Class} object
     * 
     * @exception ClassNotFoundException
     *              If the class could not be found
     */
    protected Class<?> loadExtendedClass(String name, boolean resolve) throws ClassNotFoundException
    {
      // Classes outside the provided packages return null rather than throw, so other loaders can
      // supply them and the caller sees them as absent.
      if (null != name && isInProvidedPackage(name))
      {
        // The per-name lock plus findLoadedClass stops two threads from defining the same class
        // twice, which would throw LinkageError.
        synchronized (getClassLoadingLock(name))
        {
          Class<?> cls = findLoadedClass(name);
          if (cls == null)
          {
            cls = findClass(name);
          }
          if (resolve)
          {
            resolveClass(cls);
          }
          return cls;
        }
      }
      return null;
    }
    
    /**
     * @see java.net.URLClassLoader#findResources(java.lang.String)
     */
    public Enumeration<URL> getExtendedResources(String name) throws IOException
    {
      return findResources(name);
    }
    
    /**
     * @see java.net.URLClassLoader#findResource(java.lang.String)
     */
    public URL getExtendedResource(String name)
    {
      return findResource(name);
    }
    
    /**
     * @see java.net.URLClassLoader#findResource(java.lang.String)
     */
    public InputStream getExtendedResourceAsStream(String name)
    {
      URL url = findResource(name);
      try
      {
        return url == null ? null : url.openStream();
      }
      catch (IOException e)
      {
        // An unreadable resource counts as absent so the search can try the next loader.
        return null;
      }
    }
    
    @Override
    public String toString()
    {
      return _toStringSupplier.get();
    }
    
    private boolean isInProvidedPackage(String name)
    {
      for (String packageName : _providedPackages)
      {
        // Plain prefix match: "com.foo" also matches "com.foobar.X"; a trailing dot in the
        // declared package avoids that.
        if (name.startsWith(packageName))
        {
          return true;
        }
      }
      return false;
    }
    
  }
  
  /**
   * An abstraction to allow operations to be performed on available classloaders wrt a specified
   * context or set of contexts.
   *
   * @param <R>
   *          the return type of the operation
   */
  private abstract class LibClassLoaderOperation<R>
  {
    /**
     * The operation to perform on the class loader.  If the result is not absent, then
     * the loaded result is returned to the caller, otherwise the next class loader on 
     * the list is loaded.
     * @param name
     * @param resolve
     * @param cl
     * @return
     */
    public abstract Optional<R> operation(String name, boolean resolve, LibClassLoader cl)
        throws ClassNotFoundException, IOException; 

    /**
     * See {@link #loadInternal(String, boolean, Collection)}.
     * 
     * @param name
     * @return
     */
    @Nullable
    public final R load(String name)
    {
      _lock.readLock().lock();
      try
      {
        return load(name, _contextPathMap.keySet());
      }
      finally
      {
        _lock.readLock().unlock();
      }
    }
    
    /**
     * See {@link #loadInternal(String, boolean, Collection)}.
     * 
     * @param name
     * @param contextPaths
     * @return
     */
    @Nullable
    public final R load(String name, Collection<String> contextPaths)
    {
      try
      {
        // resolve is always false here since resources have nothing to link.
        return loadInternal(name, false, contextPaths).orNull();
      }
      catch (ClassNotFoundException | IOException e)
      {
        // Checked failures are wrapped unchecked because resource lookups return null for not
        // found and declare no checked exceptions.
        Throwables.throwIfUnchecked(e);
        throw new RuntimeException(e);
      }
    }
    
    /**
     * See {@link #loadInternal(String, boolean, Collection)}.
     * 
     * @param name
     * @param resolve
     * @return R
     * @throws ClassNotFoundException
     */
    public final R loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
      _lock.readLock().lock();
      try
      {
        return loadClass(name, resolve, _contextPathMap.keySet());
      }
      finally
      {
        _lock.readLock().unlock();
      }
    }
    
    /**
     * See {@link #loadInternal(String, boolean, Collection)}.
     * 
     * @param name
     * @param resolve
     * @param contextPaths
     * @return R
     * @throws ClassNotFoundException
     */
    public final R loadClass(String name, boolean resolve, Collection<String> contextPaths) throws ClassNotFoundException
    {
      try
      {
        Optional<R> result = loadInternal(name, resolve, contextPaths);
        if (!result.isPresent())
        {
          // Lists every loader searched to help diagnose ordering or package-declaration mistakes.
          throw new ClassNotFoundException("Could not load class " + name +
              " from any of the allowed classloaders: " + getLoaders(contextPaths));
        }
        return result.get();
      }
      catch (IOException e)
      {
        throw new ClassNotFoundException(name, e);
      }
    }
    
    /**
     * See {@link #loadInternal(String, boolean, Collection)}.
     * 
     * Use this method when a particular return value is desired if the result if absent.
     * 
     * @param name
     * @return a loaded resource or the provided valueIfAbsent if the resource was not found
     */
    public final R loadResource(String name, R valueIfAbsent) throws IOException
    {
      _lock.readLock().lock();
      try
      {
        return loadResource(name, _contextPathMap.keySet(), valueIfAbsent);
      }
      finally
      {
        _lock.readLock().unlock();
      }
    }
    
    /**
     * See {@link #loadInternal(String, boolean, Collection)}.
     * 
     * Use this method when a particular return value is desired if the result if absent.
     * 
     * @param name
     * @param contextPaths
     * @return   
     * @throws IOException 
     */
    public final R loadResource(String name, Collection<String> contextPaths,
        R valueIfAbsent)
        throws IOException
    {
      // valueIfAbsent must not be null because Optional.or rejects null; callers pass an empty
      // enumeration instead.
      Preconditions.checkNotNull(valueIfAbsent);
      try
      {
        return loadInternal(name, false, contextPaths).or(valueIfAbsent);
      }
      catch (ClassNotFoundException e)
      {
        throw new IOException(e);
      }
    }
    
    /**
     * A convenience method to invoke {@link #operation(String, boolean, LibClassLoader)} for all
     * applicable parameters and the list of all class loaders for the given collection of context
     * paths, in their defined order. For any failed load, the next classloader in
     * the list is used until one is found that loads a non-absent result.
     * 
     * @param name
     * @param resolve
     * @param contextPaths
     * @return R
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private Optional<R> loadInternal(String name, boolean resolve,
        Collection<String> contextPaths)
        throws ClassNotFoundException, IOException
    {
      Preconditions.checkNotNull(name);
      Preconditions.checkNotNull(contextPaths);
      _lock.readLock().lock();
      try
      {
        Collection<LibClassLoader> loaders = getLoaders(contextPaths);
        for (LibClassLoader cl : loaders)
        {
          // The first present result wins, so with the same name in several loaders the map's
          // iteration order decides which one is returned.
          Optional<R> result = operation(name, resolve, cl);
          if (result.isPresent())
          {
            return result;
          }
        }
        return Optional.absent();
      }
      finally
      {
        _lock.readLock().unlock();
      }
    }
    
  }
  
  /**
   * Indicates if the given class is in a package provided by one of the registered class loaders.
   *
   * @param name
   * @return true if the class is in one of the packages provided by the class loaders on the list
   */
  public boolean classIsInProvidedPackages(@Nullable String name)
  {
    if (name == null) { return false; }
    
    // Reads the field without the lock; this works because rebuildKnownPackages only ever swaps in
    // a new, complete set.
    for (String packageName : _allKnownPackages)
    {
      if (name.startsWith(packageName))
      {
        return true;
      }
    }
    return false;
  }
  
}
