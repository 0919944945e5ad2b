package blackboard.platform.gradebook2;

import blackboard.persist.impl.mapping.EnumValueMapping;

/**
 * Whether the feedback of the delegated graders (their staged grading) is shown to the student.
 */
@EnumValueMapping(values = { "Y", "N" })
public enum ShowStagedFeedbackMode
{
  // Each code must match the value list in @EnumValueMapping.
  SHOW_ALL("Y"),
  NONE("N");

  private final String _dbValue;

  ShowStagedFeedbackMode(String dbValue)
  {
    _dbValue = dbValue;
  }

  /**
   * @return the code stored in the show_staged_feedback column
   */
  public String getDbValue()
  {
    return _dbValue;
  }

  /**
   * @param dbValue the stored code
   * @return the matching mode; null or an unknown code gives the default SHOW_ALL
   */
  public static ShowStagedFeedbackMode fromDbValue(String dbValue)
  {
    for (ShowStagedFeedbackMode mode : values())
    {
      if (mode._dbValue.equals(dbValue))
      {
        return mode;
      }
    }
    // Unlike ReconciliationMode, null or an unknown code never yields null. It falls back to
    // SHOW_ALL, so feedback is shown.
    return SHOW_ALL;
  }
}
