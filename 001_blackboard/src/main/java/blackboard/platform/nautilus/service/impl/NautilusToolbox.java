package blackboard.platform.nautilus.service.impl;

import blackboard.base.InitializationException;
import blackboard.data.user.User;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.persist.user.observer.ObserverManagerFactory;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.platform.ultra.UltraUiManager;
import blackboard.platform.user.MyPlacesUtil;
import blackboard.portal.view.FramesetUtil;
import blackboard.util.FileUtil;
import blackboard.util.ILogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.time.DateUtils;

/**
 * Common methods
 */
public class NautilusToolbox implements ILogger
{
  /**
   * Navigation item key for the notification settings caret
   */
  public static final String NOTIFICATION_SETTINGS_NAV_ITEM = "notification_settings_caret";

  public static final String NAUTILUS_DASHBOARD_TAB_REF = "nautilus_dashboard";
  public static final String NAUTILUS_ULTRA_SMS_CONFIG = "nautilus-config.ultra.sms.properties";
  public static final String NAUTILUS_CUSTOM_CONFIG = "nautilus-custom-config.properties";

  private static Log _log = LogServiceFactory.getInstance().getConfiguredLog("nautilus");

  private static Properties _distributorProperties;
  /**
   * Memoizes enhasherizeProperties results per property prefix; a synchronized map, so concurrent
   * first calls may both build and store the same string.
   */
  private static final Map<String, String> _hasherizedProperties;

  static
  {
    // Falls back to the default log when no "nautilus" log is configured, so log calls never meet
    // a null logger.
    if (_log == null)
    {
      initializeLog();
    }
    _hasherizedProperties = Collections.synchronizedMap(new HashMap<String, String>());
  }

  private static synchronized void initializeLog()
  {
      if (null == _log)
      {
        _log = LogServiceFactory.getInstance().getDefaultLog();
      }
  }

  /**
   * Throws IllegalArgumentException when the condition is false; a null message yields just
   * "Invalid argument: <argument>".
   */
  public static void assertParam(boolean condition, String argument, String errorMessage)
  {
    if (!condition)
    {
      if (errorMessage != null)
      {
        errorMessage = ". " + errorMessage;
      }
      else
      {
        errorMessage = "";
      }
      String msg = "Invalid argument: " + argument + errorMessage;
      throw new IllegalArgumentException(msg);
    }
  }

  public static synchronized Properties getNautilusProperties() throws InitializationException
  {
    // Synchronized check before the synchronized initializer; the initializer checks again so
    // the files load only once.
    if (_distributorProperties == null)
    {
      initializeDistributorProperties();
    }

    return _distributorProperties;
  }

  /**
   * Loads the distributor properties
   *
   * @throws InitializationException
   */
  private static synchronized void initializeDistributorProperties() throws InitializationException
  {
    if (null == _distributorProperties)
    {
      final String propertiesRelativePath = "/config/internal/";
      final String propertiesFileName = "nautilus-config.properties";
      // The base file must load first because the extra files are added into
      // _distributorProperties, which it assigns.
      loadDistributorProperties(propertiesFileName, propertiesRelativePath);

      final Map<String, Boolean> propertiesFileMap = new HashMap<String, Boolean>();
      // Each file maps to the flag passed to FileUtil.addPropertiesFromFile.
      propertiesFileMap.put(NAUTILUS_CUSTOM_CONFIG, false);
      propertiesFileMap.put(NAUTILUS_ULTRA_SMS_CONFIG, false);

      concatenatePropertiesFromFile(propertiesFileMap, propertiesRelativePath, _distributorProperties);
    }
  }

  /**
   * Concatenates Properties from other Properties files
   * @param needConcatenateFiles Properties filenames and the flag passed on to FileUtil.addPropertiesFromFile
   * @param propertiesRelativePath Relative Path of all concatenating Properties files
   * @param distributorProperties The distributor properties
   * @throws InitializationException
   */
  private static void concatenatePropertiesFromFile(Map<String, Boolean> needConcatenateFiles,
                                                    String propertiesRelativePath, Properties distributorProperties) throws InitializationException
  {
    Iterator< Entry<String, Boolean> > iter = needConcatenateFiles.entrySet().iterator();
    while (iter.hasNext())
    {
      final Entry< String, Boolean > entry = iter.next();
      // The Ultra SMS file is only merged when the Ultra UI is enabled; every other file is always
      // merged.
      if(NAUTILUS_ULTRA_SMS_CONFIG.equals(entry.getKey()))
      {
        if(UltraUiManager.Factory.getInstance().isUltraUiEnabled())
        {
          addPropertiesToDistributor(propertiesRelativePath, distributorProperties,
                  entry);
        }
      }
      else
      {
        addPropertiesToDistributor(propertiesRelativePath, distributorProperties,
                entry);
      }
    }
  }

