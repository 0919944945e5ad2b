package blackboard.platform.gradebook2.impl;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.intl.LocalizationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the course members shown in the grade center (course memberships with their user details)
 * and keeps the grade center's list of hidden students.
 */
public class CourseUserInformationDAO
{
  /**
   * The column order here fixes the indexes read in load(): 1 to 7 are membership fields, 8 to 14
   * user fields, 15 to 17 role and child course names. The left joins give nulls when the role or
   * child course has no row.
   */
  private static final String SELECT =
      "SELECT cu.pk1, cu.users_pk1, cu.crsmain_pk1, cu.role, cu.available_ind, cu.last_access_date,"
      + " cu.child_crsmain_pk1, u.user_id, u.firstname, u.lastname, u.student_id, u.email, u.available_ind,"
      + " u.dtmodified, cr.course_name, cr.org_name, cc.course_name"
      + " FROM course_users cu"
      + " JOIN users u ON u.pk1 = cu.users_pk1"
      + " LEFT JOIN course_roles cr ON cr.course_role = cu.role"
      + " LEFT JOIN course_main cc ON cc.pk1 = cu.child_crsmain_pk1";

  /**
   * Must be appended last. user_id breaks ties between users with the same name.
   */
  private static final String ORDER = " ORDER BY u.lastname, u.firstname, u.user_id";

  /**
   * Starts with " AND", so it must follow a WHERE clause; it keeps only memberships and users
   * whose row_status is 0.
   */
  private static final String ACTIVE = " AND cu.row_status = 0 AND u.row_status = 0";

  private static final String STUDENTS = SELECT + " WHERE cu.crsmain_pk1 = ? AND cu.role = 'S'" + ACTIVE;

  private static final String STUDENTS_OF_LIMITED_GRADER = SELECT
      + " JOIN limited_grader_student lgs ON lgs.student_course_users_pk1 = cu.pk1"
      + " WHERE lgs.grader_course_users_pk1 = ? AND cu.role = 'S'" + ACTIVE;

  /**
   * Every role other than 'S' counts as teaching.
   */
  private static final String TEACHING_ROLES = SELECT + " WHERE cu.crsmain_pk1 = ? AND cu.role <> 'S'" + ACTIVE;

  private static final String POTENTIAL_LIMITED_GRADERS =
      SELECT + " WHERE cu.crsmain_pk1 = ? AND cu.role IN ('P', 'T', 'G')" + ACTIVE;

  /**
   * No row_status filter, so an inactive membership is still found.
   */
  private static final String BY_ID = SELECT + " WHERE cu.pk1 = ?";

  private static final String HIDDEN_IDS =
      "SELECT h.course_users_pk1 FROM gradebook_hidden_student h"
      + " JOIN course_users cu ON cu.pk1 = h.course_users_pk1 WHERE cu.crsmain_pk1 = ?";

  /**
   * Limited to the course through its memberships.
   */
  private static final String SHOW_ALL =
      "DELETE FROM gradebook_hidden_student WHERE course_users_pk1 IN"
      + " (SELECT pk1 FROM course_users WHERE crsmain_pk1 = ?)";

  private static final String SHOW = "DELETE FROM gradebook_hidden_student WHERE course_users_pk1 = ?";

  /**
   * The id is bound twice. The NOT EXISTS guard keeps one row per member, so hiding an already
   * hidden student inserts nothing and returns 0.
   */
  private static final String HIDE =
      "INSERT INTO gradebook_hidden_student (course_users_pk1) SELECT ? WHERE NOT EXISTS"
      + " (SELECT 1 FROM gradebook_hidden_student WHERE course_users_pk1 = ?)";

  private static final String INSTRUCTOR_ROLE_NAME = "SELECT course_name FROM course_roles WHERE course_role = 'P'";

  public static CourseUserInformationDAO get()
  {
    return new CourseUserInformationDAO();
  }

  /**
   * @param courseMembershipId a course membership id
   * @return the member, or null when there is no such membership
   */
  public CourseUserInformation getStudent(Id courseMembershipId)
  {
    List<CourseUserInformation> list = load(new JdbcQueryHelper(BY_ID).setId(1, courseMembershipId));
    return list.isEmpty() ? null : list.get(0);
  }

  /**
   * @return the active students of the course, ordered by name
   */
  public List<CourseUserInformation> getStudentList(Id courseId)
  {
    return load(new JdbcQueryHelper(STUDENTS + ORDER).setId(1, courseId));
  }

  /**
   * @param courseMembershipIds when not empty, only these memberships are kept
   * @return the active students of the course, ordered by name
   */
  public List<CourseUserInformation> getStudentList(Id courseId, List<Id> courseMembershipIds)
  {
    return filter(getStudentList(courseId), courseMembershipIds);
  }

  /**
   * @param graderCourseMembershipId the limited grader's course membership
   * @return the students the limited grader may grade
   */
  public List<CourseUserInformation> getStudentListByLimitedGrader(Id graderCourseMembershipId)
  {
    return load(new JdbcQueryHelper(STUDENTS_OF_LIMITED_GRADER + ORDER).setId(1, graderCourseMembershipId));
  }

