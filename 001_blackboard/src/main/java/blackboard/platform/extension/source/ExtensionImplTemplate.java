package blackboard.platform.extension.source;

import java.util.Properties;

/**
 * The declaration of one extension in a plug-in's manifest: its id, the module it belongs to, the
 * extension point it extends, whether one instance is shared, and its configuration (the property
 * {@link #CLASS_PROPERTY} names the implementation class).
 */
public class ExtensionImplTemplate
{
  /** Configuration property holding the implementation class name. */
  public static final String CLASS_PROPERTY = "class";

  private final String _module;
  private final String _id;
  private final String _point;
  private final boolean _singleton;
  private final Properties _config;

  public ExtensionImplTemplate(String module, String id, String point, boolean singleton, Properties config)
  {
    _module = module;
    _id = id;
    _point = point;
    _singleton = singleton;
    // A null config becomes empty, so getImplementationClassName gives null instead of throwing.
    _config = config == null ? new Properties() : config;
  }

  public String getModule()
  {
    return _module;
  }

  public String getId()
  {
    return _id;
  }

  /**
   * @return the id of the extension point
   */
  public String getPoint()
  {
    return _point;
  }

  public boolean isSingleton()
  {
    return _singleton;
  }

  public Properties getConfig()
  {
    // The object passed to the constructor, not a copy, so changes on either side show through.
    return _config;
  }

  /**
   * @return the implementation class name, or null when none is configured
   */
  public String getImplementationClassName()
  {
    return _config.getProperty(CLASS_PROPERTY);
  }
}
