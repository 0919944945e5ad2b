package blackboard.platform.collab;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;

import java.util.Objects;

/**
 * Identifies the gradable object of a collaborative tool (blog, journal, wiki, ...): the course,
 * the group for group tools, and the tool's grade handle.
 */
public class CollabObject
{
  private final Id _courseId;
  private final Id _groupId;
  private final String _gradeHandle;

  public CollabObject(Id courseId, Id groupId, String gradeHandle)
  {
    _courseId = courseId;
    _groupId = groupId;
    _gradeHandle = gradeHandle;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  /**
   * @return the group of a group tool, or null
   */
  public Id getGroupId()
  {
    return _groupId;
  }

  /**
   * @return the handle that links the tool to its gradebook column
   */
  public String getGradeHandle()
  {
    return _gradeHandle;
  }

  /**
   * @return true for a tool that belongs to a group
   */
  public boolean isGroup()
  {
    // When Id.isValid rejects the group id, this is treated as a course-level tool, even if the
    // field is set.
    return Id.isValid(_groupId);
  }

  /**
   * Loads the gradebook column of the tool: the course's item whose link reference is the grade
   * handle.
   *
   * @return the item, or null when the tool has no column
   */
  public GradableItem loadGradableItem()
  {
    // Bypasses the gradebook security checks, so the item loads regardless of the current user.
    // Callers must enforce access themselves.
    return GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck()
        .getGradebookItemWithoutSecurityCheck(_courseId, _gradeHandle);
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof CollabObject))
    {
      return false;
    }
    CollabObject other = (CollabObject) o;
    // Equality uses all three fields and tolerates nulls; it must stay aligned with hashCode.
    return Objects.equals(_courseId, other._courseId) && Objects.equals(_groupId, other._groupId)
           && Objects.equals(_gradeHandle, other._gradeHandle);
  }

  @Override
  public int hashCode()
  {
    // Hashes the same three fields that equals compares.
    return Objects.hash(_courseId, _groupId, _gradeHandle);
  }
}
