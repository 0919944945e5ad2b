package blackboard.platform.resource;

import java.util.Properties;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Loads the Velocity templates of the platform (e-mail bodies and the like). Template names are
 * paths relative to the {@link #TEMPLATE_ROOT} folder of the class path, e.g.
 * "notification/emailTemplate.vm"; templates are read as UTF-8 and cached once parsed.
 */
public class TemplateFactory
{
  /** Class path folder that holds the templates. */
  public static final String TEMPLATE_ROOT = "blackboard/platform/resource/templates/";

  /**
   * Built when the class loads. If the engine fails to initialise, first use throws
   * ExceptionInInitializerError.
   */
  private static final TemplateFactory INSTANCE = new TemplateFactory();

  private final VelocityEngine _engine;

  public static TemplateFactory getInstance()
  {
    return INSTANCE;
  }

  private TemplateFactory()
  {
    Properties p = new Properties();
    // Only the class path is searched. The loader name "class" must match the middle part of the
    // property keys below.
    p.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
    p.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
    // Parsed templates are kept by the engine instead of being read again.
    p.setProperty("resource.loader.class.cache", "true");
    p.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
    _engine = new VelocityEngine(p);
    _engine.init();
  }

  /**
   * @param name the template's path relative to the template folder
   * @return a fresh template with no parameters set
   * @throws org.apache.velocity.exception.ResourceNotFoundException when there is no such template
   */
  public Template loadTemplate(String name)
  {
    // The encoding is passed here as well as set in the engine properties.
    return new Template(_engine.getTemplate(TEMPLATE_ROOT + name, "UTF-8"));
  }
}
