package blackboard.servlet.tags.ngui.picker;

import blackboard.servlet.renderer.ngui.picker.PickerListRenderer;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Base of the pickers that show their picked items as a list (files, nodes...). A subclass checks
 * its setup and names the list in {@link #start()}; after the body, it gets the list renderer and
 * the list's initialization expression in {@link #end(PickerListRenderer, String)} and writes the
 * picker.
 */
public abstract class BaseListBasedPickerTag extends BodyTagSupport
{
  private static final long serialVersionUID = 1L;

  /** The picked items shown when the page opens. */
  protected List<Object> _items;

  private String _className;
  private String _emptyMsg;
  private String _listId;

  /**
   * @return the id of the list's element
   */
  public abstract String start() throws JspException;

  /**
   * Writes the picker.
   *
   * @param listRenderer renders the list of picked items
   * @param listInitJs JavaScript expression that sets the list up in the page and gives the list
   *          (null when the page has no picker list script)
   */
  public abstract void end(PickerListRenderer listRenderer, String listInitJs) throws JspException;

  /**
   * @return the message shown when nothing is picked, unless the page sets one
   */
  protected abstract String getDefaultEmptyMessage();

  public void setItems(List<?> items)
  {
    // Copied, so later addItem calls never change the caller's list and work even when it is
    // unmodifiable. Null clears the items.
    _items = items == null ? null : new ArrayList<Object>(items);
  }

  /**
   * Adds a picked item (for nested item tags).
   */
  public void addItem(Object item)
  {
    // Attributes are set before the body runs, so items from nested tags come after those given by
    // setItems.
    if (_items == null)
    {
      _items = new ArrayList<Object>();
    }
    _items.add(item);
  }

  /**
   * @param className the class of the picker's items
   */
  public void setClassName(String className)
  {
    _className = className;
  }

  public String getClassName()
  {
    return _className;
  }

  public void setEmptyMsg(String emptyMsg)
  {
    _emptyMsg = emptyMsg;
  }

  /**
   * @return the message shown when nothing is picked
   */
  public String getEmptyMsg()
  {
    // An empty message from the page counts as unset, so the subclass default is shown.
    return StringUtil.isEmpty(_emptyMsg) ? getDefaultEmptyMessage() : _emptyMsg;
  }

  @Override
  public int doStartTag() throws JspException
  {
    // Runs before the body, so the subclass checks its setup and names the list before nested item
    // tags add items.
    _listId = start();
    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      PickerListRenderer renderer = new PickerListRenderer(_listId, _items, _className, getEmptyMsg());
      // Gives null when the picker script is not on the page. E.g. list id "files" gives
      // "(window.picker && picker.PickerList ? new picker.PickerList('files') : null)".
      String initJs = "(window.picker && picker.PickerList ? new picker.PickerList('" + _listId + "') : null)";
      end(renderer, initJs);
    }
    finally
    {
      // In finally so a failing end still clears the items and list id.
      reset();
    }
    return EVAL_PAGE;
  }

  /**
   * Clears the state so a pooled instance starts fresh.
   */
  public void reset()
  {
    _items = null;
    _className = null;
    _emptyMsg = null;
    _listId = null;
  }
}
