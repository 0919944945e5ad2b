/*
 * Node of a course map tree holding display data, an optional link target and an availability
 * flag; adding a child makes the child unavailable if its parent is.
 */
package blackboard.data.coursemap;

import blackboard.data.content.Link;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;

public class MapItem  {
	
  public MapItem(String title, String iconUrl, String viewUrl, String editUrl, boolean isAvailable, boolean isLesson) {
    _title = title;
    _iconUrl = iconUrl;
    _viewUrl = viewUrl;
    _editUrl = editUrl;
    _isAvailable = isAvailable;
    // _isExplicitlyAvailable keeps the constructor value, while _isAvailable may later be lowered
    // by addChild or changed by setAvailable.
    _isExplicitlyAvailable = isAvailable;
    _isLesson = isLesson;
    _children = new ArrayList<MapItem>();
  }
  
  public MapItem(String title, String iconUrl, String viewUrl, String editUrl, boolean isAvailable, boolean isLesson,
      boolean isOpenInParentWindow) {
    this(title, iconUrl, viewUrl, editUrl, isAvailable, isLesson);
    _isOpenInParentWindow = isOpenInParentWindow;
  }

  public String getTitle() {
    return _title;
  }

  public String getIconUrl() {
    return _iconUrl;
  }

  public String getViewUrl() {
    return _viewUrl;
  }

  public String getEditUrl() {
    return _editUrl;
  }

  public boolean isAvailable() {
    return _isAvailable;
  }

  public boolean isLesson() {
    return _isLesson;
  }

  public List<MapItem> getChildren() {
    return _children;
  }
  
  public void setChildren(List<MapItem> children) {
    _children = children;
  }
  
  public void setAvailable(boolean isAvailable)
  {
    _isAvailable = isAvailable;
  }
  
  public Id getReferredToId()
  {
    return _referredToId;
  }
  
  public Link.ReferredToType getReferredToType()
  {
    return _referredToType;
  }
  
  public boolean getLaunchInNewWindow() 
  {
    // True when a content-backed item's content launches in a new window, or when a course TOC
    // item targets a URL or an application and has its launch flag set; anything else returns
    // false.
    if (this instanceof ContainsContent &&
      ((ContainsContent)this).getContent() !=null &&
      ((ContainsContent)this).getContent().getLaunchInNewWindow())
    {
      return true;
    }
    else if (this instanceof CourseTocItem)
    {
      if(((CourseTocItem) this).getCourseToc().getTargetType() == CourseToc.Target.URL &&
        (((CourseTocItem) this).getCourseToc().getLaunchInNewWindow()))
      {
        return true;
      }
      else if(((CourseTocItem) this).getCourseToc().getTargetType() == CourseToc.Target.APPLICATION &&
        (((CourseTocItem) this).getCourseToc().getLaunchInNewWindow()))
      {
        return true;
      }
    }

    return false;
  }
  
  public void addChild(MapItem item)
  {
    // The list may be null after setChildren(null), so it is created on demand.
    if(_children==null)
        _children = new ArrayList<MapItem>();
    _children.add(item);
    // Availability is ANDed at add time: an available child added to an unavailable parent becomes
    // unavailable; later parent changes and the child's own children are not updated.
    item.setAvailable(item.isAvailable() && _isAvailable);
  }
  
  public void setLinkInfo(Link.ReferredToType referredToType, Id referredToId)
  {
    // Records the link target type and id, which stay null until this is called.
    _referredToType = referredToType;
    _referredToId = referredToId;
  }
  
  
  protected Link.ReferredToType _referredToType;
  protected Id _referredToId;
  protected String _iconUrl;
  protected String _title;
  protected String _viewUrl;
  protected String _editUrl;
  protected boolean _isAvailable;
  protected boolean _isExplicitlyAvailable;
  protected boolean _isLesson;  
  protected boolean _isOpenInParentWindow;
  protected List<MapItem> _children;
  
  
}
