/*
 * Holds the values that one content list item's template reads, each set separately by whatever
 * builds the list; nothing is checked or derived, and unset fields stay null or false. Under
 * JavaBeans naming, getIsNewWindow and getIsSampleContent expose properties named isNewWindow and
 * isSampleContent, while the isX getters expose associatedToolAvailable, showCollapseExpand and
 * collapsed. Renaming any accessor therefore changes the name that templates use.
 */
package blackboard.servlet.data.ngui;

/**
 * One item of a content list as its template shows it: title and link, icon, header, context menu and body
 * markup, and the collapse state of folders.
 */
public class ContentListItem
{
  private String _id;
  private boolean _newWindow;
  private String _title;
  private String _url;
  private String _onClick;
  private String _titleColor;
  private boolean _sampleContent;
  /**
   * The header, context menu and body fields hold markup, and this class stores it unchanged.
   */
  private String _headerHtml;
  private String _axScoreIndElem;
  private String _contextMenuHtml;
  private String _bodyContents;
  private String _iconUrl;
  private String _iconName;
  /**
   * Icon URL, icon name and course link icon are separate strings, and none is filled from
   * another.
   */
  private String _courseLinkIcon;
  private boolean _associatedToolAvailable;
  private boolean _showCollapseExpand;
  private boolean _collapsed;
  private String _detailsExtraStyle;

  public String getId()
  {
    return _id;
  }

  public void setId(String id)
  {
    _id = id;
  }

  /**
   * Getter and setter both carry the Is prefix, which keeps the property readable and writable as
   * isNewWindow.
   */
  public boolean getIsNewWindow()
  {
    return _newWindow;
  }

  public void setIsNewWindow(boolean newWindow)
  {
    _newWindow = newWindow;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public String getUrl()
  {
    return _url;
  }

  public void setUrl(String url)
  {
    _url = url;
  }

  public String getOnClick()
  {
    return _onClick;
  }

  public void setOnClick(String onClick)
  {
    _onClick = onClick;
  }

  public String getTitleColor()
  {
    return _titleColor;
  }

  public void setTitleColor(String titleColor)
  {
    _titleColor = titleColor;
  }

  /**
   * Uses the same Is prefix pattern as getIsNewWindow, which gives the property isSampleContent.
   */
  public boolean getIsSampleContent()
  {
    return _sampleContent;
  }

  public void setIsSampleContent(boolean sampleContent)
  {
    _sampleContent = sampleContent;
  }

  public String getHeaderHtml()
  {
    return _headerHtml;
  }

  public void setHeaderHtml(String headerHtml)
  {
    _headerHtml = headerHtml;
  }

  public String getAxScoreIndElem()
  {
    return _axScoreIndElem;
  }

  public void setAxScoreIndElem(String axScoreIndElem)
  {
    _axScoreIndElem = axScoreIndElem;
  }

  public String getContextMenuHtml()
  {
    return _contextMenuHtml;
  }

  public void setContextMenuHtml(String contextMenuHtml)
  {
    _contextMenuHtml = contextMenuHtml;
  }

  public String getBodyContents()
  {
    return _bodyContents;
  }

  public void setBodyContents(String bodyContents)
  {
    _bodyContents = bodyContents;
  }

  public String getIconUrl()
  {
    return _iconUrl;
  }

  public void setIconUrl(String iconUrl)
  {
    _iconUrl = iconUrl;
  }

  public String getIconName()
  {
    return _iconName;
  }

  public void setIconName(String iconName)
  {
    _iconName = iconName;
  }

  public String getCourseLinkIcon()
  {
    return _courseLinkIcon;
  }

  public void setCourseLinkIcon(String courseLinkIcon)
  {
    _courseLinkIcon = courseLinkIcon;
  }

  public boolean isAssociatedToolAvailable()
  {
    return _associatedToolAvailable;
  }

  public void setAssociatedToolAvailable(boolean associatedToolAvailable)
  {
    _associatedToolAvailable = associatedToolAvailable;
  }

  /**
   * The two collapse flags are independent booleans, and nothing here keeps collapsed false when
   * showCollapseExpand is false.
   */
  public boolean isShowCollapseExpand()
  {
    return _showCollapseExpand;
  }

  public void setShowCollapseExpand(boolean showCollapseExpand)
  {
    _showCollapseExpand = showCollapseExpand;
  }

  public boolean isCollapsed()
  {
    return _collapsed;
  }

  public void setCollapsed(boolean collapsed)
  {
    _collapsed = collapsed;
  }

  /**
   * The extra style for the details part is stored as given and is null when never set.
   */
  public String getDetailsExtraStyle()
  {
    return _detailsExtraStyle;
  }

  public void setDetailsExtraStyle(String detailsExtraStyle)
  {
    _detailsExtraStyle = detailsExtraStyle;
  }
}
