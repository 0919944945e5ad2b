package blackboard.portal.view;

import blackboard.data.navigation.Tab;
import blackboard.util.UrlUtil;

/**
 * Builds the URLs of the portal frameset: the top frame with the tabs and a bottom frame that
 * shows a given page.
 */
public final class FramesetUtil
{
  /**
   * The page of the portal frameset.
   */
  public static final String FRAMESET_URL = "/webapps/portal/frameset.jsp";

  private FramesetUtil()
  {
  }

  /**
   * Returns the frameset URL that shows the page under the default tab.
   */
  public static String getDefaultTabUrl( String url )
  {
    // The page URL is encoded so that its own ? and & stay inside the url parameter instead of
    // splitting the frameset query.
    return FRAMESET_URL + "?url=" + UrlUtil.encodeUrl( url );
  }

  /**
   * Returns the frameset URL that shows the page under the tab group of the given type; with no
   * type, under the default tab.
   */
  public static String getTabGroupUrl( Tab.TabType tabGroup, String url )
  {
    if ( tabGroup == null )
    {
      return getDefaultTabUrl( url );
    }
    // name() is the constant's exact identifier, so renaming a TabType constant changes the URLs
    // built here.
    return FRAMESET_URL + "?tab_group=" + tabGroup.name() + "&url=" + UrlUtil.encodeUrl( url );
  }

  /**
   * Returns the frameset URL that shows the page under the tab group with the given id.
   */
  public static String getTabTabGroupIdUrl( String tabTabGroupId, String url )
  {
    // An empty id is treated like null: both fall back to the default tab.
    if ( tabTabGroupId == null || tabTabGroupId.length() == 0 )
    {
      return getDefaultTabUrl( url );
    }
    return FRAMESET_URL + "?tab_tab_group_id=" + UrlUtil.encodeUrl( tabTabGroupId ) + "&url=" + UrlUtil.encodeUrl( url );
  }
}
