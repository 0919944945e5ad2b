package blackboard.data.announcement;

/**
 * Announcement figures of one course: its latest announcement and how many it has.
 */
public class AnnouncementsStatistics
{
  private final Announcement _latestAnnouncement;
  /**
   * Both fields are final, so a new object is needed to change either figure. The count is not
   * checked against the announcement given.
   */
  private final int _totalCount;

  /**
   * @param latestAnnouncement the most recent announcement, null when the course has none
   * @param totalCount the number of announcements counted
   */
  public AnnouncementsStatistics(Announcement latestAnnouncement, int totalCount)
  {
    _latestAnnouncement = latestAnnouncement;
    _totalCount = totalCount;
  }

  public Announcement getLatestAnnouncement()
  {
    return _latestAnnouncement;
  }

  public int getTotalCount()
  {
    return _totalCount;
  }
}
