/*
 * Answers per-request questions for the servlet layer. It checks whether a URI's extension makes
 * it cacheable, whether it is an image to cache, whether it can skip context initialisation, and
 * whether the request is addressed to the configured file isolation host. One shared instance is
 * reached through get(). Its three lookup sets are built once, as field initialisers when that
 * instance is constructed, from config files or the docs directory, with fallbacks if reading
 * fails. The file host name comes from the system registry through a memoizing supplier, so
 * repeated checks reuse one value for up to 30 seconds.
 */
package blackboard.platform.servlet;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

public class RequestContextUtil
{
  /**
   * The instance is constructed while the class initialises, so the config files and the docs
   * directory are read at that point.
   */
  private static final IFactory<RequestContextUtil> Factory = SingletonFactory.getFactory(new RequestContextUtil());

  public static RequestContextUtil get()
  {
    return Factory.getInstance();
  }

  /**
   * Do not create a RequestContextUtil instance by yourself. Use {@link #get()}
   */
  protected RequestContextUtil()
  {
    // singleton
  }
  
  private final Set<String> _cacheableExtensions = loadCacheableExtensions();
  private final Set<String> _imagesToCache = loadImagesToCache();
  private final Set<String> _noContextNeeded = loadNoContextNeeded();
  private static final int EXPIRATION_IN_SECONDS = 30; 
  public static final String SECURE_FILE_HOST_KEY = "bbcms_file_isolation_host";
  
  private Supplier<String> _fileHostNameCache = loadFileHostCache();

  protected Supplier<String> loadFileHostCache()
  {
    // A change to the registry key can take up to EXPIRATION_IN_SECONDS to reach
    // isFileServerRequest, because the cached value is served until it expires.
    return Suppliers.memoizeWithExpiration(new Supplier<String>() {
      @Override
      public String get()
      {
        // When the key is unset, the empty default fails the notEmpty check in
        // isFileServerRequest, so no request counts as a file server request.
        return SystemRegistryUtil.getString(SECURE_FILE_HOST_KEY, "");
      }
    }, EXPIRATION_IN_SECONDS, TimeUnit.SECONDS);
  }
  

  protected Set<String> loadCacheableExtensions()
  {
    try
    {
      return FileUtil.readEntriesFromFile("config/internal/http-cacheable-extensions.txt", false);
    }
    catch (IOException ioe)
    {
      // If the file can't be read, the code falls back to common image extensions so that static
      // images are still treated as cacheable.
      LogServiceFactory.getInstance().logFatal("Failed while reading cacheable extensions", ioe);
      Set<String> entries = new HashSet<String>();
      entries.add("gif");
      entries.add("jpg");
      entries.add("jpeg");
      entries.add("png");
      return entries;
    }
  }

  protected Set<String> loadImagesToCache()
  {
    try
    {
      return FileUtil.readEntriesFromFile("config/internal/images-to-cache.txt", true);
    }
    catch (IOException ioe)
    {
      LogServiceFactory.getInstance().logFatal("Failed while reading images to cache", ioe);
      // With an empty set, only the cnavbtns prefix in uriIsCacheableImage can match.
      return Collections.emptySet();
    }
  }

  protected Set<String> loadNoContextNeeded()
  {
    Set<String> entries = new HashSet<String>();    
    
    try
    {
      File docsDir = FileSystemServiceFactory.getInstance().getDocsDirectory();
      // Each subdirectory becomes a "/name" prefix, and plain files are skipped. If listing fails,
      // the catch below leaves the set empty or partial, and more URIs then need context init.
      for (File docFile : docsDir.listFiles())
      {
        if (docFile.isDirectory())
        {
          entries.add("/" + docFile.getName());
        }
      }      
    }    
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("could not log the full list of folders for which context init can be avoided");
    }
    
    return entries;
  }

  public boolean isCacheable(String uri)
  {
    String ext = getRequestFileExtension(uri);
    if(ext != null && !ext.trim().equals(""))
    {
      // Extensions are compared in lowercase, so "/a/Logo.PNG" yields "png" and matches.
      ext = ext.trim().toLowerCase();
      return _cacheableExtensions.contains(ext);
    }
    return false;
  }
  
  private String getRequestFileExtension(String uri)
  {
    int nIdx = uri.lastIndexOf('.');
    // The last dot in the whole URI is used, so "/v1.2/page" yields "2/page". A missing dot, or a
    // dot only at index 0, gives null.
    if(nIdx <= 0)
    {
      return null;
    }
    return uri.substring(nIdx + 1);
  }
  
  public boolean uriIsCacheableImage(String uri)
  {
    // The set is matched against the full URI exactly, not as a prefix.
    return uri.startsWith("/images/ci/cnavbtns") || _imagesToCache.contains(uri);
  }
  
  public boolean contextInitNeeded(String uri) {
    for (String contextPath : _noContextNeeded)
    {
      // This is a plain prefix test, so the entry "/docs" also matches "/docsextra/x".
      if (uri.startsWith(contextPath))
      {
        return false;
      }
    }
    return true;
  }
  
  public boolean isFileServerRequest(HttpServletRequest request)
  {
    String fileServerHostName = loadFileServerHostName();
    return StringUtil.notEmpty(fileServerHostName) && StringUtil.isEqualIgnoreCase(fileServerHostName, request.getServerName());  
  }
  
  public String loadFileServerHostName()
  {
    return _fileHostNameCache.get();
  }

}
