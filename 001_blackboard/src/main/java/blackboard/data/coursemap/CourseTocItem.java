package blackboard.data.coursemap;

import blackboard.data.navigation.CourseToc;

/**
 * A course map item that shows an entry of the course menu.
 */
public class CourseTocItem extends MapItem
{
  private final CourseToc _courseToc;

  /**
   * Availability is used as passed; MapItemFactory passes the menu entry's enabled flag.
   */
  public CourseTocItem(CourseToc courseToc, String title, String iconUrl, String viewUrl, String editUrl,
                       boolean isAvailable, boolean isOpenInParentWindow)
  {
    super(title, iconUrl, viewUrl, editUrl, isAvailable, false, isOpenInParentWindow);
    _courseToc = courseToc;
  }

  public CourseToc getCourseToc()
  {
    return _courseToc;
  }
}
