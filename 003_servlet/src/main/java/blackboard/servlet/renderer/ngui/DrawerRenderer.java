package blackboard.servlet.renderer.ngui;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

/**
 * Renders a page's drawer: a panel with a title that slides open over the page and holds extra content.
 * Template: page/drawer.vm (parameters named like the constructor's).
 */
public class DrawerRenderer extends BaseRenderer
{
  static final String TEMPLATE = "page/drawer.vm";

  private final String _title;
  private final String _contentHtml;

  public DrawerRenderer(String title, String contentHtml)
  {
    _title = title;
    _contentHtml = contentHtml;
  }

  public String getTitle()
  {
    return _title;
  }

  public String getContentHtml()
  {
    return _contentHtml;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(TEMPLATE);
    template.setParameter("title", _title);
    // Both values reach the template exactly as given, and null is not replaced. contentHtml is
    // passed as markup, and this class does not change it.
    template.setParameter("contentHtml", _contentHtml);
    template.evaluate(w);
  }
}
