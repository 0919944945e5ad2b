package blackboard.servlet.renderer.external;

import blackboard.platform.config.ConfigurationServiceFactory;

import java.io.File;
import java.util.Properties;

import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.FileResourceLoader;

/**
 * Loads the analytics snippet templates that an administrator places in the platform's home folder
 * (config/analytics/, e.g. config/analytics/googleAnalyticsSnippet.vm). A page renders no snippet
 * when the file is absent. Changed files are picked up without a restart.
 */
public class GoogleAnalyticsTemplateFactory extends RendererTemplateFactory
{
  /** Folder of the home folder that holds the snippet templates. */
  public static final String TEMPLATE_DIR = "config/analytics";

  /**
   * Volatile so that the double-checked lock below never hands another thread a partly built
   * instance.
   */
  private static volatile GoogleAnalyticsTemplateFactory _instance;

  public static GoogleAnalyticsTemplateFactory getInstance()
  {
    if (_instance == null)
    {
      synchronized (GoogleAnalyticsTemplateFactory.class)
      {
        if (_instance == null)
        {
          _instance = new GoogleAnalyticsTemplateFactory();
        }
      }
    }
    return _instance;
  }

  private GoogleAnalyticsTemplateFactory()
  {
    // Empty root: the loader path already points at the folder, so template names are plain file
    // names in it.
    super(fileProperties(), "");
  }

  private static Properties fileProperties()
  {
    // Resolved once, when the instance is built; a later change of the home folder is not seen
    // until restart.
    File dir = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), TEMPLATE_DIR);
    Properties p = new Properties();
    p.setProperty(RuntimeConstants.RESOURCE_LOADERS, "file");
    p.setProperty("resource.loader.file.class", FileResourceLoader.class.getName());
    p.setProperty("resource.loader.file.path", dir.getAbsolutePath());
    // Cached, but the file is checked for changes every 60 seconds, so an edit shows within about
    // a minute.
    p.setProperty("resource.loader.file.cache", "true");
    p.setProperty("resource.loader.file.modification_check_interval", "60");
    p.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
    return p;
  }
}
