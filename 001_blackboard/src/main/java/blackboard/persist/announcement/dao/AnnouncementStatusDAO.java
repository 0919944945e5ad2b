/*
 * Supplies the one shared data-access object for announcement status rows, reached through
 * Factory; the private constructor means no other instance can be made, and all querying comes
 * from SimpleDAO.
 */
package blackboard.persist.announcement.dao;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.announcement.AnnouncementStatus;
import blackboard.persist.dao.impl.SimpleDAO;

/**
 * Data access for the per-user states of announcements (table announcement_status).
 */
public class AnnouncementStatusDAO extends SimpleDAO<AnnouncementStatus>
{
  public static final IFactory<AnnouncementStatusDAO> Factory = SingletonFactory.getFactory(new AnnouncementStatusDAO());

  private AnnouncementStatusDAO()
  {
    super(AnnouncementStatus.class);
  }
}
