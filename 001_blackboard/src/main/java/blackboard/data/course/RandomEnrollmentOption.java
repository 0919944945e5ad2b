package blackboard.data.course;

/**
 * How the members of a course are spread at random over a new group set: either into a given
 * number of groups, or into groups of a given size.
 */
public class RandomEnrollmentOption
{
  /** What the count of the option means. */
  public enum Mode
  {
    /** The count is the number of groups; members are spread evenly over them. */
    NUMBER_OF_GROUPS,
    /** The count is the number of members per group; as many groups are made as needed. */
    MEMBERS_PER_GROUP
  }

  private final Mode _mode;
  private final int _count;

  /**
   * @param mode what the count means
   * @param count number of groups or of members per group; at least 1
   */
  public RandomEnrollmentOption(Mode mode, int count)
  {
    if (null == mode)
    {
      throw new IllegalArgumentException("Missing mode");
    }
    // A count of at least 1 also keeps getGroupCount from dividing by zero.
    if (count < 1)
    {
      throw new IllegalArgumentException("Count must be at least 1: " + count);
    }
    _mode = mode;
    _count = count;
  }

  public Mode getMode()
  {
    return _mode;
  }

  public int getCount()
  {
    return _count;
  }

  /**
   * @param memberCount number of members to enroll
   * @return number of groups to create for that many members (at least one)
   */
  public int getGroupCount(int memberCount)
  {
    if (_mode == Mode.NUMBER_OF_GROUPS)
    {
      // The member count is ignored here, so there can be more groups than members.
      return _count;
    }
    // This is ceiling division: 10 members at 3 per group give (10 + 2) / 3 = 4 groups. No members
    // gives 0, which is raised to 1.
    return Math.max(1, (memberCount + _count - 1) / _count);
  }
}
