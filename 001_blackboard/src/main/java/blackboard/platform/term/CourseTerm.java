/*
 * A persistent record that links one course to one term, mapped by annotations to table
 * course_term. _termId is stored in term_pk1 and refers to Term, and _courseId is stored in
 * crsmain_pk1 and refers to Course.
 */
package blackboard.platform.term;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The assignment of a course to a term; a course belongs to at most one term.
 */
@Table("course_term")
public class CourseTerm extends AbstractIdentifiable
{
  /**
   * Typing key for ids of these records; CourseTermDAO uses it when building ids read from query
   * rows.
   */
  public static final DataType DATA_TYPE = new DataType(CourseTerm.class);

  @Column("term_pk1")
  @RefersTo(Term.class)
  private Id _termId;

  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  /**
   * Leaves both ids null until they are set.
   */
  public CourseTerm()
  {
  }

  public CourseTerm(Id termId, Id courseId)
  {
    _termId = termId;
    _courseId = courseId;
  }

  public Id getTermId()
  {
    return _termId;
  }

  public void setTermId(Id termId)
  {
    _termId = termId;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }
}
