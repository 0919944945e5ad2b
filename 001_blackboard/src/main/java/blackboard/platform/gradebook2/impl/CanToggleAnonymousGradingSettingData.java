package blackboard.platform.gradebook2.impl;

/**
 * Answer to whether a column's anonymous grading setting may be switched, and whether the column
 * already has attempts. Both flags start false.
 */
public class CanToggleAnonymousGradingSettingData
{
  private boolean _canToggle;
  private boolean _hasAttempts;

  public boolean isCanToggle()
  {
    return _canToggle;
  }

  public void setCanToggle(boolean canToggle)
  {
    _canToggle = canToggle;
  }

  public boolean isHasAttempts()
  {
    return _hasAttempts;
  }

  public void setHasAttempts(boolean hasAttempts)
  {
    _hasAttempts = hasAttempts;
  }
}
