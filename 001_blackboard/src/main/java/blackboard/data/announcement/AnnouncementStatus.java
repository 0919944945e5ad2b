/*
 * Maps one row of the announcement_status table through @Table and @Column. Each row links an
 * announcement and a user, each marked @RefersTo its class, and holds a hidden flag stored as a
 * string that starts as "N".
 */
package blackboard.data.announcement;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * One user's state of one announcement: whether the user dismissed (hid) it.
 */
@Table("announcement_status")
public class AnnouncementStatus extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(AnnouncementStatus.class);

  @Column(value = "announcements_pk1", def = "announcementId")
  @RefersTo(Announcement.class)
  private Id _announcementId;

  @Column(value = "users_pk1", def = "userId")
  @RefersTo(User.class)
  private Id _userId;

  /** "Y" when the user hid the announcement, else "N". */
  @Column(value = "hidden_ind", def = "hidden")
  private String _hidden = "N";

  public Id getAnnouncementId()
  {
    return _announcementId;
  }

  public void setAnnouncementId(Id announcementId)
  {
    _announcementId = announcementId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }

  public String getHidden()
  {
    return _hidden;
  }

  /**
   * The string is stored as given, with no check that it is "Y" or "N".
   */
  public void setHidden(String hidden)
  {
    _hidden = hidden;
  }
}
