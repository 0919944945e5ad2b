package blackboard.data.message.dao;

import blackboard.data.message.domain.CourseMessageFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;

import java.util.List;

/**
 * DAO of the files attached to course messages (course_msg_file).
 */
public class CourseMessageFileDAO extends SimpleDAO<CourseMessageFile>
{
  private CourseMessageFileDAO()
  {
    super(CourseMessageFile.class);
  }

  public static CourseMessageFileDAO get()
  {
    return new CourseMessageFileDAO();
  }

  /**
   * @return the file row of the message, or null when the message has none
   */
  public CourseMessageFile loadByCourseMessageId(Id courseMessageId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("courseMessageId", courseMessageId);
    try
    {
      // A missing row is reported as null instead of KeyNotFoundException.
      return getDAOSupport().load(query);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /**
   * Deletes the file row of the message when no user holds the message any more.
   *
   * @return the deleted row, or null when the row is still used or there is none
   */
  public CourseMessageFile deleteAttachmentIfUnused(Id courseMessageId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "message/message/load.unused.file.by.message", getDAOSupport().getMap());
    query.setValue("courseMessageId", courseMessageId);
    List<CourseMessageFile> unused = getDAOSupport().loadList(query);
    // An empty result means the file is still held by some user, or there is no row.
    if (unused.isEmpty())
    {
      return null;
    }
    // Only the first unused row is deleted, and it is returned after deletion so the caller still
    // has its data.
    CourseMessageFile file = unused.get(0);
    deleteById(file.getId());
    return file;
  }
}
