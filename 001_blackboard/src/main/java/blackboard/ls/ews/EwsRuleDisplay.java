package blackboard.ls.ews;

/**
 * An early-warning rule as a notification digest shows it: the rule's name and how many people it
 * warned about.
 */
public class EwsRuleDisplay
{
  private final String _ruleName;
  private final int _warnedCount;

  /**
   * Values are kept as given; a null name or a negative count is not checked.
   */
  public EwsRuleDisplay(String ruleName, int warnedCount)
  {
    _ruleName = ruleName;
    _warnedCount = warnedCount;
  }

  public String getRuleName()
  {
    return _ruleName;
  }

  public int getWarnedCount()
  {
    return _warnedCount;
  }
}
