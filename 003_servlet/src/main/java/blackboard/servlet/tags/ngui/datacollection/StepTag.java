/*
 * Writes one step of a data collection form once its body has run: the nested field rows are
 * buffered, then wrapped in a div and fieldset with an optional title legend and instructions
 * paragraph, inside an ordered list.
 */
package blackboard.servlet.tags.ngui.datacollection;

import blackboard.util.StringUtil;
import blackboard.util.TextFormat;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * One step (section) of a data collection form: a titled fieldset holding the step's fields
 * ({@link DataElementTag}s) in a list.
 */
public class StepTag extends BodyTagSupport
{
  private static final long serialVersionUID = 1L;

  private String _title;
  private String _instructions;

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public String getInstructions()
  {
    return _instructions;
  }

  public void setInstructions(String instructions)
  {
    _instructions = instructions;
  }

  @Override
  public int doStartTag()
  {
    // Buffers the body so the nested field rows can go inside the list written after the legend
    // and instructions.
    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      JspWriter out = pageContext.getOut();
      // The id attribute is written, escaped, only when the tag has one; the title and
      // instructions below are written as given, as markup.
      out.write("<div class=\"field\"" + (StringUtil.notEmpty(getId()) ? " id=\"" + TextFormat.escape(getId()) + "\"" : "")
                + "><fieldset>");
      if (StringUtil.notEmpty(_title))
      {
        out.write("<legend><h3 class=\"steptitle\">" + _title + "</h3></legend>");
      }
      if (StringUtil.notEmpty(_instructions))
      {
        out.write("<p class=\"stepHelp\">" + _instructions + "</p>");
      }
      out.write("<ol>");
      if (getBodyContent() != null)
      {
        out.write(getBodyContent().getString());
      }
      out.write("</ol></fieldset></div>");
    }
    catch (IOException e)
    {
      throw new JspTagException(e);
    }
    finally
    {
      // Cleared even when writing fails, so a pooled instance does not carry this step's title or
      // instructions into its next use.
      _title = null;
      _instructions = null;
    }
    return EVAL_PAGE;
  }
}
