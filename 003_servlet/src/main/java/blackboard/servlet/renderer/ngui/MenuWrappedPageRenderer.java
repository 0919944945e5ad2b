/*
 * Carries fourteen values set once in the constructor and passes each, under a parameter of the
 * same name, to page/menuWrappedPage.vm on render. The menu comes in as markup that is already
 * rendered and is placed beside the body by the template; nothing is built or escaped here. Unlike
 * the page renderer without a menu, it takes alert and menu markup and a menuCollapsed flag, and
 * has no tabs, container class, wrapper or lightbox values.
 */
package blackboard.servlet.renderer.ngui;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

/**
 * Renders a course page: the course menu beside the page content, with breadcrumbs, header, receipt,
 * alerts, action bar, drawer, footer and copyright around it (each given as rendered markup, null when
 * absent).
 * Template: page/menuWrappedPage.vm (parameters named like the constructor's).
 */
public class MenuWrappedPageRenderer extends BaseRenderer
{
  /**
   * Path of the template evaluated on each render, loaded anew every time.
   */
  static final String TEMPLATE = "page/menuWrappedPage.vm";

  private final String _bodyContents;
  private final String _breadcrumbBarHtml;
  private final String _pageHeaderHtml;
  private final String _inlineReceiptHtml;
  private final String _alertHtml;
  /**
   * Markup for the side menu, inserted as given; null is passed through like the other fragments.
   */
  private final String _menuHtml;
  private final String _actionControlBarHtml;
  private final String _drawerHtml;
  private final String _pageFooterHtml;
  private final String _copyrightHtml;
  private final String _pageClass;
  /**
   * The two flags are primitives, so the template always gets true or false here, never null.
   */
  private final boolean _menuCollapsed;
  private final boolean _fullActionBar;
  private final String _preBodyHtml;

  public MenuWrappedPageRenderer(String bodyContents, String breadcrumbBarHtml, String pageHeaderHtml,
                                 String inlineReceiptHtml, String alertHtml, String menuHtml,
                                 String actionControlBarHtml, String drawerHtml, String pageFooterHtml,
                                 String copyrightHtml, String pageClass, boolean menuCollapsed,
                                 boolean fullActionBar, String preBodyHtml)
  {
    _bodyContents = bodyContents;
    _breadcrumbBarHtml = breadcrumbBarHtml;
    _pageHeaderHtml = pageHeaderHtml;
    _inlineReceiptHtml = inlineReceiptHtml;
    _alertHtml = alertHtml;
    _menuHtml = menuHtml;
    _actionControlBarHtml = actionControlBarHtml;
    _drawerHtml = drawerHtml;
    _pageFooterHtml = pageFooterHtml;
    _copyrightHtml = copyrightHtml;
    _pageClass = pageClass;
    _menuCollapsed = menuCollapsed;
    _fullActionBar = fullActionBar;
    _preBodyHtml = preBodyHtml;
  }

  public String getBodyContents()
  {
    return _bodyContents;
  }

  public String getBreadcrumbBarHtml()
  {
    return _breadcrumbBarHtml;
  }

  public String getPageHeaderHtml()
  {
    return _pageHeaderHtml;
  }

  public String getInlineReceiptHtml()
  {
    return _inlineReceiptHtml;
  }

  public String getAlertHtml()
  {
    return _alertHtml;
  }

  public String getMenuHtml()
  {
    return _menuHtml;
  }

  public String getActionControlBarHtml()
  {
    return _actionControlBarHtml;
  }

  public String getDrawerHtml()
  {
    return _drawerHtml;
  }

  public String getPageFooterHtml()
  {
    return _pageFooterHtml;
  }

  public String getCopyrightHtml()
  {
    return _copyrightHtml;
  }

  public String getPageClass()
  {
    return _pageClass;
  }

  public boolean isMenuCollapsed()
  {
    return _menuCollapsed;
  }

  public boolean isFullActionBar()
  {
    return _fullActionBar;
  }

  public String getPreBodyHtml()
  {
    return _preBodyHtml;
  }

  @Override
  public void render(Writer w)
  {
    // Each key below must match the name the template uses; renaming one side only leaves that
    // slot to however the template treats a missing value.
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(TEMPLATE);
    template.setParameter("bodyContents", _bodyContents);
    template.setParameter("breadcrumbBarHtml", _breadcrumbBarHtml);
    template.setParameter("pageHeaderHtml", _pageHeaderHtml);
    template.setParameter("inlineReceiptHtml", _inlineReceiptHtml);
    template.setParameter("alertHtml", _alertHtml);
    template.setParameter("menuHtml", _menuHtml);
    template.setParameter("actionControlBarHtml", _actionControlBarHtml);
    template.setParameter("drawerHtml", _drawerHtml);
    template.setParameter("pageFooterHtml", _pageFooterHtml);
    template.setParameter("copyrightHtml", _copyrightHtml);
    template.setParameter("pageClass", _pageClass);
    template.setParameter("menuCollapsed", _menuCollapsed);
    template.setParameter("fullActionBar", _fullActionBar);
    template.setParameter("preBodyHtml", _preBodyHtml);
    // Output goes only to w, which this method neither flushes nor closes.
    template.evaluate(w);
  }
}
