/*
 * Gathers, per request thread, everything a rendered page needs in its head and load handlers:
 * versioned JS and CSS URLs, encoded JS messages, HTML snippets, raw JS/CSS blocks and on-load JS
 * snippets. getThreadInstance hands each thread one lazily created instance, which starts
 * disabled; until setEnabled(true) is called, most add methods throw IllegalStateException via
 * checkEnabled. Tags add entries in page order, and every collection keeps insertion order.
 * getJsFiles then builds resource script blocks and, when grouping is configured, replaces each
 * group's member files with one merged file under groupjs. Static state holds the cached resource
 * version and an error flag that turns grouping off.
 */
package blackboard.platform.servlet;

import blackboard.data.course.Course;
import blackboard.data.course.Course.ServiceLevel;
import blackboard.db.BbDatabase;
import blackboard.platform.appserver.service.NodeVersionUtil;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.RequestContext;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.JsResource;
import blackboard.platform.intl.resource.BbProperties;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.plugin.Version;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.CdnUtil;
import blackboard.util.FileUtil;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.singleton.Singleton;
import blackboard.util.singleton.SingletonManager;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.hash.Funnel;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.hash.PrimitiveSink;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

/**
 * Collects the JavaScript and CSS files, JS messages, HTML snippets and JS snippets that the different parts of a page
 * contribute. Its uses include:
 * 
 * 1) registering js/css files with the page
 * 
 * 2) checking if a page-body is in ajax mode or not
 * 
 * 3) collecting on load js snippets, including those for ajax requests
 * 
 * 4) optionally merging grouped js files into cached files
 * 
 */
public class JspResourceIncludeUtil
{
  /**
   * Reads ajax state from the request's "ajaxMode" parameter; its value doubles as the id of the
   * widget being rendered.
   */
  public static class AjaxUtil
  {
    public static final String AJAX_MODE = "ajaxMode";
    public static final String LIST_AJAX_MODE_SUFFIX_MARQUEE_TEXT_PART1 = "TEXT--";
    public static final String LIST_AJAX_MODE_SUFFIX_MARQUEE_TEXT_PART2 = ">";
    /**
     * The parts concatenate to "TEXT-->", "<!--START" and "<!--END" below.
     */
    public static final String LIST_AJAX_MODE_SUFFIX_MARQUEE_TEXT = LIST_AJAX_MODE_SUFFIX_MARQUEE_TEXT_PART1
        + LIST_AJAX_MODE_SUFFIX_MARQUEE_TEXT_PART2;

    public static final String LIST_AJAX_MODE_START_MARQUEE_TEXT_PART1 = "<";
    public static final String LIST_AJAX_MODE_START_MARQUEE_TEXT_PART2 = "!--START";
    public static final String LIST_AJAX_MODE_START_MARQUEE_TEXT = LIST_AJAX_MODE_START_MARQUEE_TEXT_PART1
        + LIST_AJAX_MODE_START_MARQUEE_TEXT_PART2;

    public static final String LIST_AJAX_MODE_END_MARQUEE_TEXT_PART1 = "<";
    public static final String LIST_AJAX_MODE_END_MARQUEE_TEXT_PART2 = "!--END";
    public static final String LIST_AJAX_MODE_END_MARQUEE_TEXT = LIST_AJAX_MODE_END_MARQUEE_TEXT_PART1
        + LIST_AJAX_MODE_END_MARQUEE_TEXT_PART2;
    
    /**
     * True for any non-empty ajaxMode parameter value.
     */
    public static boolean isPageRequestInAjaxMode(HttpServletRequest request)
    {
      return StringUtil.notEmpty(UrlUtil.getRequestParameter(request, JspResourceIncludeUtil.AjaxUtil.AJAX_MODE));
    }

    /**
     * Returns the ajaxMode parameter value itself as the widget id, turning an empty value into
     * null.
     */
    public static String getWidgetIdInAjaxMode(HttpServletRequest request)
    {
      String paramValue = UrlUtil.getRequestParameter(request, JspResourceIncludeUtil.AjaxUtil.AJAX_MODE);
      if (StringUtil.isEmpty(paramValue))
        return null;
      else
        return paramValue;
    }
  }

  private static final Version MINIMUM_CONVERSION_VERSION = new Version(3300, 3);
  /**
   * One instance per request thread; since pooled threads are reused, an instance not released
   * stays visible to the next request on the same thread.
   */
  private static final ThreadLocal<JspResourceIncludeUtil> THREAD_INSTANCE = new ThreadLocal<JspResourceIncludeUtil>();
  /**
   * Computed lazily by getStaticResourceVersion and then kept for the life of the class.
   */
  private static String STATIC_RESOURCE_VERSION = null;

  private static final String ERROR_MSG = 
      "JspResourceIncludeUtil is disabled - Check: \na) that this JSP has a top-level page tag, \nb) that this JSP doesn't have more than one top-level page tag, \nc) that a tag which uses this util is not used outside of the page-level tag.";

  public static final String GLOBAL_JS_GROUP = "global";

  public static final String JS_CACHE_DIR = "groupjs";

  private static final String WEBAPPS_STRING = "/webapps/";
  private static final String DWR_OPEN_STRING = "dwr_open";
  private static final String PLUGIN_STRING = "plugins";
  private static final String JAVASCRIPT_STRING = "/javascript/";
  private static final String JS_GROUP_FOLDER = "webapps/content";

  /**
   * Set when clearJsFileCache fails; shouldGroupJavascriptFiles then returns false, so grouping
   * stays off from then on.
   */
  private static boolean _error;

  /**
   * Runs at class load, so merged files from a previous run are removed before any group file is
   * looked up.
   */
  static
  {
    clearJsFileCache();
  }

