package blackboard.servlet.tags.ngui.datacollection;

import blackboard.util.StringUtil;
import blackboard.util.TextFormat;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * One field of a data collection form: a row with the field's label and, beside it (or below it
 * when vertical), the field markup written by the nested tags. A required field is marked.
 */
public class DataElementTag extends BodyTagSupport
{
  private static final long serialVersionUID = 1L;

  private String _label;
  private String _labelFor;
  private boolean _isRequired;
  private boolean _isVertical;

  public String getLabel()
  {
    return _label;
  }

  public void setLabel(String label)
  {
    _label = label;
  }

  public String getLabelFor()
  {
    return _labelFor;
  }

  /**
   * @param labelFor id of the form control the label names
   */
  public void setLabelFor(String labelFor)
  {
    _labelFor = labelFor;
  }

  public boolean getIsRequired()
  {
    return _isRequired;
  }

  public void setIsRequired(boolean isRequired)
  {
    _isRequired = isRequired;
  }

  public boolean getIsVertical()
  {
    return _isVertical;
  }

  /**
   * @param isVertical true to put the field below its label (wide fields such as editors)
   */
  public void setIsVertical(boolean isVertical)
  {
    _isVertical = isVertical;
  }

  @Override
  public int doStartTag()
  {
    // Buffered so the nested field markup is captured and written inside the field div in
    // doEndTag, after the label.
    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      JspWriter out = pageContext.getOut();
      out.write("<li class=\"clearfix" + (_isRequired ? " required" : "") + (_isVertical ? " vertical" : "") + "\">");
      out.write("<div class=\"label\">");
      // Without a label the label div is still written, only empty, so the field keeps its place;
      // the required star is then left out too.
      if (StringUtil.notEmpty(_label))
      {
        if (_isRequired)
        {
          out.write("<span class=\"reqStar\">*</span>");
        }
        if (StringUtil.notEmpty(_labelFor))
        {
          out.write("<label for=\"" + TextFormat.escape(_labelFor) + "\">" + _label + "</label>");
        }
        else
        {
          out.write(_label);
        }
      }
      out.write("</div><div class=\"field\">");
      // Body content is null when the tag has no body; the field div is then written empty.
      if (getBodyContent() != null)
      {
        out.write(getBodyContent().getString());
      }
      out.write("</div></li>");
    }
    catch (IOException e)
    {
      throw new JspTagException(e);
    }
    finally
    {
      // Runs in finally so a pooled instance drops its attributes even when a write fails.
      reset();
    }
    return EVAL_PAGE;
  }

  /**
   * Clears the attributes so a pooled instance starts fresh.
   */
  public void reset()
  {
    _label = null;
    _labelFor = null;
    _isRequired = false;
    _isVertical = false;
  }
}
