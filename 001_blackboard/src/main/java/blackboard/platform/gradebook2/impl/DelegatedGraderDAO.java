package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.DelegatedGraderGroup;
import blackboard.platform.gradebook2.DelegatedGraderUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Data access for the delegated graders of columns. A grader of type ALL grades every student, RANDOM
 * the students assigned to it, GROUPS the members of its groups, NONE nobody.
 */
public class DelegatedGraderDAO extends SimpleDAO<DelegatedGrader>
{
  /**
   * Only course_users rows with role 'S' and row_status 0 count as students for an ALL grader.
   */
  private static final String COURSE_STUDENTS =
      "SELECT pk1 FROM course_users WHERE crsmain_pk1 = ? AND role = 'S' AND row_status = 0";

  private static final String GROUP_MEMBERS = "SELECT course_users_pk1 FROM group_users WHERE groups_pk1 = ?";

  private static final String STUDENT_GROUPS = "SELECT groups_pk1 FROM group_users WHERE course_users_pk1 = ?";

  private static final String COURSE_GRADER =
      "SELECT dg.pk1 FROM delegated_grader dg JOIN gradebook_main gm ON gm.pk1 = dg.gradebook_main_pk1"
      + " WHERE gm.crsmain_pk1 = ? AND dg.users_pk1 = ?";

  private DelegatedGraderDAO()
  {
    super(DelegatedGrader.class, "Grade");
  }

  public static DelegatedGraderDAO get()
  {
    return new DelegatedGraderDAO();
  }

  /**
   * @return the delegated graders of the column
   */
  public Set<DelegatedGrader> loadAllByGradableItem(Id gradableItemId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("gradableItemId", gradableItemId);
    return new HashSet<>(getDAOSupport().loadList(q));
  }

  /**
   * @return the user ids of the column's graders who grade the student
   */
  public List<Id> loadAllForColumnAndCourseUser(Id gradableItemId, Id studentCourseUserId)
  {
    // The student's groups are loaded once and reused for every grader of the column.
    Set<Id> studentGroups = new HashSet<>(new JdbcQueryHelper(STUDENT_GROUPS).setId(1, studentCourseUserId)
        .getAllIds(blackboard.data.course.Group.DATA_TYPE));
    List<Id> graderUserIds = new ArrayList<>();
    for (DelegatedGrader grader : loadAllByGradableItem(gradableItemId))
    {
      if (gradesStudent(grader, studentCourseUserId, studentGroups))
      {
        graderUserIds.add(grader.getUserId());
      }
    }
    return graderUserIds;
  }

  /**
   * @return the user ids of the column's graders who grade the group
   */
  public List<Id> loadAllForColumnAndGroup(Id gradableItemId, Id groupId)
  {
    List<Id> graderUserIds = new ArrayList<>();
    for (DelegatedGrader grader : loadAllByGradableItem(gradableItemId))
    {
      if (gradesGroup(grader, groupId))
      {
        graderUserIds.add(grader.getUserId());
      }
    }
    return graderUserIds;
  }

  /**
   * @param groupId the group of a group attempt, or null for an individual attempt
   * @return true when the user is a grader of the column who grades that student (or group)
   */
  public boolean isGraderConfiguredForUser(Id graderUserId, Id studentCourseUserId, Id gradableItemId, Id groupId)
  {
    // For a group attempt only the group decides, and studentCourseUserId is not used. For an
    // individual attempt group membership counts through GROUPS graders.
    List<Id> graders = (groupId != null) ? loadAllForColumnAndGroup(gradableItemId, groupId)
                                         : loadAllForColumnAndCourseUser(gradableItemId, studentCourseUserId);
    return graders.contains(graderUserId);
  }

