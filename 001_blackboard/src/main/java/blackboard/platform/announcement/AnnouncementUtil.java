package blackboard.platform.announcement;

import blackboard.data.BbObject;
import blackboard.data.announcement.Announcement;
import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.navigation.CourseToc;
import blackboard.util.StringUtil;

import java.util.Calendar;

/**
 * Availability and link locations of announcements.
 */
public class AnnouncementUtil
{
  /**
   * @return whether the announcement shows now: it is no draft and, unless permanent, now lies
   *         within its restriction dates (an unset date does not restrict)
   */
  public static boolean isAnnouncementAvailable(Announcement announcement)
  {
    if (announcement.getIsDraft())
    {
      return false;
    }
    // A permanent announcement ignores its restriction dates.
    if (announcement.getIsPermanent())
    {
      return true;
    }
    Calendar now = Calendar.getInstance();
    Calendar start = announcement.getRestrictionStartDate();
    Calendar end = announcement.getRestrictionEndDate();
    // Both bounds are inclusive: a time equal to the start or the end still counts as available.
    return (start == null || !now.before(start)) && (end == null || !now.after(end));
  }

  /**
   * @return the name of the place the link leads to: the title of the content item or the label
   *         of the course menu entry it refers to, else the link's own title
   */
  public String getLocation(Link link)
  {
    BbObject target = link.getReferredToObject();
    String location = null;
    if (target instanceof Content)
    {
      location = ((Content) target).getTitle();
    }
    else if (target instanceof CourseToc)
    {
      location = ((CourseToc) target).getLabel();
    }
    // The link's title is used when the target is null, is of another type, or has an empty title
    // or label.
    return StringUtil.isEmpty(location) ? link.getTitle() : location;
  }
}
