package blackboard.platform.config;

import blackboard.base.InitializationException;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;

import java.io.File;
import java.util.Properties;

/**
 * Gives access to the platform's settings (config/bb-config.properties, the service configuration and
 * any custom properties added at run time) and to the folders of the installation.
 */
@PublicAPI
public interface ConfigurationService extends CorePlatformService, SingletonService
{
  /**
   * @param key property name
   * @return the value of the setting, or null when it is not set
   */
  String getBbProperty(String key);

  /**
   * @param key property name
   * @param defaultValue value returned when the setting is absent
   * @return the value of the setting, or defaultValue when it is not set
   */
  String getBbProperty(String key, String defaultValue);

  /**
   * @return a copy of all settings
   */
  Properties getBbProperties();

  /**
   * Adds the properties of a file to the settings.
   *
   * @param name a name for the set of properties, used in messages
   * @param file the properties file to read
   * @param overrideExisting true to replace settings that already have a value; false to add only
   *          settings that are not yet set
   * @throws InitializationException when the file cannot be read
   */
  void addCustomProperties(String name, File file, boolean overrideExisting) throws InitializationException;

  /**
   * @return the platform's home folder; relative paths named in the settings resolve against it
   */
  File getBlackboardDir();

  /**
   * @return the folder for content shared between the nodes of a cluster
   *         (<code>bbconfig.base.shared.dir</code>, by default the home folder's content folder)
   */
  File getSharedContentDir();

  /**
   * @param custom true for the folder that holds customized bundles, false for the shipped ones
   * @return the folder holding the locale folders
   */
  File getLocaleDir(boolean custom);

  /**
   * @param locale a locale name such as en_US
   * @return the folder that holds the locale's folder: the customized location when it has one for
   *         the locale, otherwise the shipped one
   */
  File getLocaleDir(String locale);

  /**
   * @param locale an installed locale
   * @return the folder that holds the locale's folder, as {@link #getLocaleDir(String)} for its code
   */
  File getLocaleDir(blackboard.platform.intl.BbLocale locale);

  /**
   * @return the character encoding pages and files use by default
   */
  String getDefaultEncoding();

  /**
   * Resolves a path against the home folder; an absolute path is kept as it is.
   *
   * @param path a relative or absolute path
   * @return the file
   * @throws InitializationException when the path is empty
   */
  File resolveFile(String path) throws InitializationException;

  /**
   * Resolves a path against the home folder.
   *
   * @param path a relative or absolute path
   * @param mustExist true to fail when the file does not exist
   * @return the file
   * @throws InitializationException when the path is empty, or the file is missing and mustExist is
   *           set
   */
  File resolveFile(String path, boolean mustExist) throws InitializationException;

  /**
   * Reads a setting that names a file and resolves it against the home folder.
   *
   * @param key the setting that holds the path
   * @param optional true when the setting may be absent
   * @return the file, or null when the setting is absent and optional
   * @throws IllegalStateException when the setting is absent and not optional
   */
  File getConfiguredFile(String key, boolean optional);
}