  /**
   * @return true when the user is a grader of the column who grades somebody
   */
  public boolean userCanGradeDelegatedItem(Id graderUserId, Id gradableItemId)
  {
    for (DelegatedGrader grader : loadAllByGradableItem(gradableItemId))
    {
      // A NONE grader never counts, while an ALL grader counts even with no students assigned.
      if (grader.getUserId().equals(graderUserId) && grader.getType() != DelegatedGrader.GraderType.NONE)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * @param type the grader type to apply (the grader's own type, or the type it is being changed to)
   * @return the course memberships of the students the user grades on the column
   */
  public List<Id> getStudentCourseMembershipIdByGrader(Id graderUserId, Id courseId, Id gradableItemId,
                                                       DelegatedGrader.GraderType type)
  {
    Set<Id> students = new HashSet<>();
    // The type given is applied instead of the grader's stored type, so a pending type change can
    // be evaluated. ALL takes every student of the course without looking at the grader's records.
    // NONE or any other type gives an empty list.
    if (type == DelegatedGrader.GraderType.ALL)
    {
      students.addAll(new JdbcQueryHelper(COURSE_STUDENTS).setId(1, courseId).getAllIds(CourseMembership.DATA_TYPE));
    }
    else if (type == DelegatedGrader.GraderType.RANDOM || type == DelegatedGrader.GraderType.GROUPS)
    {
      for (DelegatedGrader grader : loadAllByGradableItem(gradableItemId))
      {
        // A user may have more than one grader record on the column, and every record's students
        // are combined.
        if (!grader.getUserId().equals(graderUserId))
        {
          continue;
        }
        for (DelegatedGraderUser user : DelegatedGraderUserDAO.get().loadAllByGrader(grader.getId()))
        {
          students.add(user.getCourseUserId());
        }
        if (type == DelegatedGrader.GraderType.GROUPS)
        {
          for (DelegatedGraderGroup group : DelegatedGraderGroupDAO.get().loadAllByGrader(grader.getId()))
          {
            students.addAll(new JdbcQueryHelper(GROUP_MEMBERS).setId(1, group.getGroupId())
                .getAllIds(CourseMembership.DATA_TYPE));
          }
        }
      }
    }
    // The set removes students reached both directly and through a group; the order is
    // unspecified.
    return new ArrayList<>(students);
  }

  /**
   * Makes the stored graders of the column match the given ones, with their groups and students.
   * Stored graders not given are deleted.
   */
  public void persist(Id gradableItemId, Collection<DelegatedGrader> graders)
  {
    // Stored graders are matched against the given ones with DelegatedGrader equality. The
    // students and groups of a dropped grader are cleared before its row is deleted.
    for (DelegatedGrader current : loadAllByGradableItem(gradableItemId))
    {
      if (!graders.contains(current))
      {
        DelegatedGraderUserDAO.get().persist(current.getId(), null);
        DelegatedGraderGroupDAO.get().persist(current.getId(), null);
        deleteById(current.getId());
      }
    }
    for (DelegatedGrader grader : graders)
    {
      // The column id is set before saving. The children get the grader id only after persist, so
      // new graders already have theirs.
      grader.setGradableItemId(gradableItemId);
      persist(grader);
      Set<DelegatedGraderUser> users = grader.getDelegatedUsers();
      if (users != null)
      {
        for (DelegatedGraderUser user : users)
        {
          user.setDelegatedGraderId(grader.getId());
        }
      }
      // A null set is passed through unchanged, the same call used above to clear a grader's
      // students.
      DelegatedGraderUserDAO.get().persist(grader.getId(), users);
      Set<DelegatedGraderGroup> groups = grader.getDelegatedGroups();
      if (groups != null)
      {
        for (DelegatedGraderGroup group : groups)
        {
          group.setDelegatedGraderId(grader.getId());
        }
      }
      DelegatedGraderGroupDAO.get().persist(grader.getId(), groups);
    }
  }

  /**
   * Deletes the user's grader records on all columns of the course, with their groups and students.
   */
  public void deleteByCourseAndGrader(Id courseId, Id graderUserId)
  {
    // This covers the user's grader records on every column of the course. Children are cleared
    // before each grader row is deleted.
    List<Id> graderIds = new JdbcQueryHelper(COURSE_GRADER).setId(1, courseId).setId(2, graderUserId)
        .getAllIds(DelegatedGrader.DATA_TYPE);
    for (Id graderId : graderIds)
    {
      DelegatedGraderUserDAO.get().persist(graderId, null);
      DelegatedGraderGroupDAO.get().persist(graderId, null);
      deleteById(graderId);
    }
  }

  private static boolean gradesStudent(DelegatedGrader grader, Id studentCourseUserId, Set<Id> studentGroups)
  {
    DelegatedGrader.GraderType type = grader.getType();
    if (type == DelegatedGrader.GraderType.ALL)
    {
      return true;
    }
    if (type == DelegatedGrader.GraderType.RANDOM || type == DelegatedGrader.GraderType.GROUPS)
    {
      // RANDOM and GROUPS graders both grade the students assigned to them directly. GROUPS
      // additionally grades the members of its groups.
      for (DelegatedGraderUser user : DelegatedGraderUserDAO.get().loadAllByGrader(grader.getId()))
      {
        if (user.getCourseUserId().equals(studentCourseUserId))
        {
          return true;
        }
      }
    }
    if (type == DelegatedGrader.GraderType.GROUPS)
    {
      for (DelegatedGraderGroup group : DelegatedGraderGroupDAO.get().loadAllByGrader(grader.getId()))
      {
        if (studentGroups.contains(group.getGroupId()))
        {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean gradesGroup(DelegatedGrader grader, Id groupId)
  {
    if (grader.getType() == DelegatedGrader.GraderType.ALL)
    {
      return true;
    }
    // A RANDOM grader never grades a group attempt, even when it holds members of that group.
    if (grader.getType() == DelegatedGrader.GraderType.GROUPS)
    {
      for (DelegatedGraderGroup group : DelegatedGraderGroupDAO.get().loadAllByGrader(grader.getId()))
      {
        if (group.getGroupId().equals(groupId))
        {
          return true;
        }
      }
    }
    return false;
  }
}
