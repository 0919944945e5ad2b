package blackboard.servlet.tags.ngui;

import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.Renderer;

import javax.servlet.jsp.JspException;

/**
 * Base of the page tags whose pages sit inside the global navigation frame (the header with the
 * user's menu). Subclasses prepare their content in {@link #doSetupContent()} and assemble it in
 * {@link #doFinishContent(String)}; pages that must stand alone (pickers, popups) turn the global
 * navigation off with {@link #setGlobalNavigation(boolean)}.
 */
public abstract class AbstractGlobalNavPageTag extends BasePageTag
{
  private static final long serialVersionUID = 1L;

  /** Body class of pages shown inside the global navigation frame. */
  public static final String GLOBAL_NAV_BODY_CLASS = "globalNavPage";

  private boolean _globalNavigation = true;

  /**
   * @param globalNavigation false to render the page without the global navigation frame
   */
  public void setGlobalNavigation(boolean globalNavigation)
  {
    _globalNavigation = globalNavigation;
  }

  public boolean isGlobalNavigation()
  {
    return _globalNavigation;
  }

  @Override
  protected void doSetupPage() throws JspException
  {
    super.doSetupPage();
    doSetupContent();
  }

  /**
   * Assembles the content, then marks the page for the global navigation script when the frame is
   * on, so the script wraps the page with the navigation header.
   */
  @Override
  protected Renderer doFinishPage(String body) throws JspException
  {
    Renderer renderer = doFinishContent(body);
    if (_globalNavigation && _renderWidgets)
    {
      addBodyClass(GLOBAL_NAV_BODY_CLASS);
      JspResourceIncludeUtil.getThreadInstance().addOnLoadJsSnippet("if (window.globalNavigation) { globalNavigation.init(); }");
    }
    return renderer;
  }

  /**
   * Prepares the page's content before the body is evaluated (scripts, messages).
   */
  protected abstract void doSetupContent();

  /**
   * @param bodyContents the rendered body of the tag
   * @return the renderer of the page's content area
   */
  protected abstract Renderer doFinishContent(String bodyContents) throws JspException;

  @Override
  public void reset()
  {
    _globalNavigation = true;
    super.reset();
  }
}
