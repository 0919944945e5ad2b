package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.AttemptStatus;

/**
 * Links a student (course membership) to one staged attempt of a delegated grader, with the state
 * of that staged grading.
 */
public class StudentToStagedAttemptLookupItem
{
  private Id _courseMembershipId;
  private Id _stagedAttemptId;
  private boolean _groupStagedAttempt;
  private AttemptStatus _status;
  /**
   * Boxed so the flag can stay unset; isDraftGraded reads an unset flag as false.
   */
  private Boolean _draftGraded;

  public Id getCourseMembershipId()
  {
    return _courseMembershipId;
  }

  public void setCourseMembershipId(Id courseMembershipId)
  {
    _courseMembershipId = courseMembershipId;
  }

  public Id getStagedAttemptId()
  {
    return _stagedAttemptId;
  }

  public void setStagedAttemptId(Id stagedAttemptId)
  {
    _stagedAttemptId = stagedAttemptId;
  }

  public boolean isGroupStagedAttempt()
  {
    return _groupStagedAttempt;
  }

  public void setIsGroupStagedAttempt(boolean groupStagedAttempt)
  {
    _groupStagedAttempt = groupStagedAttempt;
  }

  public AttemptStatus getStatus()
  {
    return _status;
  }

  public void setStatus(AttemptStatus status)
  {
    _status = status;
  }

  public boolean isDraftGraded()
  {
    return Boolean.TRUE.equals(_draftGraded);
  }

  public void setIsDraftGraded(Boolean draftGraded)
  {
    _draftGraded = draftGraded;
  }

  /**
   * @return true when the grader has finished (completed) or saved a draft grade for the attempt
   */
  public boolean isGradedOrDraftGraded()
  {
    // A saved draft counts whatever the status; otherwise only COMPLETED counts, and a null status
    // never does.
    return isDraftGraded() || (_status != null && _status == AttemptStatus.COMPLETED);
  }
}
