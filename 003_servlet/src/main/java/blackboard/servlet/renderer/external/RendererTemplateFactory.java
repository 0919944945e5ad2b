package blackboard.servlet.renderer.external;

import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Loads the markup templates of the renderers. Template names are paths relative to the
 * {@link #TEMPLATE_ROOT} folder of the class path (e.g. "page/breadcrumbBar.vm" is
 * blackboard/servlet/renderer/templates/page/breadcrumbBar.vm); templates are read as UTF-8 and
 * cached once parsed.
 */
public class RendererTemplateFactory
{
  /** Class path folder that holds the templates. */
  public static final String TEMPLATE_ROOT = "blackboard/servlet/renderer/templates/";

  /**
   * Built when the class initializes, including when the analytics subclass is first used. A
   * Velocity init failure here surfaces as an ExceptionInInitializerError.
   */
  private static final RendererTemplateFactory INSTANCE = new RendererTemplateFactory();

  private final VelocityEngine _engine;
  private final String _root;

  public static RendererTemplateFactory getInstance()
  {
    return INSTANCE;
  }

  protected RendererTemplateFactory()
  {
    this(classpathProperties(), TEMPLATE_ROOT);
  }

  /**
   * @param engineProperties the Velocity settings (resource loader...)
   * @param root prefix put before every template name
   */
  protected RendererTemplateFactory(Properties engineProperties, String root)
  {
    _engine = new VelocityEngine(engineProperties);
    // The engine must be initialized before getTemplate is called.
    _engine.init();
    // The root is joined to names with no separator, so it must end in "/" (as TEMPLATE_ROOT does)
    // or be empty.
    _root = root;
  }

  private static Properties classpathProperties()
  {
    Properties p = new Properties();
    p.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
    p.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
    p.setProperty("resource.loader.class.cache", "true");
    p.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
    return p;
  }

  /**
   * @param name the template's path relative to the template folder
   * @return a fresh template with no parameters set
   * @throws org.apache.velocity.exception.ResourceNotFoundException when there is no such template
   */
  public RendererTemplate loadTemplate(String name)
  {
    // The encoding passed matches INPUT_ENCODING. The parsed Template may come from the cache and
    // be shared, but each call gets a new RendererTemplate with its own parameters.
    Template template = _engine.getTemplate(_root + name, "UTF-8");
    return new RendererTemplate(template);
  }
}
