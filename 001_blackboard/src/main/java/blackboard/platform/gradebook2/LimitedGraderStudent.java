/*
 * Maps one row of limited_grader_student, linking a grader's course membership to a student's
 * course membership; both are plain Ids set through the constructor or setters, with no checks on
 * them.
 */
package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.CourseMembership;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * One student a limited grader may grade: a pair of course memberships of the same course.
 */
@Table("limited_grader_student")
public class LimitedGraderStudent extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(LimitedGraderStudent.class);

  /**
   * RefersTo ties this column to CourseMembership, as it does for the student column below.
   */
  @Column("grader_course_users_pk1")
  @RefersTo(CourseMembership.class)
  private Id _graderCourseUserId;

  @Column("student_course_users_pk1")
  @RefersTo(CourseMembership.class)
  private Id _studentCourseUserId;

  /**
   * Leaves both ids null until they are set.
   */
  public LimitedGraderStudent()
  {
  }

  /**
   * Argument order matters: grader first, then student; both have the type Id, so swapping them
   * still compiles.
   */
  public LimitedGraderStudent(Id graderCourseUserId, Id studentCourseUserId)
  {
    _graderCourseUserId = graderCourseUserId;
    _studentCourseUserId = studentCourseUserId;
  }

  public Id getGraderCourseUserId()
  {
    return _graderCourseUserId;
  }

  public void setGraderCourseUserId(Id graderCourseUserId)
  {
    _graderCourseUserId = graderCourseUserId;
  }

  public Id getStudentCourseUserId()
  {
    return _studentCourseUserId;
  }

  public void setStudentCourseUserId(Id studentCourseUserId)
  {
    _studentCourseUserId = studentCourseUserId;
  }
}
