package blackboard.servlet.renderer.ngui.datacollection.fields;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.tags.TextboxParameters;

import java.io.Writer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders a text box of a form as the TinyMCE content editor (or, where the rich editor cannot run,
 * as a plain text area with the same name), from the parameters of its tag.
 * Template: datacollection/textboxTinyMce.vm (textbox: the tag's {@link TextboxParameters}, helpText,
 * displayOnly, richEditor, contextPath).
 */
public class BaseTextboxTinyMceRenderer extends BaseRenderer
{
  static final String TEMPLATE = "datacollection/textboxTinyMce.vm";

  private final TextboxParameters _textbox;
  private final HttpServletRequest _request;
  private final HttpServletResponse _response;
  private final ServletContext _servletContext;
  private final String _helpText;
  private final boolean _displayOnly;
  private final boolean _richEditor;

  /**
   * @param textbox the tag's parameters
   * @param request the current request
   * @param response the current response
   * @param servletContext the web application
   * @param helpText rendered help text shown under the box, or empty
   * @param displayOnly true to show the text without editing
   * @param richEditor true when the browser runs the rich editor
   */
  public BaseTextboxTinyMceRenderer(TextboxParameters textbox, HttpServletRequest request, HttpServletResponse response,
                                    ServletContext servletContext, String helpText, boolean displayOnly,
                                    boolean richEditor)
  {
    // The parameters object is kept by reference and passed to the template whole. This
    // constructor reads none of its values, so they are taken as they stand when render runs.
    _textbox = textbox;
    _request = request;
    _response = response;
    _servletContext = servletContext;
    _helpText = helpText;
    _displayOnly = displayOnly;
    _richEditor = richEditor;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(TEMPLATE);
    template.setParameter("textbox", _textbox);
    // helpText is already-rendered markup, or empty; it is passed through as given.
    template.setParameter("helpText", _helpText);
    template.setParameter("displayOnly", _displayOnly);
    template.setParameter("richEditor", _richEditor);
    // Only the context path is read from the request, and only at render time. A null request
    // throws then, after the other parameters have been set.
    template.setParameter("contextPath", _request.getContextPath());
    template.evaluate(w);
  }
}
