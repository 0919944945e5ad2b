package blackboard.servlet.tags.ngui.datacollection.fields;

import blackboard.util.StringUtil;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * The instructions under a field of a data collection form.
 */
public class ElementInstructionsTag extends SimpleTagSupport
{
  private String _text;

  /**
   * @param text the instructions (markup)
   */
  public void setText(String text)
  {
    _text = text;
  }

  @Override
  public void doTag() throws JspException
  {
    // Null or empty text writes nothing, not an empty paragraph. The text is written as markup, in
    // the same paragraph form as a field's help text.
    if (StringUtil.notEmpty(_text))
    {
      try
      {
        getJspContext().getOut().write("<p tabindex=\"0\" class=\"stepHelp\">" + _text + "</p>");
      }
      catch (IOException e)
      {
        throw new JspException(e);
      }
    }
  }
}
