package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.AttemptStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Criteria for finding the group attempts of a column: optionally by group, by submitting user and
 * by status. With manual grading on, attempts that still need grading are left out.
 */
public class GroupAttemptSearch
{
  private final Id _gradableItemId;
  private Id _groupId;
  private Id _userId;
  /**
   * Starts empty, so a search with no statuses set matches any status.
   */
  private List<AttemptStatus> _attemptStatusList = new ArrayList<>();
  private boolean _manualGrading;

  /**
   * @param gradableItemId the column; required
   */
  public GroupAttemptSearch(Id gradableItemId)
  {
    _gradableItemId = gradableItemId;
  }

  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  public Id getGroupId()
  {
    return _groupId;
  }

  public GroupAttemptSearch setGroupId(Id groupId)
  {
    // Setters return this so the criteria can be chained after the constructor.
    _groupId = groupId;
    return this;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public GroupAttemptSearch setUserId(Id userId)
  {
    _userId = userId;
    return this;
  }

  /**
   * @return the statuses to match; empty matches any status
   */
  public List<AttemptStatus> getAttemptStatusList()
  {
    return _attemptStatusList;
  }

  public GroupAttemptSearch setAttemptStatusList(List<AttemptStatus> attemptStatusList)
  {
    // null is replaced with a new empty list, so the getter never returns null. A non-null list is
    // kept by reference, not copied, so later changes by the caller affect this search.
    _attemptStatusList = (attemptStatusList != null) ? attemptStatusList : new ArrayList<>();
    return this;
  }

  public boolean isManualGrading()
  {
    return _manualGrading;
  }

  public GroupAttemptSearch setManualGrading(boolean manualGrading)
  {
    _manualGrading = manualGrading;
    return this;
  }
}
