package blackboard.servlet.renderer.ngui;

import blackboard.data.navigation.NavigationItemControl;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

/**
 * Renders a page's header: its title (from the page's navigation item unless set), the optional
 * banner above it and the page instructions below it.
 * Template: page/pageHeader.vm (title, bannerHtml, instructions).
 */
public class PageHeaderRenderer extends BaseRenderer
{
  static final String TEMPLATE = "page/pageHeader.vm";

  /**
   * These fields can be changed, so a title and instructions taken from a navigation item can be
   * overridden before render.
   */
  private String _title;
  private String _instructions;
  private String _pageBannerHtml;

  /**
   * A header titled like the navigation item, with its description as instructions.
   */
  public PageHeaderRenderer(NavigationItemControl nic)
  {
    // nic must not be null. Its label becomes the title and its description the instructions. The
    // banner stays null until it is set.
    this(nic.getLabel(), nic.getDescription());
  }

  public PageHeaderRenderer(String title, String instructions)
  {
    _title = title;
    _instructions = instructions;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public String getInstructions()
  {
    return _instructions;
  }

  public void setInstructions(String instructions)
  {
    _instructions = instructions;
  }

  /**
   * @return markup shown above the title (e.g. the course banner), or null
   */
  public String getPageBannerHtml()
  {
    return _pageBannerHtml;
  }

  public void setPageBannerHtml(String pageBannerHtml)
  {
    _pageBannerHtml = pageBannerHtml;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(TEMPLATE);
    template.setParameter("title", _title);
    template.setParameter("instructions", _instructions);
    // The field is _pageBannerHtml, but the template reads it as "bannerHtml".
    template.setParameter("bannerHtml", _pageBannerHtml);
    template.evaluate(w);
  }
}
