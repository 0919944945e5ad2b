package blackboard.servlet.renderer.external;

import java.io.Writer;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * A markup template (Velocity) and the parameters it is evaluated with. Load one through
 * {@link RendererTemplateFactory#loadTemplate(String)}, set its parameters, then evaluate it.
 */
public class RendererTemplate
{
  private final Template _template;
  /**
   * Each template object has its own context, so parameters of one render never reach another
   * object's output.
   */
  private final VelocityContext _context = new VelocityContext();

  RendererTemplate(Template template)
  {
    _template = template;
  }

  /**
   * Makes a value available to the template as $name.
   */
  public void setParameter(String name, Object value)
  {
    // Setting a name again replaces its value.
    _context.put(name, value);
  }

  /**
   * @return the value set for the name, or null
   */
  public Object getParameter(String name)
  {
    return _context.get(name);
  }

  /**
   * Writes the template's output with the parameters set so far.
   *
   * @throws org.apache.velocity.exception.VelocityException when the template fails or the writer
   *           fails
   */
  public void evaluate(Writer w)
  {
    // The parameters stay set after evaluating, so the same object can be evaluated again with the
    // same values.
    _template.merge(_context, w);
  }
}
