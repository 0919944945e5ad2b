/*
 * Buffers the tag body and, at the end tag, writes it to the page output only when the current
 * thread's resource include helper says widgets should be rendered; otherwise the buffered body is
 * dropped. A write failure is rethrown as a JspException.
 */
package blackboard.servlet.tags.ngui;

import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.StringRenderer;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class JspBlockTag extends BodyTagSupport
{
  @Override
  public int doStartTag()
  {
    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doEndTag() throws JspException
  {
    JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
    if(resourceIncludeUtil.renderWidget())
    {
      String body = getBodyContent().getString();
      StringRenderer stringRenderer = new StringRenderer(body);
      try
      {
        stringRenderer.render(pageContext.getOut());
      }
      catch(IOException e)
      {
        throw new JspException(e);
      }
    }

    return EVAL_PAGE;
  }
}