  public List<CourseUserInformation> getStudentListByLimitedGrader(Id graderCourseMembershipId,
                                                                   List<Id> courseMembershipIds)
  {
    return filter(getStudentListByLimitedGrader(graderCourseMembershipId), courseMembershipIds);
  }

  /**
   * @return the members of the course in a teaching (non-student) role
   */
  public List<CourseUserInformation> getTeachingRoleList(Id courseId)
  {
    return load(new JdbcQueryHelper(TEACHING_ROLES + ORDER).setId(1, courseId));
  }

  /**
   * @return the members who may be made limited graders: instructors, teaching assistants and graders
   */
  public List<CourseUserInformation> getPotentialLimitedGraders(Id courseId)
  {
    return load(new JdbcQueryHelper(POTENTIAL_LIMITED_GRADERS + ORDER).setId(1, courseId));
  }

  /**
   * @return the localized name of the instructor course role
   */
  public String getInsName()
  {
    String name = new JdbcQueryHelper(INSTRUCTOR_ROLE_NAME).getFirstString(null);
    // Null when no instructor role row exists; otherwise the stored name is used as a key into the
    // course_roles bundle.
    return (name == null) ? null : LocalizationUtil.getBundleString("course_roles", name);
  }

  /**
   * @return the course memberships hidden from the grade center grid
   */
  public List<Id> getHiddenUserIds(Id courseId)
  {
    List<Id> ids = new ArrayList<>();
    for (Id id : new JdbcQueryHelper(HIDDEN_IDS).setId(1, courseId).getAllIds(CourseMembership.DATA_TYPE))
    {
      // Loaded with the course membership data type, then passed through fixDataType like the ids
      // in filter().
      ids.add(CourseUserInformation.fixDataType(id));
    }
    return ids;
  }

  /**
   * Shows every student of the course in the grade center again.
   */
  public int showAllStudents(Id courseId)
  {
    return new JdbcQueryHelper(SHOW_ALL).setId(1, courseId).executeUpdate();
  }

  /**
   * Shows one student in the grade center again.
   *
   * @return the number of rows changed
   */
  public int showStudent(Id courseMembershipId)
  {
    return new JdbcQueryHelper(SHOW).setId(1, courseMembershipId).executeUpdate();
  }

  /**
   * Hides one student from the grade center grid.
   *
   * @return the number of rows changed (0 when already hidden)
   */
  public int hideStudent(Id courseMembershipId)
  {
    return new JdbcQueryHelper(HIDE).setId(1, courseMembershipId).setId(2, courseMembershipId).executeUpdate();
  }

  private static List<CourseUserInformation> filter(List<CourseUserInformation> users, Collection<Id> courseMembershipIds)
  {
    // A null or empty id list means no filtering: every user is returned.
    if (courseMembershipIds == null || courseMembershipIds.isEmpty())
    {
      return users;
    }
    Set<Id> wanted = new HashSet<>();
    for (Id id : courseMembershipIds)
    {
      // Wanted ids go through fixDataType before they are matched against the ids load() builds
      // with CourseUserInformation.DATA_TYPE.
      wanted.add(CourseUserInformation.fixDataType(id));
    }
    List<CourseUserInformation> result = new ArrayList<>();
    for (CourseUserInformation user : users)
    {
      // Keeps the order of the loaded list, not the order of the ids given.
      if (wanted.contains(user.getId()))
      {
        result.add(user);
      }
    }
    return result;
  }

  private static List<CourseUserInformation> load(JdbcQueryHelper query)
  {
    List<CourseUserInformation> result = new ArrayList<>();
    query.forEach(row -> {
      CourseUserInformation info = new CourseUserInformation();
      info.setId(row.getId(1, CourseUserInformation.DATA_TYPE));
      info.setUserId(row.getId(2, User.DATA_TYPE));
      info.setCourseId(row.getId(3, Course.DATA_TYPE));
      info.setRole(row.getString(4));
      info.setAvailable(row.getYesNo(5, true));
      info.setLastAccessDate(row.getCalendar(6));
      info.setChildCourseId(row.getId(7, Course.DATA_TYPE));
      info.setUserName(row.getString(8));
      info.setFirstName(row.getString(9));
      info.setLastName(row.getString(10));
      info.setStudentId(row.getString(11));
      info.setEmail(row.getString(12));
      info.setUserAvailable(row.getYesNo(13, true));
      java.util.Calendar modified = row.getCalendar(14);
      info.setLastModifyTime(modified == null ? null : modified.getTime());
      String courseRole = row.getString(15);
      String orgRole = row.getString(16);
      // Stored role names are bundle keys. A membership whose role has no course_roles row gets a
      // null name.
      info.setCourseRoleName(courseRole == null ? null : LocalizationUtil.getBundleString("course_roles", courseRole));
      info.setOrgRoleName(orgRole == null ? null : LocalizationUtil.getBundleString("course_roles", orgRole));
      info.setChildCourseName(row.getString(17));
      result.add(info);
    });
    return result;
  }
}
