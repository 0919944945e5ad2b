package blackboard.platform.gradebook2;

import blackboard.persist.impl.mapping.EnumValueMapping;

/**
 * The role of a file attached to an attempt: submitted by the student, or added by the grader as
 * private notes or as feedback comments.
 */
@EnumValueMapping(values = { "S", "N", "C" })
public enum AttemptFileType
{
  // Each code must also be listed in @EnumValueMapping above, or it cannot be mapped to and from
  // the column.
  STUDENT("S"),
  INSTRUCTOR_NOTES("N"),
  INSTRUCTOR_COMMENTS("C");

  private final String _dbValue;

  AttemptFileType(String dbValue)
  {
    _dbValue = dbValue;
  }

  /**
   * @return the code stored in the file type column
   */
  public String getDbValue()
  {
    return _dbValue;
  }

  /**
   * @return the one-letter folder under an attempt's directory that holds files of this type
   */
  public String getFolderName()
  {
    // For example, "S" gives the folder "s".
    return _dbValue.toLowerCase();
  }

  /**
   * @param dbValue the stored code
   * @return the matching type, or null for an unknown code
   */
  public static AttemptFileType fromDbValue(String dbValue)
  {
    for (AttemptFileType type : values())
    {
      // The constant's code is compared, so a null argument gives null rather than an exception.
      if (type._dbValue.equals(dbValue))
      {
        return type;
      }
    }
    return null;
  }
}
