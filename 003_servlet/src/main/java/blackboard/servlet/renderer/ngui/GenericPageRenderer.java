/*
 * Holds fifteen values fixed at construction and hands each to page/genericPage.vm under a
 * parameter of the same name when render runs, so the template alone decides the layout. The
 * fragments arrive as markup that is already rendered, and the class neither escapes nor checks
 * them. Its getters return the same values the template receives.
 */
package blackboard.servlet.renderer.ngui;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

/**
 * Renders a page without course menu: the page content with breadcrumbs, tabs, header, receipt, action bar,
 * drawer and copyright around it (each given as rendered markup, null when absent).
 * Template: page/genericPage.vm (parameters named like the constructor's).
 */
public class GenericPageRenderer extends BaseRenderer
{
  /**
   * Path of the one template this renderer evaluates, loaded anew on each render.
   */
  static final String TEMPLATE = "page/genericPage.vm";

  /**
   * Main page markup, inserted as is; every other fragment is placed around it by the template.
   */
  private final String _bodyContents;
  private final String _breadcrumbBarHtml;
  private final String _pageTabsHtml;
  private final String _pageHeaderHtml;
  private final String _inlineReceiptHtml;
  private final String _actionControlBarHtml;
  private final String _drawerHtml;
  private final String _copyrightHtml;
  /**
   * Plain class-name strings passed straight through; nothing here validates or combines them.
   */
  private final String _pageClass;
  private final String _containerClass;
  /**
   * The three flags are primitives, so the template always receives true or false, never null,
   * unlike the string slots.
   */
  private final boolean _wrapper;
  private final boolean _fullActionBar;
  private final boolean _lightbox;
  private final String _preBodyHtml;
  private final String _pageFooterHtml;

  public GenericPageRenderer(String bodyContents, String breadcrumbBarHtml, String pageTabsHtml,
                             String pageHeaderHtml, String inlineReceiptHtml, String actionControlBarHtml,
                             String drawerHtml, String copyrightHtml, String pageClass, String containerClass,
                             boolean wrapper, boolean fullActionBar, boolean lightbox, String preBodyHtml,
                             String pageFooterHtml)
  {
    _bodyContents = bodyContents;
    _breadcrumbBarHtml = breadcrumbBarHtml;
    _pageTabsHtml = pageTabsHtml;
    _pageHeaderHtml = pageHeaderHtml;
    _inlineReceiptHtml = inlineReceiptHtml;
    _actionControlBarHtml = actionControlBarHtml;
    _drawerHtml = drawerHtml;
    _copyrightHtml = copyrightHtml;
    _pageClass = pageClass;
    _containerClass = containerClass;
    _wrapper = wrapper;
    _fullActionBar = fullActionBar;
    _lightbox = lightbox;
    _preBodyHtml = preBodyHtml;
    _pageFooterHtml = pageFooterHtml;
  }

  public String getBodyContents()
  {
    return _bodyContents;
  }

  public String getBreadcrumbBarHtml()
  {
    return _breadcrumbBarHtml;
  }

  public String getPageTabsHtml()
  {
    return _pageTabsHtml;
  }

  public String getPageHeaderHtml()
  {
    return _pageHeaderHtml;
  }

  public String getInlineReceiptHtml()
  {
    return _inlineReceiptHtml;
  }

  public String getActionControlBarHtml()
  {
    return _actionControlBarHtml;
  }

  public String getDrawerHtml()
  {
    return _drawerHtml;
  }

  public String getCopyrightHtml()
  {
    return _copyrightHtml;
  }

  public String getPageClass()
  {
    return _pageClass;
  }

  public String getContainerClass()
  {
    return _containerClass;
  }

  public boolean isWrapper()
  {
    return _wrapper;
  }

  public boolean isFullActionBar()
  {
    return _fullActionBar;
  }

  public boolean isLightbox()
  {
    return _lightbox;
  }

  public String getPreBodyHtml()
  {
    return _preBodyHtml;
  }

  public String getPageFooterHtml()
  {
    return _pageFooterHtml;
  }

  @Override
  public void render(Writer w)
  {
    // Each key below must match the name the template reads; a key renamed here but not in the
    // template leaves that slot to however the template treats a missing value.
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(TEMPLATE);
    template.setParameter("bodyContents", _bodyContents);
    template.setParameter("breadcrumbBarHtml", _breadcrumbBarHtml);
    template.setParameter("pageTabsHtml", _pageTabsHtml);
    template.setParameter("pageHeaderHtml", _pageHeaderHtml);
    template.setParameter("inlineReceiptHtml", _inlineReceiptHtml);
    template.setParameter("actionControlBarHtml", _actionControlBarHtml);
    template.setParameter("drawerHtml", _drawerHtml);
    template.setParameter("copyrightHtml", _copyrightHtml);
    template.setParameter("pageClass", _pageClass);
    template.setParameter("containerClass", _containerClass);
    template.setParameter("wrapper", _wrapper);
    template.setParameter("fullActionBar", _fullActionBar);
    template.setParameter("lightbox", _lightbox);
    template.setParameter("preBodyHtml", _preBodyHtml);
    template.setParameter("pageFooterHtml", _pageFooterHtml);
    // Output goes only to w, which is neither flushed nor closed here, so the caller keeps
    // ownership of the writer.
    template.evaluate(w);
  }
}
