/*
 * Writes one text input element at the start tag, adding the name, id, value and size attributes
 * only when they are set; the end tag then clears them so a pooled instance starts fresh.
 */
package blackboard.servlet.tags.ngui.datacollection.fields;

import blackboard.util.StringUtil;
import blackboard.util.TextFormat;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * A one-line text field of a data collection form.
 */
public class TextElementTag extends TagSupport
{
  private static final long serialVersionUID = 1L;

  private String _name;
  private String _value;
  private int _size = 0;

  public void setName(String name)
  {
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  public void setValue(String value)
  {
    _value = value;
  }

  public void setSize(int size)
  {
    _size = size;
  }

  @Override
  public int doStartTag() throws JspException
  {
    StringBuilder sb = new StringBuilder("<input type=\"text\"");
    if (StringUtil.notEmpty(_name))
    {
      sb.append(" name=\"").append(TextFormat.escape(_name)).append('"');
    }
    if (StringUtil.notEmpty(getId()))
    {
      sb.append(" id=\"").append(TextFormat.escape(getId())).append('"');
    }
    // A null value leaves the attribute out, but an empty string still writes an empty value
    // attribute.
    if (_value != null)
    {
      sb.append(" value=\"").append(TextFormat.escape(_value)).append('"');
    }
    // Zero, the default, or a negative size leaves the attribute out, so the browser's default
    // width applies.
    if (_size > 0)
    {
      sb.append(" size=\"").append(_size).append('"');
    }
    sb.append(" />");
    try
    {
      pageContext.getOut().write(sb.toString());
    }
    catch (IOException e)
    {
      throw new JspTagException(e);
    }
    // The input is complete at the start tag, so any body is skipped.
    return SKIP_BODY;
  }

  @Override
  public int doEndTag()
  {
    _name = null;
    _value = null;
    _size = 0;
    return EVAL_PAGE;
  }
}
