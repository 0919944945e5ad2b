package blackboard.platform.gradebook2;

import blackboard.persist.impl.mapping.EnumValueMapping;

/**
 * How the staged grades of several delegated graders are reconciled into the final grade of an
 * attempt. CUSTOM means a person with the reconcile privilege enters the grade; the other modes are
 * computed from the staged grades.
 */
@EnumValueMapping(values = { "C", "A", "H", "L" })
public enum ReconciliationMode
{
  // Each code must match the value list in @EnumValueMapping.
  CUSTOM("C"),
  AVERAGE("A"),
  HIGHEST("H"),
  LOWEST("L");

  private final String _dbValue;

  ReconciliationMode(String dbValue)
  {
    _dbValue = dbValue;
  }

  /**
   * @return the code stored in the reconciliation_mode column
   */
  public String getDbValue()
  {
    return _dbValue;
  }

  /**
   * @param dbValue the stored code
   * @return the matching mode, or null for null or an unknown code (not reconciled)
   */
  public static ReconciliationMode fromDbValue(String dbValue)
  {
    for (ReconciliationMode mode : values())
    {
      // Calling equals on the constant's code means a null argument gives no exception and falls
      // through to null.
      if (mode._dbValue.equals(dbValue))
      {
        return mode;
      }
    }
    return null;
  }
}
