package blackboard.platform.resource;

import java.io.Writer;

import org.apache.velocity.VelocityContext;

/**
 * A loaded template with the parameters to render it with. Parameters are visible in the template
 * as $name; templates included with #parse see them too.
 */
public class Template
{
  private final org.apache.velocity.Template _template;
  /**
   * Each Template has its own context, so parameters set on one never reach another.
   */
  private final VelocityContext _context = new VelocityContext();

  Template(org.apache.velocity.Template template)
  {
    _template = template;
  }

  /**
   * Sets (or replaces) a parameter of the template.
   */
  public void setParameter(String name, Object value)
  {
    _context.put(name, value);
  }

  /**
   * Renders the template with the parameters set so far.
   */
  public void evaluate(Writer writer)
  {
    // Parameters stay set after rendering, so evaluating again uses them unless they are replaced.
    _template.merge(_context, writer);
  }
}
