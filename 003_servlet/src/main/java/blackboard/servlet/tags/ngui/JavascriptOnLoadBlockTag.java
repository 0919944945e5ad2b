/*
 * Buffers the tag body and, at the end tag, queues any non-empty body text as a script to run on
 * page load through the current thread's resource include helper.
 */
package blackboard.servlet.tags.ngui;

import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.util.StringUtil;

import javax.servlet.jsp.tagext.BodyTagSupport;

public class JavascriptOnLoadBlockTag extends BodyTagSupport
{
  @Override
  public int doStartTag()
  {
    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doEndTag()
  {
    String body = getBodyContent().getString();
    if(StringUtil.notEmpty(body))
    {
      JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
      resourceIncludeUtil.addOnLoadJsSnippet(body);
    }
    return EVAL_PAGE;
  }
}
