package blackboard.data.announcement;

import blackboard.data.content.Link;
import blackboard.data.user.User;
import blackboard.persist.Id;

/**
 * An announcement together with what the pages that list announcements show beside it: its
 * creator, whether it is available, the content it links to with that link's title, and the URL
 * that opens it.
 */
public class ExtendedAnnouncement
{
  /**
   * Only the announcement is fixed at construction. The other fields start null or false until the
   * code building the listing sets them.
   */
  private final Announcement _announcement;
  private User _creatorUser;
  /**
   * This is kept apart from the announcement's own course id, and nothing here keeps the two in
   * step.
   */
  private Id _courseId;
  /**
   * Stays false until setAvailable is called, so an unfilled object reads as unavailable.
   */
  private boolean _available;
  private Link _link;
  private String _linkTitle;
  private String _url;

  /**
   * @param announcement the announcement this object extends
   */
  public ExtendedAnnouncement(Announcement announcement)
  {
    _announcement = announcement;
  }

  public Announcement getAnnouncement()
  {
    return _announcement;
  }

  /**
   * Returns the user who created the announcement, or null when that user no longer exists.
   */
  public User getCreatorUser()
  {
    return _creatorUser;
  }

  public void setCreatorUser(User creatorUser)
  {
    _creatorUser = creatorUser;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public boolean isAvailable()
  {
    return _available;
  }

  public void setAvailable(boolean available)
  {
    _available = available;
  }

  /**
   * Returns the link from the announcement to course content, or null when it has none.
   */
  public Link getLink()
  {
    return _link;
  }

  public void setLink(Link link)
  {
    _link = link;
  }

  /**
   * Returns the location of the linked content as shown to the user.
   */
  public String getLinkTitle()
  {
    return _linkTitle;
  }

  public void setLinkTitle(String linkTitle)
  {
    _linkTitle = linkTitle;
  }

  /**
   * Returns the URL that launches the announcement.
   */
  public String getUrl()
  {
    return _url;
  }

  public void setUrl(String url)
  {
    _url = url;
  }
}
