package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.CourseMembership;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Objects;

/**
 * One student (course membership) assigned to a delegated grader. Two entries are equal when they
 * link the same grader and the same student, whether stored or not.
 */
@Table("delegated_grader_user")
public class DelegatedGraderUser extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(DelegatedGraderUser.class);

  @Column("delegated_grader_pk1")
  @RefersTo(DelegatedGrader.class)
  private Id _delegatedGraderId;

  @Column("course_users_pk1")
  @RefersTo(CourseMembership.class)
  private Id _courseUserId;

  /**
   * False by default, so a new entry is not fixed unless set.
   */
  @Column("fixed_user_ind")
  private boolean _fixedUser;

  public Id getDelegatedGraderId()
  {
    return _delegatedGraderId;
  }

  public void setDelegatedGraderId(Id delegatedGraderId)
  {
    _delegatedGraderId = delegatedGraderId;
  }

  public Id getCourseUserId()
  {
    return _courseUserId;
  }

  public void setCourseUserId(Id courseUserId)
  {
    _courseUserId = courseUserId;
  }

  /**
   * @return true when the student was chosen by hand and is kept when random graders are redistributed
   */
  public boolean isFixedUser()
  {
    return _fixedUser;
  }

  public void setFixedUser(boolean fixedUser)
  {
    _fixedUser = fixedUser;
  }

  /**
   * The boxed overload accepts nullable values.
   */
  public void setFixedUser(Boolean fixedUser)
  {
    // Null counts as false instead of failing on unboxing.
    _fixedUser = Boolean.TRUE.equals(fixedUser);
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof DelegatedGraderUser))
    {
      return false;
    }
    DelegatedGraderUser other = (DelegatedGraderUser) o;
    // The fixed flag is left out, so a fixed and an unfixed entry for the same grader and student
    // are equal. A set keeps only one of them.
    return Objects.equals(_delegatedGraderId, other._delegatedGraderId)
           && Objects.equals(_courseUserId, other._courseUserId);
  }

  @Override
  public int hashCode()
  {
    // Hashes the same fields as equals. The fixed flag must stay out of both.
    return Objects.hash(_delegatedGraderId, _courseUserId);
  }
}
