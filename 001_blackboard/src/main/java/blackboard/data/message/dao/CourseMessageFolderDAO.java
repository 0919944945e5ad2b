package blackboard.data.message.dao;

import blackboard.data.message.domain.CourseMessageFolder;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

/**
 * DAO of the folders of the relational message boxes (course_msg_folder).
 */
public class CourseMessageFolderDAO extends SimpleDAO<CourseMessageFolder>
{
  private CourseMessageFolderDAO()
  {
    super(CourseMessageFolder.class);
  }

  public static CourseMessageFolderDAO get()
  {
    return new CourseMessageFolderDAO();
  }

  /**
   * @return the shared system folder of the label ("message.inbox" or "message.sent")
   */
  public CourseMessageFolder loadBySystemLabel(String systemLabel) throws blackboard.persist.KeyNotFoundException
  {
    // Throws KeyNotFoundException when no folder has the label.
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("systemLabel", systemLabel);
    return getDAOSupport().load(query);
  }

  /**
   * @return the personal folders of the user in the course, by label
   */
  public List<CourseMessageFolder> loadPersonalFolders(Id courseId, Id userId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("courseId", courseId);
    query.addWhere("userId", userId);
    // The database sorts by label, so callers get the folders in label order.
    query.addOrderBy("label");
    return getDAOSupport().loadList(query);
  }
}
