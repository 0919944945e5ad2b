package blackboard.platform.security;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.impl.FileFilterConfigurationImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Hands out the upload file filter configuration of the platform, read once from
 * config/internal/file-filter.properties under the platform home folder. Without that file every
 * type falls under the default rule (uploaded and filtered).
 */
public final class FileFilterConfigurationService
{
  /** Location of the rules, relative to the platform home folder. */
  public static final String CONFIG_FILE = "config/internal/file-filter.properties";

  private static volatile FileFilterConfiguration _instance;

  private FileFilterConfigurationService()
  {
  }

  /**
   * @return the file filter configuration, loaded on first use
   */
  public static FileFilterConfiguration getInstance()
  {
    // The volatile field makes the fully built configuration visible to other threads; the lock
    // ensures that only one thread reads the file.
    FileFilterConfiguration config = _instance;
    if (null == config)
    {
      synchronized (FileFilterConfigurationService.class)
      {
        config = _instance;
        if (null == config)
        {
          config = new FileFilterConfigurationImpl(loadProperties());
          _instance = config;
        }
      }
    }
    return config;
  }

  private static Properties loadProperties()
  {
    Properties props = new Properties();
    File file = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), CONFIG_FILE);
    // Only a missing file is tolerated; an existing file that cannot be read fails below.
    if (!file.isFile())
    {
      LogServiceFactory.getInstance().logWarning("No file filter configuration at " + file
                                                 + "; all uploads fall under the default rule");
      return props;
    }
    try (InputStream in = new FileInputStream(file))
    {
      props.load(in);
    }
    catch (IOException e)
    {
      // Nothing is cached on failure, so the next call tries to read the file again.
      throw new IllegalStateException("Cannot read file filter configuration " + file, e);
    }
    return props;
  }
}
