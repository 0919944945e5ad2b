package blackboard.servlet.data;

import java.util.Collections;
import java.util.List;

/**
 * One entry of a caret list (a landing page of tools): its label, description, link, icon, the
 * column (sub group) it is listed in, and entries listed under it.
 */
public class CaretBean
{
  private String _title;
  private String _description;
  private String _href;
  private String _target;
  private String _icon;
  private String _iconAlt;
  private String _subGroup;
  private List<CaretBean> _children;
  private String _id;
  /**
   * False unless setHidden is called; none of the constructors sets it.
   */
  private boolean _hidden;
  private String _extras;
  private String _titleModifier;

  public CaretBean(String title, String description, String href, String target, String icon)
  {
    // Leaves iconAlt, subGroup, children and id null.
    this(title, description, href, target, icon, null, null, null, null);
  }

  public CaretBean(String title, String description, String href, String target, String icon, String subGroup,
                   List<CaretBean> children)
  {
    // Leaves iconAlt and id null.
    this(title, description, href, target, icon, null, subGroup, children, null);
  }

  /**
   * @param title the label
   * @param description the text shown under the label
   * @param href the link; null for an entry that only groups its children
   * @param target the window the link opens in
   * @param icon URL of the entry's icon
   * @param iconAlt alternative text of the icon
   * @param subGroup the name of the column/group the entry is listed in
   * @param children entries listed under this one
   * @param id the id of the entry's element
   */
  public CaretBean(String title, String description, String href, String target, String icon, String iconAlt,
                   String subGroup, List<CaretBean> children, String id)
  {
    _title = title;
    _description = description;
    _href = href;
    _target = target;
    _icon = icon;
    _iconAlt = iconAlt;
    _subGroup = subGroup;
    // The list is kept as given, not copied, so later changes by the caller show through
    // getChildren.
    _children = children;
    _id = id;
  }

  public String getTitle()
  {
    return _title;
  }

  public String getDescription()
  {
    return _description;
  }

  public String getHref()
  {
    return _href;
  }

  public String getTarget()
  {
    return _target;
  }

  public String getIcon()
  {
    return _icon;
  }

  public String getIconAlt()
  {
    return _iconAlt;
  }

  /**
   * @return the name of the group the entry is listed in
   */
  public String getsubGroup()
  {
    return _subGroup;
  }

  public List<CaretBean> getChildren()
  {
    // Null children read as an immutable empty list. Callers can iterate without a null check, but
    // must not add to the result.
    return _children == null ? Collections.<CaretBean> emptyList() : _children;
  }

  public String getId()
  {
    return _id;
  }

  public boolean isHidden()
  {
    return _hidden;
  }

  public void setHidden(boolean hidden)
  {
    _hidden = hidden;
  }

  /**
   * @return extra data of the entry (the application handle of its navigation item) that title
   *         modifiers use
   */
  public String getExtras()
  {
    return _extras;
  }

  public void setExtras(String extras)
  {
    _extras = extras;
  }

  /**
   * @return markup written after the title (e.g. edit controls), or null
   */
  public String getTitleModifier()
  {
    return _titleModifier;
  }

  public void setTitleModifier(String titleModifier)
  {
    _titleModifier = titleModifier;
  }
}
