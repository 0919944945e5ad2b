package blackboard.servlet.renderer.ngui;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

/**
 * Renders the copyright footer of the current brand's theme.
 * Template: page/copyright.vm (parameters named like the constructor's).
 */
public class CopyrightRenderer extends BaseRenderer
{
  static final String TEMPLATE = "page/copyright.vm";

  private final String _themeName;

  /**
   * The name is stored as given; a null is passed through to the template unchanged.
   */
  public CopyrightRenderer(String themeName)
  {
    _themeName = themeName;
  }

  public String getThemeName()
  {
    return _themeName;
  }

  @Override
  public void render(Writer w)
  {
    // The template is loaded again on every call rather than kept in a field.
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(TEMPLATE);
    template.setParameter("themeName", _themeName);
    template.evaluate(w);
  }
}
