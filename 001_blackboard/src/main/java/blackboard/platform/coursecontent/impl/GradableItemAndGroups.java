package blackboard.platform.coursecontent.impl;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.GradebookManagerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A gradable item with the course groups its content is assigned to.
 */
public class GradableItemAndGroups
{
  private final Id _gradableItemId;
  /**
   * Kept in insertion order; adding the same group twice keeps both entries.
   */
  private final List<Id> _groupIds = new ArrayList<>();

  public GradableItemAndGroups(Id gradableItemId)
  {
    _gradableItemId = gradableItemId;
  }

  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  public void addGroupId(Id groupId)
  {
    _groupIds.add(groupId);
  }

  public List<Id> getGroupIds()
  {
    // Read-only view over the live list, so later addGroupId calls show through it.
    return Collections.unmodifiableList(_groupIds);
  }

  /**
   * Brings the attendance of the item's grade center column in line with the members of its groups.
   */
  public void sync()
  {
    GradebookManagerFactory.getGradeManagerWithoutSecurityCheck().syncAttendanceWithGroups(_gradableItemId, _groupIds);
  }
}