  private boolean _enabled;
  // use LinkedStructures to maintain ordering on any member collections
  private final Map<String, String> _jsFiles;
  /**
   * Group name to ordered member registration paths; filled only while grouping is enabled.
   */
  private final Map<String, Set<String>> _jsFileGroups;

  /**
   * Unique key to message text already encoded by JsResource.encode, except entries given through
   * addJsBundleMessages, which are stored as passed.
   */
  private final Map<String, String> _jsMessages;
  /**
   * Registration path to the versioned URL; the path key means adding the same file twice keeps
   * one entry at its first position.
   */
  private final Map<String, String> _cssFiles;

  private final Map<String, HtmlSnippet> _htmlSnippets;

  private final List<String> _onLoadJsSnippets;
  /**
   * Lists keyed by name; the add methods of this class only ever use the key "onLoad".
   */
  private final Map<String, List<String>> _onRemoveObjectJsSnippets;
  private final Map<String, String> _onLoadUniqueJsSnippets;
  /**
   * Widget id to the on-load snippets recorded while that widget was rendered in ajax mode.
   */
  private final Map<String, List<String>> _ajaxRequestJsSnippets;

  private final List<String> _onLoadJsSnippetsNotInDWRBatch;
  private final List<String> _jsBlocks;
  private final List<String> _jsResourceBlocks;
  private final List<String> _cssBlocks;

  /**
   * Appended as the v query parameter of every JS and CSS URL and of the merged group file URL.
   */
  private final String _version;

  private boolean _inAjaxMode = false;
  /**
   * The first id set wins until unSetWidgetRenderedInAjax clears it.
   */
  private String _widgetIdInAjax;


    /**
     * Creates a disabled instance that uses the static resource version.
     */
    private JspResourceIncludeUtil()
    {
        this(false, getStaticResourceVersion());
    }

    /**
     * Starts with empty insertion-ordered collections, outside ajax mode, with the given enabled
     * flag and version string.
     */
    protected JspResourceIncludeUtil(boolean enabled, String staticResourceVersion)
    {
        _enabled = enabled;
        _jsFiles = new LinkedHashMap<String, String>();
        _jsFileGroups = new LinkedHashMap<String, Set<String>>();
        _cssFiles = new LinkedHashMap<String, String>();
        _jsMessages = new LinkedHashMap<String, String>();
        _onLoadJsSnippets = new ArrayList<String>();
        _onLoadUniqueJsSnippets = new LinkedHashMap<String, String>();
        _ajaxRequestJsSnippets = new LinkedHashMap<String, List<String>>();
        _onRemoveObjectJsSnippets = new LinkedHashMap<String, List<String>>();
        _onLoadJsSnippetsNotInDWRBatch = new ArrayList<String>();
        _htmlSnippets = new LinkedHashMap<String, HtmlSnippet>();
        _jsBlocks = new ArrayList<String>();
        _jsResourceBlocks = new ArrayList<String>();
        _cssBlocks = new ArrayList<String>();
        _version = staticResourceVersion;
        _inAjaxMode = false;
        _widgetIdInAjax = null;
    }

  /**
   * Creates the instance on first use in a thread through the private constructor, so it is
   * disabled until setEnabled(true) is called.
   */
  public static JspResourceIncludeUtil getThreadInstance()
  {
    JspResourceIncludeUtil instance = THREAD_INSTANCE.get();

    if (instance == null)
    {
      instance = new JspResourceIncludeUtil();

      THREAD_INSTANCE.set(instance);
    }

    return instance;
  }

  /**
   * Puts a previously obtained instance back, letting a caller swap instances and later return the
   * original.
   */
  public static void restoreThreadInstance(JspResourceIncludeUtil instance)
  {
    THREAD_INSTANCE.set(instance);
  }

  /**
   * Removes the thread's instance, so the next getThreadInstance call on this thread starts with a
   * fresh, disabled one.
   */
  public static void releaseThreadInstance()
  {
    THREAD_INSTANCE.remove();
  }

  /**
   * Combines the bbconfig.version.number property with the "version" property of
   * config/internal/bb-static-resource.properties; for example "3900.0.0" and "5" give
   * "3900.0.0-5". If the file cannot be read, the error is logged and the plain version number is
   * used.
   */
  public static String getStaticResourceVersion()
  {
    if (STATIC_RESOURCE_VERSION == null)
    {
      STATIC_RESOURCE_VERSION = AccessController.doPrivileged(new PrivilegedAction<String>()
      {
        @Override
        public String run()
        {
          String result = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.version.number");
          String additionalVersion = null;

          try
          {
            Properties staticResourceProperties = new Properties();
            FileInputStream fis = null;
            try
            {
              fis = new FileInputStream(new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(),
                  "config/internal/bb-static-resource.properties"));
              staticResourceProperties.load(fis);
              additionalVersion = staticResourceProperties.getProperty("version");
            }
            finally
            {
              IOUtil.silentClose(fis);
            }
          }
          catch (Exception e)
          {
            LogServiceFactory.getInstance().logError("Could not load bb-static-resource.properties", e);
          }

          // append the additional static resource version unless it is "0"
          if (StringUtil.notEmpty(additionalVersion) && !"0".equals(additionalVersion))
          {
            // An empty or "0" extra version leaves the base number unchanged.
            result = String.format("%s-%s", result, additionalVersion);
          }

          return result;
        }
      });
    }