  /**
   * Adds properties from the <code>Entry</code> to distributor.
   * @param propertiesRelativePath Relative Path of all concatenating Properties files
   * @param distributorProperties The distributor properties
   * @param entry the entry
   * @throws InitializationException
   */
  private static void addPropertiesToDistributor(String propertiesRelativePath,
                                                 Properties distributorProperties,
                                                 Entry<String, Boolean> entry)
          throws InitializationException
  {
    File propertiesFile = new File(
            ConfigurationServiceFactory.getInstance().getBlackboardDir() + propertiesRelativePath,
            entry.getKey());

    FileUtil.addPropertiesFromFile(distributorProperties, propertiesFile,
            entry.getValue().booleanValue());
  }

  /**
   * Loads the distributor properties from the file.
   * @param propertiesFileName Properties file name
   * @param propertiesRelativePath Relative Path of properties file
   * @throws InitializationException
   */
  private static void loadDistributorProperties(String propertiesFileName, String propertiesRelativePath) throws
          InitializationException
  {
    try
    {
      File distributorPropertiesFile = new File(
              ConfigurationServiceFactory.getInstance().getBlackboardDir() + propertiesRelativePath,
              propertiesFileName);

      // A file under the Blackboard directory takes precedence over the classpath resource of the
      // same relative path.
      if (distributorPropertiesFile.exists())
      {
        try (InputStream propertiesStream = new FileInputStream(distributorPropertiesFile))
        {
          _distributorProperties = FileUtil.loadPropertiesFromStream(propertiesStream);
        }
      }
      else
      {
        try (InputStream propertiesStream = NautilusToolbox.class.getResourceAsStream(propertiesRelativePath + propertiesFileName))
        {
          _distributorProperties = FileUtil.loadPropertiesFromStream(propertiesStream);
        }
      }
    }
    catch (IOException e)
    {
      LogServiceFactory.getInstance().logError("Reading distributor properties file is failed.", e);
    }
  }

  public static void assertNotNull(Object object, String argument)
  {
    assertParam(object != null, argument, "Parameter cannot be null");
  }

  public static void assertNotEmpty(Collection<? extends Object> list, String argument)
  {
    assertParam(CollectionUtils.isNotEmpty(list), argument, "Collection must not be empty.");
  }

  public static String getAvatarImage()
  {
    try
    {
      User user = ContextManagerFactory.getInstance().getContext().getUser();
      // While observing in a course, the observee's avatar is shown instead of the observer's.
      if ( ObserverUtil.isObserveringInCourseContext() )
      {
        user = ObserverManagerFactory.getInstance().getCurrentObservee(user); 
      }
      return MyPlacesUtil.getUniversalAvatarImage(user);
    }
    catch (Exception e)
    {
      logError("Could not retrieve avatar image", e);
    }
    // Any failure is logged and yields null rather than propagating.
    return null;
  }

  public static boolean isNotificationEnabled()
  {
    return InternalNotificationStoreManagerFactory.getInstance().isNotificationsEnabled();
  }

  public static boolean showEditNotificationsSettingsLink()
  {
    boolean shouldShow = isNotificationEnabled() && !ObserverUtil.isObserveringInCourseContext();
    
    // The settings link is not shown in the Ultra UI
    shouldShow = shouldShow && !UltraUiManager.Factory.getInstance().isUltraUiEnabled();
    
    return shouldShow;
  }

  public static String frameUrl(String url)
  {
    // Appends with "&", so the default tab URL is assumed to already carry a query string.
    return FramesetUtil.getDefaultTabUrl(url) + "&" + "disable_promiscuous_decodes" + "=true";
  }

