package blackboard.servlet.tags.ngui.datacollection.fields;

import blackboard.util.StringUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

/**
 * Base of the form field tags of data collection forms: the field's help text and the display-only
 * mode (the value is shown, not edited). A field tag stands inside a data element or alone, never
 * inside another field.
 */
public abstract class BaseFormElementTag extends BodyTagSupport
{
  private static final long serialVersionUID = 1L;

  /** Help text shown under the field (markup), or null. */
  protected String _helpText;

  /** True to show the value without editing it. */
  protected boolean _displayOnly;

  public void setHelpText(String helpText)
  {
    _helpText = helpText;
  }

  public String getHelpText()
  {
    return _helpText;
  }

  public void setDisplayOnly(boolean displayOnly)
  {
    _displayOnly = displayOnly;
  }

  public boolean getDisplayOnly()
  {
    return _displayOnly;
  }

  /**
   * @return the help text as the paragraph shown under the field, or an empty string when there is
   *         none
   */
  protected String getRenderedHelpTextString()
  {
    // Null or empty help text gives "", so callers can append the result without checking.
    // Tabindex 0 puts the paragraph in the keyboard tab order.
    return StringUtil.isEmpty(_helpText) ? "" : "<p tabindex=\"0\" class=\"stepHelp\">" + _helpText + "</p>";
  }

  /**
   * @throws JspTagException when the tag stands inside another form field tag
   */
  protected void checkParentTag(BaseFormElementTag tag) throws JspTagException
  {
    // Walks every ancestor, not just the direct parent, so a field below another field is refused
    // even with other tags between them.
    for (Tag parent = tag.getParent(); parent != null; parent = parent.getParent())
    {
      if (parent instanceof BaseFormElementTag)
      {
        throw new JspTagException(tag.getClass().getSimpleName() + " must not stand inside another form field ("
                                  + parent.getClass().getSimpleName() + ")");
      }
    }
  }

  @Override
  public int doEndTag() throws JspException
  {
    // Writes nothing here; the subclasses write their fields.
    return EVAL_PAGE;
  }

  /**
   * Clears the base attributes so a pooled instance starts fresh; subclasses call it from their
   * own reset.
   */
  protected void endTag()
  {
    // Back to the field defaults: no help text, editable.
    _helpText = null;
    _displayOnly = false;
  }
}
