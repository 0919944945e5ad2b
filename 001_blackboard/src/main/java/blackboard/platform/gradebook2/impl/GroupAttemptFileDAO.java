package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.AttemptFileType;
import blackboard.platform.gradebook2.GroupAttemptFile;

import java.util.List;

/**
 * Data access for the files of group attempts.
 */
public class GroupAttemptFileDAO extends SimpleDAO<GroupAttemptFile>
{
  private GroupAttemptFileDAO()
  {
    super(GroupAttemptFile.class, "Grade");
  }

  public static GroupAttemptFileDAO get()
  {
    // Each call builds a new instance, and no state is kept between calls.
    return new GroupAttemptFileDAO();
  }

  /**
   * @return every file of the group attempt
   */
  public List<GroupAttemptFile> loadByGroupAttemptId(Id groupAttemptId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("groupAttemptId", groupAttemptId);
    // Ascending id keeps the order of the files the same between calls.
    q.addOrderBy("id", true);
    return getDAOSupport().loadList(q);
  }

  /**
   * @return the files of the group attempt of one type
   */
  public List<GroupAttemptFile> loadByGroupAttemptIdAndFileType(Id groupAttemptId, AttemptFileType fileType)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("groupAttemptId", groupAttemptId);
    q.addWhere("fileType", fileType);
    q.addOrderBy("id", true);
    return getDAOSupport().loadList(q);
  }

  /**
   * @return the files of the group attempt of one type with the given stored name
   */
  public List<GroupAttemptFile> loadByAttemptIdFileTypeAndFileName(Id groupAttemptId, AttemptFileType fileType,
                                                                   String fileName)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("groupAttemptId", groupAttemptId);
    q.addWhere("fileType", fileType);
    q.addWhere("name", fileName);
    // No order is set, so several files sharing the name, type and attempt come back in whatever
    // order the database returns them.
    return getDAOSupport().loadList(q);
  }
}
