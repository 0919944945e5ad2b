package blackboard.platform.config.impl;

import blackboard.base.InitializationException;
import blackboard.platform.config.BbConfig;
import blackboard.platform.config.ConfigurationService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Configuration service that reads its settings from files in the platform's home folder.
 * <p>
 * The home folder is the value of the system property {@value #HOME_PROPERTY} when it is set; otherwise
 * it is the folder above the service configuration's <code>config/</code> folder (or the service
 * configuration's own folder when that folder is not named <code>config</code>).
 * <p>
 * Settings are read, later ones replacing earlier ones, from <code>config/bb-config.properties</code>,
 * the service configuration, and the properties the launcher passes in; custom properties can be added
 * afterwards with {@link #addCustomProperties(String, File, boolean)}.
 * <p>
 * The {@link blackboard.platform.BbServiceManager} creates this service first and calls
 * {@link #load(File, Properties)} before any service is initialized.
 */
public class ConfigurationServiceImpl implements ConfigurationService
{
  /** System property naming the home folder. */
  public static final String HOME_PROPERTY = "blackboard.home";

  /** The platform settings file, relative to the home folder. */
  public static final String BB_CONFIG_FILE = "config/bb-config.properties";

  /** Setting naming the default character encoding. */
  public static final String DEFAULT_ENCODING = "bbconfig.default.encoding";

  /**
   * Guarded by this object's lock; every method that reads or writes it is synchronized.
   */
  private final Properties _props = new Properties();
  /**
   * Null until load has run; every relative path in the settings is resolved against it.
   */
  private File _blackboardDir;

  public ConfigurationServiceImpl()
  {
  }

  /**
   * Finds the home folder and reads the settings.
   *
   * @param serviceConfig the service configuration file
   * @param launchProperties properties given by the launcher; may be null
   * @throws InitializationException when the home folder or a settings file cannot be read
   */
  public synchronized void load(File serviceConfig, Properties launchProperties) throws InitializationException
  {
    _blackboardDir = findHome(serviceConfig);
    // Cleared so a second load drops settings removed from the files instead of keeping them.
    _props.clear();
    readInto(_props, new File(_blackboardDir, BB_CONFIG_FILE), true);
    // Read after bb-config.properties with override on, so its values win; the launch properties
    // below then win over both.
    readInto(_props, serviceConfig, true);
    if (launchProperties != null)
    {
      _props.putAll(launchProperties);
    }
  }

  private static File findHome(File serviceConfig) throws InitializationException
  {
    String home = System.getProperty(HOME_PROPERTY);
    File dir;
    // A blank property counts as unset and falls back to the service configuration's folder.
    if (home != null && home.trim().length() > 0)
    {
      dir = new File(home.trim());
    }
    else
    {
      File configDir = serviceConfig.getAbsoluteFile().getParentFile();
      // Example: /opt/bb/config/service.properties gives /opt/bb; /opt/bb/etc/service.properties
      // gives /opt/bb/etc.
      dir = (configDir != null && "config".equals(configDir.getName())) ? configDir.getParentFile() : configDir;
    }
    if (dir == null || !dir.isDirectory())
    {
      throw new InitializationException("Blackboard home folder not found: " + dir);
    }
    // normalized, so paths built on the home folder hold no "..": FileUtil.getSafeFile refuses those
    return dir.getAbsoluteFile().toPath().normalize().toFile();
  }

  private static void readInto(Properties target, File file, boolean overrideExisting)
      throws InitializationException
  {
    // Read into a separate set first, so overrideExisting can be applied key by key.
    Properties read = new Properties();
    try (InputStream in = new FileInputStream(file))
    {
      read.load(in);
    }
    catch (IOException e)
    {
      throw new InitializationException("Unable to read configuration file " + file, e);
    }
    for (String key : read.stringPropertyNames())
    {
      if (overrideExisting || !target.containsKey(key))
      {
        // Values are trimmed, so blanks around a value in the files never reach callers.
        target.setProperty(key, read.getProperty(key).trim());
      }
    }
  }

  /**
   * Checks that the settings have been loaded and the home folder is still there.
   */
  @Override
  public void serviceInit(ConfigurationService config) throws InitializationException
  {
    if (_blackboardDir == null)
    {
      throw new InitializationException("Configuration service used before its settings were loaded");
    }
    // Checked again because the folder may have gone between load and init.
    if (!_blackboardDir.isDirectory())
    {
      throw new InitializationException("Blackboard home folder not found: " + _blackboardDir);
    }
  }

  @Override
  public synchronized void serviceShutdown()
  {
    // The home folder is kept; only a new load brings the settings back.
    _props.clear();
  }

  @Override
  public Class<?> getServiceInterface()
  {
    return ConfigurationService.class;
  }

  @Override
  public synchronized String getBbProperty(String key)
  {
    return _props.getProperty(key);
  }

  @Override
  public synchronized String getBbProperty(String key, String defaultValue)
  {
    return _props.getProperty(key, defaultValue);
  }

  @Override
  public synchronized Properties getBbProperties()
  {
    // A copy, so callers can neither change the live settings nor iterate them outside the lock.
    Properties copy = new Properties();
    copy.putAll(_props);
    return copy;
  }

  @Override
  public synchronized void addCustomProperties(String name, File file, boolean overrideExisting)
      throws InitializationException
  {
    if (file == null || !file.isFile())
    {
      throw new InitializationException("Custom properties " + name + " not found: " + file);
    }
    readInto(_props, file, overrideExisting);
  }

  @Override
  public File getBlackboardDir()
  {
    return _blackboardDir;
  }

  @Override
  public File getSharedContentDir()
  {
    // A missing or blank setting falls back to <home>/content; a relative value resolves against
    // the home folder.
    String shared = getBbProperty(BbConfig.BASE_SHARED_DIR);
    if (shared == null || shared.trim().length() == 0)
    {
      return new File(_blackboardDir, "content");
    }
    return toFile(shared.trim());
  }

  @Override
  public File getLocaleDir(boolean custom)
  {
    // Custom locales live under the shared content folder, the shipped ones under the home folder.
    return custom ? new File(getSharedContentDir(), "locale-custom") : new File(_blackboardDir, "locale");
  }

  @Override
  public File getLocaleDir(String locale)
  {
    // The custom folder is used only when it holds a subfolder for this locale; a null locale
    // always gives the shipped folder.
    File custom = getLocaleDir(true);
    if (locale != null && new File(custom, locale).isDirectory())
    {
      return custom;
    }
    return getLocaleDir(false);
  }

  @Override
  public File getLocaleDir(blackboard.platform.intl.BbLocale locale)
  {
    // locale must not be null.
    return getLocaleDir(locale.getLocale());
  }

  @Override
  public String getDefaultEncoding()
  {
    // The default applies only when the setting is absent; a setting present but blank comes back
    // as an empty string.
    return getBbProperty(DEFAULT_ENCODING, BbConfig.ENCODING);
  }

  @Override
  public File resolveFile(String path) throws InitializationException
  {
    return resolveFile(path, false);
  }

  @Override
  public File resolveFile(String path, boolean mustExist) throws InitializationException
  {
    if (path == null || path.trim().length() == 0)
    {
      throw new InitializationException("No file name given");
    }
    File file = toFile(path.trim());
    if (mustExist && !file.exists())
    {
      throw new InitializationException("File not found: " + file);
    }
    return file;
  }

  @Override
  public File getConfiguredFile(String key, boolean optional)
  {
    String path = getBbProperty(key);
    // A missing setting and a blank one are treated the same.
    if (path == null || path.trim().length() == 0)
    {
      if (optional)
      {
        return null;
      }
      throw new IllegalStateException("Setting " + key + " is not configured");
    }
    return toFile(path.trim());
  }

  private File toFile(String path)
  {
    File file = new File(path);
    // Example: "logs/app.log" becomes <home>/logs/app.log; absolute paths are used unchanged.
    return file.isAbsolute() ? file : new File(_blackboardDir, path);
  }
}
