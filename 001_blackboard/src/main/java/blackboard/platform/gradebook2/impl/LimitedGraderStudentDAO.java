/*
 * Stores which students each limited grader may grade, as rows that pair the grader's course
 * membership with a student's. Rows can be read for one grader through the mapped query, or for a
 * whole course as a map grouped by grader. Permission checks are COUNT queries, and
 * replaceStudentsForGrader rewrites a grader's whole set.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.LimitedGraderStudent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data access for the students that limited graders may grade.
 */
public class LimitedGraderStudentDAO extends SimpleDAO<LimitedGraderStudent>
{
  /**
   * Only the grader's membership is tied to the course; the student side is taken as stored.
   */
  private static final String BY_COURSE =
      "SELECT lgs.grader_course_users_pk1, lgs.student_course_users_pk1 FROM limited_grader_student lgs"
      + " JOIN course_users cu ON cu.pk1 = lgs.grader_course_users_pk1 WHERE cu.crsmain_pk1 = ?";

  /**
   * Any count above zero means the pair exists, so a duplicate row still answers true.
   */
  private static final String CAN_GRADE_STUDENT =
      "SELECT COUNT(*) FROM limited_grader_student WHERE grader_course_users_pk1 = ? AND student_course_users_pk1 = ?";

  /**
   * Counts the grader's students who are members of the group, so one member is enough to allow
   * grading the group.
   */
  private static final String CAN_GRADE_GROUP =
      "SELECT COUNT(*) FROM limited_grader_student lgs JOIN group_users gu ON gu.course_users_pk1 = lgs.student_course_users_pk1"
      + " WHERE lgs.grader_course_users_pk1 = ? AND gu.groups_pk1 = ?";

  private static final String DELETE_FOR_GRADER = "DELETE FROM limited_grader_student WHERE grader_course_users_pk1 = ?";

  private LimitedGraderStudentDAO()
  {
    super(LimitedGraderStudent.class, "Grade");
  }

  public static LimitedGraderStudentDAO get()
  {
    return new LimitedGraderStudentDAO();
  }

  /**
   * @return the students the grader may grade
   */
  public List<LimitedGraderStudent> loadByGraderCourseUserId(Id graderCourseUserId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("graderCourseUserId", graderCourseUserId);
    return getDAOSupport().loadList(q);
  }

  /**
   * @return grader course membership to the course memberships of the students it may grade
   */
  public Map<Id, List<Id>> getStudentsByGraderId(Id courseId)
  {
    Map<Id, List<Id>> result = new HashMap<>();
    // computeIfAbsent creates a grader's list on that grader's first row. Example: rows (G1,S1),
    // (G1,S2) and (G2,S3) give {G1:[S1,S2], G2:[S3]}. Graders with no rows are absent from the
    // map, not mapped to empty lists.
    new JdbcQueryHelper(BY_COURSE).setId(1, courseId).forEach(row -> result
        .computeIfAbsent(row.getId(1, CourseMembership.DATA_TYPE), k -> new ArrayList<>())
        .add(row.getId(2, CourseMembership.DATA_TYPE)));
    return result;
  }

  public boolean canGradeStudent(Id graderCourseUserId, Id studentCourseUserId)
  {
    // getFirstLong falls back to 0 when no value is read, and the null check covers a null result.
    Long count = new JdbcQueryHelper(CAN_GRADE_STUDENT).setId(1, graderCourseUserId).setId(2, studentCourseUserId)
        .getFirstLong(0L);
    return count != null && count > 0;
  }

  /**
   * @return true when the grader may grade at least one member of the group
   */
  public boolean canGradeGroup(Id graderCourseUserId, Id groupId)
  {
    Long count = new JdbcQueryHelper(CAN_GRADE_GROUP).setId(1, graderCourseUserId).setId(2, groupId).getFirstLong(0L);
    return count != null && count > 0;
  }

  /**
   * Replaces the students of the grader with the given ones.
   */
  public void replaceStudentsForGrader(Id graderCourseUserId, List<Id> studentCourseUserIds)
  {
    // Existing rows are deleted first, so the list replaces them rather than adding to them. A
    // null or empty list leaves the grader with no students.
    new JdbcQueryHelper(DELETE_FOR_GRADER).setId(1, graderCourseUserId).executeUpdate();
    if (studentCourseUserIds != null)
    {
      for (Id studentId : studentCourseUserIds)
      {
        persist(new LimitedGraderStudent(graderCourseUserId, studentId));
      }
    }
  }
}
