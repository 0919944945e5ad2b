/*
 * An immutable value naming one changed grade by its column, grade row and course membership.
 * equals and hashCode cover all three ids, so equal instances collapse in sets and act as the same
 * map key.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;

import java.util.Objects;

/**
 * Names one grade changed by a gradebook import: the column, the grade row and the student.
 */
public class SimpleGradeInfo
{
  private final Id _itemId;
  private final Id _gradeId;
  private final Id _courseUserId;

  public SimpleGradeInfo(Id itemId, Id gradeId, Id courseUserId)
  {
    _itemId = itemId;
    _gradeId = gradeId;
    _courseUserId = courseUserId;
  }

  public Id getItemId()
  {
    return _itemId;
  }

  public Id getGradeId()
  {
    return _gradeId;
  }

  public Id getCourseUserId()
  {
    return _courseUserId;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof SimpleGradeInfo))
    {
      return false;
    }
    SimpleGradeInfo other = (SimpleGradeInfo) o;
    // Objects.equals treats two null ids as equal, so instances with the same missing id still
    // match.
    return Objects.equals(_itemId, other._itemId) && Objects.equals(_gradeId, other._gradeId)
           && Objects.equals(_courseUserId, other._courseUserId);
  }

  @Override
  public int hashCode()
  {
    // Hashes the same three fields that equals compares, keeping the two consistent.
    return Objects.hash(_itemId, _gradeId, _courseUserId);
  }
}