  /**
   * True when both are null or both fall in the same second; milliseconds are ignored, so
   * 10:00:00.100 and 10:00:00.900 compare equal.
   */
  public static boolean compareDates(Calendar date1, Calendar date2)
  {
    if ((date1 == null && date2 != null) || (date1 != null && date2 == null))
    {
      return false;
    }
    else if (date1 == null && date2 == null)
    {
      return true;
    }

    return ObjectUtils.equals(DateUtils.truncate(date1, Calendar.SECOND), DateUtils.truncate(date2, Calendar.SECOND));
  }

  /**
   * Builds a JSON-like object from properties whose keys start with the given prefix, caching it
   * per prefix. With prefix "a", key "a.b.c" and value "x,y", it yields {"b::c": ["x","y"]} when
   * propertyValue is true, else {"b::c": "x"}.
   */
  public static String enhasherizeProperties(String property, boolean propertyValue)
  {
    String supportedEvents = _hasherizedProperties.get(property);

    if (supportedEvents == null)
    {
      try
      {
        StringBuilder buf = new StringBuilder();
        final Properties props = getNautilusProperties();

        buf.append("{");
        for (Object keyObj : props.keySet())
        {
          final String key = (String) keyObj;
          final String value = props.getProperty(key);
          if (key.startsWith(property))
          {
            // The "+ 1" skips the separator after the prefix; a key equal to the prefix itself
            // would throw StringIndexOutOfBoundsException here.
            final String source = key.substring(property.length() + 1).replaceAll("\\.", "::");
            buf.append("\"").append(source).append("\": ");

            if (propertyValue)
            {
              buf.append("[");
              final String[] eventList = value.split(",");
              for (String event : eventList)
              {
                buf.append("\"").append(event).append("\",");
              }
              // Swaps the trailing comma after the last event for the closing bracket and an entry
              // separator.
              buf.replace(buf.length() - 1, buf.length(), "],");
            }
            else
            {
              buf.append("\"").append(value).append("\",");
            }
          }
        }
        // Length 1 means only "{" was written, i.e. no key matched, giving "{}"; otherwise the
        // last trailing comma becomes "}".
        if (buf.length() > 1)
        {
          buf.replace(buf.length() - 1, buf.length(), "}");
        }
        else
        {
          buf.append("}");
        }
        supportedEvents = buf.toString();
        _hasherizedProperties.put(property, supportedEvents);
      }
      catch (InitializationException e)
      {
        throw new RuntimeException("Could not initialize supported events for view [" + property +
                "]. Please check your nautilus-config.properties file.");
      }
    }
    return supportedEvents;
  }

  /**
   * one must be non-null; an empty others list returns false.
   */
  public static boolean equalsAny(String one, String... others)
  {
    for(String other : others)
    {
      if(one.equals(other))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Logs an INFO level message
   *
   * @param message
   *  The message to include in the log
   */
  public static void logInfo(String message)
  {
    log(message, null, LogService.Verbosity.INFORMATION);
  }

  /**
   * Logs an ERROR level message
   *
   * @param message
   *  The message to include in the log
   * @param e
   *  The exception to include in the log
   */
  public static void logError(String message, Throwable e)
  {
    log(message, e, LogService.Verbosity.ERROR);
  }

  /**
   * Logs an WARNING level message
   *
   * @param message
   *  The message to include in the log
   * @param e
   *  The exception to include in the log
   */
  public static void logWarning(String message, Throwable e)
  {
    log(message, e, LogService.Verbosity.WARNING);
  }

  /**
   * Logs a DEBUG level message
   *
   * @param message
   *  The message to include in the log
   */
  public static void logDebug(String message)
  {
    log(message, null, LogService.Verbosity.DEBUG);
  }

  /**
   * Logs a message
   *
   * @param message
   *  The message to include in the log
   * @param e
   *  The exception to include in the log
   * @param verbosity
   *  The verbosity to log this to
   */
  public static void log(String message, Throwable e, LogService.Verbosity verbosity)
  {
    _log.log(message, e, verbosity);
  }

  public static Log getLog()
  {
    return _log;
  }

  @Override
  public void logMsg(String message)
  {
    logInfo(message);
  }

  @Override
  public void logErr(String message, Exception e)
  {
    logError(message, e);
  }
}
