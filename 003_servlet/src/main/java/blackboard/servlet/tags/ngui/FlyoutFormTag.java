package blackboard.servlet.tags.ngui;

import blackboard.util.StringUtil;
import blackboard.util.TextFormat;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * A small form that opens in place (type "inline") or as a flyout panel over the page, holding the
 * fields written by the nested tags; the page script shows and submits it.
 */
public class FlyoutFormTag extends BodyTagSupport
{
  private static final long serialVersionUID = 1L;

  private String _type = "inline";
  private String _action;

  /**
   * @param type "inline" or "flyout"
   */
  public void setType(String type)
  {
    _type = type;
  }

  public String getType()
  {
    return _type;
  }

  /**
   * @param action the form's action (a URL or a javascript: call)
   */
  public void setAction(String action)
  {
    _action = action;
  }

  public String getAction()
  {
    return _action;
  }

  @Override
  public int doStartTag()
  {
    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      JspWriter out = pageContext.getOut();
      out.write("<div class=\"flyoutForm " + TextFormat.escape(_type) + "\" style=\"display:none\""
                + (StringUtil.notEmpty(getId()) ? " id=\"" + TextFormat.escape(getId()) + "\"" : "") + ">");
      out.write("<form method=\"post\" action=\"" + TextFormat.escape(_action == null ? "" : _action) + "\"><ol>");
      if (getBodyContent() != null)
      {
        out.write(getBodyContent().getString());
      }
      out.write("</ol></form></div>");
    }
    catch (IOException e)
    {
      throw new JspTagException(e);
    }
    finally
    {
      _type = "inline";
      _action = null;
    }
    return EVAL_PAGE;
  }
}