    return STATIC_RESOURCE_VERSION;
  }

  /**
   * Replaces each "{i}" with args[i], with null treated as "", then adds a trailing semicolon if
   * missing; for example "show({0},{1})" with "a" and null gives "show(a,);".
   */
  public static String generateJsSnippet(String templatedSnippet, String... args)
  {
    String resultSnippet = templatedSnippet;
    for (int i = 0; i < args.length; i++)
    {
      String arg = args[i];
      if (arg == null)
      {
        arg = "";
      }

      // quoteReplacement makes "$" and "\" in an argument literal instead of group references.
      resultSnippet = resultSnippet.replaceAll("\\{" + i + "\\}", Matcher.quoteReplacement(arg));
    }

    if (!resultSnippet.trim().endsWith(";"))
    {
      resultSnippet = resultSnippet + ";";
    }

    return resultSnippet;
  }

  /**
   * Deletes the local groupjs directory when grouping is on, and the shared groupjs directory
   * under the VI data directory when the node passes the minimum version check.
   */
  public static void clearJsFileCache()
  {
    AccessController.doPrivileged(new PrivilegedAction<Object>()
    {
      @Override
      public Object run()
      {
        try
        {
          // The local directory is only deleted when grouping is enabled.
          boolean isGrouped = shouldGroupJavascriptFiles();
          if (isGrouped)
          {
            File jsCacheDir = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), JS_GROUP_FOLDER);
            jsCacheDir = new File(jsCacheDir, JS_CACHE_DIR);
            if (jsCacheDir.exists())
            {
              if (!FileUtil.delete(jsCacheDir))
              {
                throw new IOException("Error deleting JS dir: \"" + jsCacheDir + "\"");
              }
            }
          }

          // delete the shared js group directory
          if (NodeVersionUtil.passesVersionCheck(JspResourceIncludeUtil.MINIMUM_CONVERSION_VERSION))
          {
            // A failed delete here is only logged and does not set the error flag.
            File jsCacheDir = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), JS_CACHE_DIR);
            if (jsCacheDir.exists() && !FileUtil.delete(jsCacheDir))
            {
              LogServiceFactory.getInstance().logError("Could not delete shared jsgroups folder.");
            }
          }
        }
        catch (Exception e)
        {
          // Any failure in the local cleanup disables grouping for the rest of the run through
          // isError.
          _error = true;
          LogServiceFactory.getInstance().logError("Couldn't clear out JavaScript cache", e);
        }
        return null;
      }
    });
  }

  /**
   * Grouping needs the bbconfig.group.javascript.files property set to true (default "false") and
   * no earlier cache-clearing error.
   */
  private static boolean shouldGroupJavascriptFiles()
  {
    ConfigurationService configSvc = ConfigurationServiceFactory.getInstance();

    return Boolean.parseBoolean(configSvc.getBbProperty("bbconfig.group.javascript.files", "false")) && !isError();
  }

  private static boolean isError()
  {
    return _error;
  }

  public boolean isEnabled()
  {
    return _enabled;
  }

  /**
   * Returns the live map, not a copy.
   */
  public Map<String, Set<String>> getJsFileGroups()
  {
    return _jsFileGroups;
  }

  /**
   * Generates the JS resource blocks and a merged, cached JS file per JS group, then returns the JS files.
   * 
   * @return The map of JavaScript files
   */
  public Map<String, String> getJsFiles()
  {
    // Resource blocks are built first, so they come from the individual file URLs before grouping
    // replaces members with merged files.
    generateJsResourceBlocks();
    generateJsGroups();

    return _jsFiles;
  }

  /**
   * Adds one block per registered JS URL whose JsResource script block is non-empty, in
   * registration order.
   */
  private void generateJsResourceBlocks()
  {
    // Generate resource script blocks
    for (Entry<String, String> scriptEntry : _jsFiles.entrySet())
    {
      String resourceScriptBlock = JsResource.getResourcesScriptBlock(scriptEntry.getValue());
      if (StringUtil.notEmpty(resourceScriptBlock))
      {
        _jsResourceBlocks.add(resourceScriptBlock);
      }
    }
  }

  /**
   * Each group is merged on its own; a failure reverts only that group, leaving earlier successful
   * groups in place.
   */
  private void generateJsGroups()
  {
    boolean shouldGroup = shouldGroupJavascriptFiles();
    if (shouldGroup && !_jsFileGroups.isEmpty())
    {
      for (Entry<String, Set<String>> jsGroup : _jsFileGroups.entrySet())
      {
        // Snapshot taken before generateSingleJsGroup removes the member entries, so they can be
        // put back.
        Map<String, String> originalJsFiles = new LinkedHashMap<String, String>();
        originalJsFiles.putAll(_jsFiles);

        boolean success = generateSingleJsGroup(jsGroup);
        if (success == false)
        {
          // Drops the group placeholder, so the page falls back to the individual member files in
          // their original order.
          originalJsFiles.remove(jsGroup.getKey()); // remove the old key

          _jsFiles.clear(); // Clear the files collection and copy it back
          _jsFiles.putAll(originalJsFiles);
        }
      }
    }
  }

  /**
   * Pulls every member out of _jsFiles and writes one merged file named by the hash of their
   * concatenated URLs. On success the group key, which registerJsInGroup placed before its first
   * member, gets the merged URL. On failure it returns false, and generateJsGroups restores the
   * removed members.
   */
  private boolean generateSingleJsGroup(Entry<String, Set<String>> jsGroup)
  {
    StringBuilder fileNames = new StringBuilder();
    List<String> jsPaths = new ArrayList<String>();
    // Members with no entry in _jsFiles are skipped and do not count toward the hash.
    for (String jsFile : jsGroup.getValue())
    {
      String jsFileUrl = _jsFiles.remove(jsFile);
      if (jsFileUrl != null)
      {
        fileNames.append(jsFileUrl);
        jsPaths.add(jsFileUrl);
      }
    }

    File cacheDir;
    try
    {
      // The grouped files are stored in <blackboard dir>/webapps/content/groupjs
      cacheDir = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), JS_GROUP_FOLDER);
      cacheDir = new File(cacheDir, JS_CACHE_DIR);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logDebug("Couldn't cache JavaScript", e);
      return false;
    }

    // The URLs include the version query, so a new resource or plugin version produces a new file
    // name instead of reusing an old merged file.
    String cachedFileName = SecurityUtil.getHashValue(fileNames.toString()) + ".js";

    // webapps/content/groupjs/hash.js
    final File cacheFile = new File(cacheDir, cachedFileName);

    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        @Override
        public Object run() throws Exception
        {
          createGroupedJsFile(jsPaths, cacheFile);

          return null;
        }
      });
    }
    catch (Exception e)
    {
      LogService log = LogServiceFactory.getInstance();
      log.logDebug("Couldn't cache JavaScript", e);
      return false;
    }

    // /groupjs/hash.js?v=version
    _jsFiles.put(jsGroup.getKey(), String.format("/%s/%s?v=%s", JS_CACHE_DIR, cachedFileName, _version));

    // The merged URL has the form /groupjs/<hash>.js?v=<version>.
    return true;
  }

  /**
   * Writes the merged file only when it does not exist yet; an existing file is reused as is, so
   * edits to members without a version change are not picked up.
   */
  private void createGroupedJsFile(List<String> jsPaths, File cacheFile) throws Exception
  {
    // if the cache file exists, don't look to for updates to the files we are merging. Just send the
    // pre-existing merged file down.
    // However, if a file is edited and the version is not changed, we won't pick that up
    if (!cacheFile.exists())
    {
      File cacheDir = cacheFile.getParentFile();

      if (!cacheDir.exists())
      {
        if (!cacheDir.mkdirs())
        {
          throw new IOException("Couldn't create cache directory: \"" + cacheDir + "\"");
        }
      }

      // A singleton lock keyed by the hash of the file's absolute path stops two builders from
      // writing the same file; if the lock is not granted, the IOException makes the caller fall
      // back to separate files.
      Singleton lock = null;
      FileChannel source = null;
      FileChannel destination = null;
      try
      {
        String uniqueId = SecurityUtil.getHashValue(cacheFile.getAbsolutePath());
        lock = SingletonManager.getSingletonInstance(uniqueId);
        if (lock.isLockGranted())
        {
          try
          {
            destination = new FileOutputStream(cacheFile).getChannel();

            // Each source is appended at the running offset, so the files sit end to end in list
            // order.
            long position = 0;
            for (String url : jsPaths)
            {
              File originalJsFile = new File(calculateAbsoluteJsFilePath(url));

              try
              {
                source = new FileInputStream(originalJsFile).getChannel();

                destination.transferFrom(source, position, source.size());
                position += source.size();
              }
              catch (Exception e)
              {
                LogServiceFactory.getInstance()
                    .logWarning(
                        "Problem loading JavaScript file at: " + url + " absolute path: " +
                            originalJsFile.getAbsolutePath(), e);
                throw e;
              }
              finally
              {
                IOUtil.silentClose(source);
              }
            }

            // A failure to reset the modification time is only logged; the merged file is still
            // used.
            if (!cacheFile.setLastModified(0))
            {
              final String msg = "Could not set the last modified date of the cached JS file \"%s\". This may have an adverse HTTP performance impact.";
              LogServiceFactory.getInstance().logWarning(String.format(msg, cacheFile.toString()));
            }
          }
          catch (Exception e)
          {
            LogServiceFactory.getInstance().logError("Couldn't generate group cache JavaScript file: \"" + cacheFile + "\"", e);
            // delete the incomplete cacheFile
            if (!cacheFile.delete())
            {
              LogServiceFactory.getInstance().logError("Couldn't delete corrupt cached JavaScript file: \"" + cacheFile + "\"");
            }
            // The partial file is deleted before rethrowing, because the existence check would
            // otherwise keep serving a truncated file.
            throw e;
          }
          finally
          {
            IOUtil.silentClose(destination);
          }
        }
        else
        {
          String msg = "Failed to get lock on " + cacheFile.getAbsolutePath();
          LogServiceFactory.getInstance().logDebug(msg);
          throw new IOException(msg);
        }
      }
      finally
      {
        // Releases the lock in every path, including when writing failed.
        SingletonManager.closeSingleton(lock, true);
      }
    }
  }

  /**
   * For generating js groups, converting url to absolute file path. Supports core javascript folder and webapp/plugin
   * files.
   */
  private static String calculateAbsoluteJsFilePath(String relativeUrl) throws FileSystemException
  {
    StringBuilder fullPath = new StringBuilder();

    // Cuts the URL at "?v="; for example "/javascript/a.js?v=9" becomes "/javascript/a.js", which
    // is then joined to the docs directory.
    String url = relativeUrl.substring(0, relativeUrl.indexOf("?v="));

    if (url.indexOf(JAVASCRIPT_STRING) == 0)
    {
      // core js file
      FileSystemService fileSystemService = FileSystemServiceFactory.getInstance();
      fullPath.append(fileSystemService.getDocsDirectory()).append(url);
    }
    else if (url.contains(WEBAPPS_STRING))
    {
      // For "/webapps/app/js/x.js" the project name is "app", the plugin key is "/webapps/app" and
      // jsFile becomes "js/x.js".
      String appProjectName = url.substring(url.indexOf(WEBAPPS_STRING) + WEBAPPS_STRING.length());
      appProjectName = appProjectName.substring(0, appProjectName.indexOf('/'));

      PlugInManager pluginManager = PlugInManagerFactory.getInstance();
      PlugIn plugIn = pluginManager.getPlugIn(WEBAPPS_STRING + appProjectName);

      String jsFile = url.substring(url.indexOf(appProjectName) + appProjectName.length() + 1);

      boolean found = false;
      if (null != plugIn)
      {
        // plugin js file
        fullPath.append(pluginManager.getPlugInDir(plugIn));
        fullPath.append("/webapp/");
        fullPath.append(jsFile);

        File pluginFile = new File(fullPath.toString());

        found = pluginFile.exists();
      }

      // If no plugin or plugin file matches, the path is resolved from the current request's
      // servlet root or from the base directory.
      if (!found)
      {
        HttpServletRequest request = ContextManagerFactory.getInstance().getContext().getRequest();

        if (null == request)
        {
          throw new IllegalArgumentException("current context doesn't have an associated request");
        }

        // Needs a request in the current context; without one this method throws
        // IllegalArgumentException.
        String appRoot = request.getServletContext().getRealPath("/");

        // served from a plugins webapp root that matches the default instance name
        if (appRoot.contains(PLUGIN_STRING) && StringUtil.indexOfIgnoreCase(url, BbDatabase.getDefaultInstanceName()) >= 0)
        {
          fullPath.append(appRoot);
          fullPath.append(jsFile);
        }
        else
        {
          // Otherwise the URL is appended to the base directory as it stands, for example
          // <dir>/webapps/app/js/x.js.
          fullPath.append(ConfigurationServiceFactory.getInstance().getBlackboardDir()).append(url);
        }
      }
    }
    else
    {
      throw new IllegalArgumentException("unsupported url " + relativeUrl);
    }

    return fullPath.toString();
  }

  public Map<String, String> getCssFiles()
  {
    return _cssFiles;
  }

  /**
   * Builds the CDN URL for /ui/styles/print.css with the static version appended.
   */
  public String getPrintCssFile()
  {
    StringBuilder printCssFile = new StringBuilder(CdnUtil.getCdnURL("/ui/styles/print.css"));

    printCssFile.append("?v=").append(_version);

    return printCssFile.toString();
  }

  public Map<String, String> getJsMessages()
  {
    return _jsMessages;
  }

  public Map<String, HtmlSnippet> getHtmlSnippets()
  {
    return _htmlSnippets;
  }

  /**
   * Returns a new list of the values in first-insertion order; a key added again keeps its place
   * but takes the newer snippet.
   */
  public List<String> getOnLoadUniqueJsSnippets()
  {
    return new ArrayList<String>(_onLoadUniqueJsSnippets.values());
  }

  public List<String> getOnLoadJsSnippets()
  {
    return _onLoadJsSnippets;
  }

  /**
   * Returns null when no snippet was recorded for the widget.
   */
  public List<String> getAjaxRequestJsSnippets(String widgetId)
  {
    return _ajaxRequestJsSnippets.get(widgetId);
  }

  public List<String> getOnRemoveObjectJsSnippets(String widgetId)
  {
    return _onRemoveObjectJsSnippets.get(widgetId);
  }

  public List<String> getOnLoadJsSnippetsNotInDWRBatch()
  {
    return _onLoadJsSnippetsNotInDWRBatch;
  }

  public List<String> getJsBlocks()
  {
    return _jsBlocks;
  }

  public List<String> getJsResourceBlocks()
  {
    return _jsResourceBlocks;
  }

  public List<String> getCssBlocks()
  {
    return _cssBlocks;
  }

  public void setEnabled(boolean enabled)
  {
    _enabled = enabled;
  }

  public boolean isInAjaxMode()
  {
    return _inAjaxMode;
  }

  public void setInAjaxMode(boolean inAjaxMode)
  {
    _inAjaxMode = inAjaxMode;
  }

  /**
   * Ignored while an id is already set, so nested widgets cannot replace the outer widget's id.
   */
  public void setWidgetIdInAjax(String widgetRenderedInAjax)
  {
    if (this._widgetIdInAjax == null)
      this._widgetIdInAjax = widgetRenderedInAjax;
  }

  public void unSetWidgetRenderedInAjax()
  {
    if (_widgetIdInAjax != null)
      _widgetIdInAjax = null;
  }

  /**
   * Widgets are rendered when not in ajax mode, or in ajax mode when a widget id is set.
   * 
   * @return whether the widget should be rendered
   */
  public boolean renderWidget()
  {
    // Outside ajax mode every widget renders; in ajax mode only while a widget id is set.
    boolean renderWidget = false;

    if (!_inAjaxMode)
      renderWidget = true;
    else if (_inAjaxMode && _widgetIdInAjax != null)
      renderWidget = true;

    return renderWidget;
  }

  public boolean widgetIdInAjaxSet()
  {
    return _widgetIdInAjax != null;
  }

  public void addCssFile(String path)
  {
    addCssFile(path, null);
  }

  /**
   * <p>
   * Same as {@link #addCssFile(String)} but forces the file to be added immediately after the given path.</p>
   * <p>
   * If the predicate css file does not exist the css file is appended at the end.</p>
   * 
   * @param path css file to be added
   * @param immediatelyAfterCss predicate css file
   */
  public void addCssFileAfterAnother(String path, String immediatelyAfterCss)
  {
    // Rebuilds the map in order and adds the new file right after the named entry.
    Preconditions.checkArgument(StringUtil.notEmpty(path));
    checkEnabled();

    // Copies the entries first, because the map is cleared and refilled during the loop.
    Map<String, String> previousCssFiles = Maps.newLinkedHashMap(_cssFiles);
    _cssFiles.clear();
    for (Entry<String, String> cssEntry : previousCssFiles.entrySet())
    {
      String key = cssEntry.getKey();
      
      _cssFiles.put(key, cssEntry.getValue());
    
      if (StringUtil.isEqual(key, immediatelyAfterCss))
      {
        addCssFile(path);
      }
    }

    // Only takes effect when the named file was not found: re-putting an existing LinkedHashMap
    // key keeps its position and only updates the value.
    addCssFile(path);
  }
  
  /**
   * The version goes after "&v=" when the path already has a query, else after "?v="; a b2version
   * adds "_" and its value, for example "a.css?v=V_2.1".
   */
  public void addCssFile(String path, String b2version)
  {
    checkEnabled();

    StringBuilder actualPath = new StringBuilder(path);
    if (path.contains("?"))
    {
      actualPath.append("&v=").append(_version);
    }
    else
    {
      actualPath.append("?v=").append(_version);
    }
    if (b2version != null)
    {
      actualPath.append("_").append(b2version);
    }

    _cssFiles.put(path, actualPath.toString());
  }

  public void addJsFile(String path)
  {
    addJsFile(path, null);
  }

  public void addJsFile(String path, String group)
  {
    addJsFile(path, group, ContextManagerFactory.getInstance().getContext(), PlugInManagerFactory.getInstance());
  }

  /**
   * Builds the browser URL for a script. Paths that are relative or start with /webapps/ may get
   * the context path and, when a plugin matches, the plugin version. Every path gets the static
   * version. For example ctxPath "/webapps/app", path "js/x.js" and plugin version 2 give
   * "/webapps/app/js/x.js?v=V_2".
   */
  protected void addJsFile(String path, String group, RequestContext requestContext, PlugInManager plugInManager)
  {
    checkEnabled();

    boolean isLocal = true;
    String version = null;
    StringBuilder actualPath = new StringBuilder();

    boolean noSlash = !path.startsWith("/");

    // Absolute paths outside /webapps/ skip the request lookup and only get the version suffix.
    if (noSlash || path.startsWith("/webapps/"))
    {
      HttpServletRequest request = requestContext.getRequest();
      if (request != null)
      {
        isLocal = UrlUtil.isLocal(request.getServerName(), path);
        if (isLocal)
        {
          String ctxPath = request.getContextPath();

          // A dwr_open script requested outside a /webapps/ context is silently dropped unless the
          // app root path contains "plugins".
          if (path.startsWith(DWR_OPEN_STRING) && ctxPath != null && !ctxPath.startsWith(WEBAPPS_STRING))
          {
            // dwr_open scripts outside of a /webapps/ context are only added when served from a plugins root
            String appRoot = request.getServletContext().getRealPath("/");
            if (!appRoot.contains(PLUGIN_STRING))
            {
              return;
            }
          }

          String pluginPath = null;
          // Paths that are relative or already under the current context are attributed to that
          // context's plugin.
          if (noSlash || path.startsWith(ctxPath))
          {
            pluginPath = ctxPath;
          }
          else
          {
            // Index 9 is just past "/webapps/", so for "/webapps/app/js/x.js" the slash at 12
            // gives pluginPath "/webapps/app".
            int pathEnd = path.indexOf('/', 9);
            if (pathEnd != -1)
            {
              pluginPath = path.substring(0, pathEnd);
            }
          }

          if (pluginPath != null)
          {
            PlugIn plugIn = plugInManager.getPlugIn(pluginPath);
            if (plugIn != null)
            {
              version = plugIn.getVersion().toString();
            }
          }

          if (noSlash)
          {
            actualPath.append(ctxPath);
          }
        }
      }
      // A relative path gets a slash between it and the context path; with no request the result
      // starts with "/" alone, for example "/js/x.js".
      if (noSlash && isLocal)
      {
        if (actualPath.length() == 0 || actualPath.charAt(actualPath.length() - 1) != '/')
        {
          actualPath.append("/");
        }
      }
    }

    actualPath.append(path);

    if (path.contains("?"))
    {
      actualPath.append("&v=").append(_version);
    }
    else
    {
      actualPath.append("?v=").append(_version);
    }

    if (version != null)
    {
      actualPath.append("_").append(version);
    }

    // The pinned scriptaculous file is replaced by its individual scriptaculous scripts
    if (path.contains("version_pinned_scriptaculous.js"))
    {
      // The pinned file is never registered itself; its five component scripts are added instead,
      // all in the scriptaculous group.
      this.addJsFile("/javascript/scriptaculous/builder.js", "scriptaculous");
      this.addJsFile("/javascript/scriptaculous/effects.js", "scriptaculous");
      this.addJsFile("/javascript/scriptaculous/dragdrop.js", "scriptaculous");
      this.addJsFile("/javascript/scriptaculous/controls.js", "scriptaculous");
      this.addJsFile("/javascript/scriptaculous/slider.js", "scriptaculous");
      return;
    }

    // Need to group all the scriptaculous files together
    if (path.contains("scriptaculous"))
    {
      // Any scriptaculous path is forced into that group, overriding the group passed in.
      group = "scriptaculous";
    }

    if (StringUtil.notEmpty(group))
    {
      registerJsInGroup(path, group);
    }

    // The group's placeholder is added before its first member, so the merged file later takes
    // that position.
    _jsFiles.put(path, actualPath.toString());
  }

  /**
   * When grouping is off nothing is recorded, so the file is served on its own.
   */
  private void registerJsInGroup(String path, String group)
  {
    boolean shouldGroup = shouldGroupJavascriptFiles();
    if (shouldGroup) // We shouldn't think it's grouped if it's not enabled
    {
      Set<String> jsGroup = _jsFileGroups.get(group);
      if (jsGroup == null)
      {
        jsGroup = new LinkedHashSet<String>();
        _jsFileGroups.put(group, jsGroup);
        // The placeholder value is the group name; generateSingleJsGroup replaces it with the
        // merged file URL, or it is removed on failure.
        _jsFiles.put(group, group); // the value of this will be replaced later
      }

      jsGroup.add(path);
    }
  }

  public void addOnLoadJsSnippetNotInDWRBatch(String snippet)
  {
    addOnLoadJsSnippet(snippet, true, false);
  }

  public void addOnRemoveObjectJsSnippet(String snippet)
  {
    addOnLoadJsSnippet(snippet, false, true);
  }

  public void addOnLoadUniqueJsSnippet(String key, String snippet)
  {
    _onLoadUniqueJsSnippets.put(key, snippet);
  }

  public void addOnLoadJsSnippet(String snippet)
  {
    addOnLoadJsSnippet(snippet, false, false);
  }

  /**
   * Adds a trailing semicolon if missing, then routes the snippet to one of three places: the
   * "onLoad" remove list, the current ajax widget's list, or an on-load list chosen by the
   * withinDWRBatch flag.
   */
  private void addOnLoadJsSnippet(String snippet, boolean withinDWRBatch, boolean onRemoveObjectJs)
  {
    checkEnabled();

    String toAdd = snippet;
    if (!snippet.trim().endsWith(";"))
    {
      toAdd = toAdd + ";";
    }

    if (onRemoveObjectJs)
    {
      // These snippets always go under the single key "onLoad", regardless of ajax mode.
      List<String> removeSnippets = _onRemoveObjectJsSnippets.get("onLoad");
      if (removeSnippets == null)
      {
        removeSnippets = new ArrayList<String>();
        _onRemoveObjectJsSnippets.put("onLoad", removeSnippets);

      }
      removeSnippets.add(toAdd);
      return;
    }

    // In ajax mode with a widget id, snippets are kept per widget, so a refreshed widget's scripts
    // can be returned alone.
    if (isInAjaxMode() && widgetIdInAjaxSet())
    {
      String key = (_widgetIdInAjax != null) ? _widgetIdInAjax : "default";

      List<String> ajaxSnippets = _ajaxRequestJsSnippets.get(key);
      if (ajaxSnippets == null)
      {
        ajaxSnippets = new ArrayList<String>();
        _ajaxRequestJsSnippets.put(key, ajaxSnippets);

      }
      ajaxSnippets.add(toAdd);
    }
    else
    {
      // A true flag, as passed by addOnLoadJsSnippetNotInDWRBatch, selects
      // _onLoadJsSnippetsNotInDWRBatch.
      Collection<String> snippets = withinDWRBatch ? _onLoadJsSnippetsNotInDWRBatch : _onLoadJsSnippets;

      snippets.add(toAdd);
    }
  }

  /**
   * Always appends to _onLoadJsSnippets, bypassing the ajax widget routing of the other overload.
   */
  public void addOnLoadJsSnippet(String templatedSnippet, String... args)
  {
    checkEnabled();
    _onLoadJsSnippets.add(generateJsSnippet(templatedSnippet, args));
  }

  public void addHtmlSnippet(String identifier, String htmlSnippet, boolean top)
  {
    checkEnabled();
    _htmlSnippets.put(identifier, new HtmlSnippet(htmlSnippet, top));
  }

  public void addJsBlock(String blocks)
  {
    checkEnabled();
    _jsBlocks.add(blocks);
  }

  public void addCssBlock(String blocks)
  {
    checkEnabled();
    _cssBlocks.add(blocks);
  }

  /**
   * Reads the bundle value, passes it through BbProperties.handleSingleQuotes, then stores it
   * encoded under uniqueKey.
   */
  public void addJsBundleMessage(BbResourceBundle bundle, String bundleKey, String uniqueKey)
  {
    String bundleValue = bundle.getString(bundleKey);
    bundleValue = BbProperties.handleSingleQuotes(bundleValue);
    addJsBundleMessage(uniqueKey, bundleValue);
  }

  public void addJsBundleMessage(BbResourceBundle bundle, String bundleKey)
  {
    addJsBundleMessage(bundle, bundleKey, bundleKey);
  }

  public void addJsBundleMessage(String uniqueKey, String value)
  {
    checkEnabled();
    _jsMessages.put(uniqueKey, JsResource.encode(value));
  }

  /**
   * Stores the values as given, without the JsResource.encode step used by addJsBundleMessage.
   */
  public void addJsBundleMessages(Map<String, String> jsMsgs)
  {
    checkEnabled();
    _jsMessages.putAll(jsMsgs);
  }

  /**
   * Returns "" without a course, the organization label for a COMMUNITY course, and the course
   * label for any other service level.
   */
  public String getCourseOrgString()
  {
    Course course = ContextManagerFactory.getInstance().getContext().getCourse();
    BundleManager bundleManager = BundleManagerFactory.getInstance();
    String courseOrgStr = bundleManager.getBundle("common").getString("common.service_level_label.organization");

    if (course == null)
    {
      courseOrgStr = "";
    }
    else if (course.getServiceLevelType() != ServiceLevel.COMMUNITY)
    {
      courseOrgStr = bundleManager.getBundle("common").getString("common.service_level_label.course");
    }

    return courseOrgStr;
  }

  /**
   * Appends list contents and copies map entries; on a duplicate key the incoming value wins, and
   * the map's list or set is shared, not copied. Enabled and ajax state are not merged.
   */
  public void merge(JspResourceIncludeUtil includes)
  {
    checkEnabled();
    _jsFiles.putAll(includes._jsFiles);
    _jsFileGroups.putAll(includes._jsFileGroups);
    _cssFiles.putAll(includes._cssFiles);
    _jsMessages.putAll(includes._jsMessages);
    _onLoadJsSnippets.addAll(includes._onLoadJsSnippets);
    _onLoadUniqueJsSnippets.putAll(includes._onLoadUniqueJsSnippets);
    // Per-widget lists with the same key are replaced, not concatenated; for example both
    // instances' "onLoad" lists end up as the incoming one.
    _ajaxRequestJsSnippets.putAll(includes._ajaxRequestJsSnippets);
    _onRemoveObjectJsSnippets.putAll(includes._onRemoveObjectJsSnippets);
    _onLoadJsSnippetsNotInDWRBatch.addAll(includes._onLoadJsSnippetsNotInDWRBatch);
    _htmlSnippets.putAll(includes._htmlSnippets);
    _jsBlocks.addAll(includes._jsBlocks);
    _jsResourceBlocks.addAll(includes._jsResourceBlocks);
    _cssBlocks.addAll(includes._cssBlocks);
  }

  /**
   * Guards most add methods, so tags used outside an enabled page scope fail fast with ERROR_MSG.
   */
  private void checkEnabled()
  {
    if (!_enabled)
    {
      throw new IllegalStateException(ERROR_MSG);
    }
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == this)
      return true;

    if (obj instanceof JspResourceIncludeUtil)
    {
      JspResourceIncludeUtil includeUtil = (JspResourceIncludeUtil) obj;

      // Two instances are equal when the 128-bit hashes of their full state match, so equality
      // depends on insertion order.
      return includeUtil.hash().equals(hash());
    }

    return false;
  }

  @Override
  public int hashCode()
  {
    // Uses the first 32 bits of the same state hash as equals.
    return hash().asInt();
  }

  /**
   * Feeds the flags, version, widget id and every collection in a fixed order; goodFastHash is
   * seeded per JVM run, so hash values must not be stored or compared across runs.
   */
  public HashCode hash()
  {
    final HashFunction hashFunction = Hashing.goodFastHash(128);
    final Hasher hasher = hashFunction.newHasher();

    hasher.putBoolean(_enabled);
    safePutString(hasher, _version);
    hasher.putBoolean(_inAjaxMode);
    safePutString(hasher, _widgetIdInAjax);

    hasher.putObject(_jsFiles, StringMapFunnel.INSTANCE);
    hasher.putObject(_jsFileGroups, StringIterableMapFunnel.INSTANCE);
    hasher.putObject(_cssFiles, StringMapFunnel.INSTANCE);
    hasher.putObject(_jsMessages, StringMapFunnel.INSTANCE);
    hasher.putObject(_onLoadJsSnippets, StringCollectionFunnel.INSTANCE);
    hasher.putObject(_onLoadUniqueJsSnippets, StringMapFunnel.INSTANCE);
    hasher.putObject(_ajaxRequestJsSnippets, StringIterableMapFunnel.INSTANCE);
    hasher.putObject(_onRemoveObjectJsSnippets, StringIterableMapFunnel.INSTANCE);
    hasher.putObject(_onLoadJsSnippetsNotInDWRBatch, StringCollectionFunnel.INSTANCE);

    // HTML snippets are fed key by key with the snippet's content and top flag.
    for (Entry<String, HtmlSnippet> entry : _htmlSnippets.entrySet())
    {
      safePutString(hasher, entry.getKey());
      hasher.putObject(entry.getValue(), HtmlSnippetFunnel.INSTANCE);
    }

    hasher.putObject(_jsBlocks, StringCollectionFunnel.INSTANCE);
    hasher.putObject(_jsResourceBlocks, StringCollectionFunnel.INSTANCE);
    hasher.putObject(_cssBlocks, StringCollectionFunnel.INSTANCE);

    return hasher.hash();
  }

  /**
   * Feeds each element in iteration order; null elements add nothing.
   */
  private enum StringCollectionFunnel implements Funnel<Collection<String>>
  {
    INSTANCE;

    @Override
    public void funnel(Collection<String> from, PrimitiveSink into)
    {
      for (String element : from)
      {
        safePutString(into, element);
      }
    }
  }

  /**
   * Feeds key then value for each entry in the map's order.
   */
  private enum StringMapFunnel implements Funnel<Map<String, String>>
  {
    INSTANCE;

    @Override
    public void funnel(Map<String, String> from, PrimitiveSink into)
    {
      for (Entry<String, String> entry : from.entrySet())
      {
        safePutString(into, entry.getKey());
        safePutString(into, entry.getValue());
      }
    }
  }

  /**
   * Feeds each key followed by every element of its collection.
   */
  private enum StringIterableMapFunnel implements Funnel<Map<String, ? extends Collection<String>>>
  {
    INSTANCE;

    @Override
    public void funnel(Map<String, ? extends Collection<String>> from, PrimitiveSink into)
    {
      for (Entry<String, ? extends Collection<String>> entry : from.entrySet())
      {
        into.putString(entry.getKey(), Charsets.UTF_8);

        for (String value : entry.getValue())
        {
          safePutString(into, value);
        }
      }
    }
  }

  /**
   * Feeds the snippet's content and then its top flag.
   */
  private enum HtmlSnippetFunnel implements Funnel<HtmlSnippet>
  {
    INSTANCE;

    @Override
    public void funnel(HtmlSnippet from, PrimitiveSink into)
    {
      safePutString(into, from.getContent());
      into.putBoolean(from.getTop());
    }
  }

  /**
   * Skips null strings instead of throwing, so null fields add nothing to the hash.
   */
  private static void safePutString(PrimitiveSink sink, CharSequence sequence)
  {
    if (null != sequence)
      sink.putString(sequence, Charsets.UTF_8);
  }
}
