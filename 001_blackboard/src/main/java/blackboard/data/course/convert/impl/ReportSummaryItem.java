package blackboard.data.course.convert.impl;

/**
 * One line of a conversion report summary: a message category type and how many messages of it
 * did not succeed.
 */
public class ReportSummaryItem
{
  /**
   * Both fields are final, so an item cannot change after it is made.
   */
  private final String _messageType;
  private final long _count;

  public ReportSummaryItem(String messageType, long count)
  {
    _messageType = messageType;
    _count = count;
  }

  public String getMessageType()
  {
    return _messageType;
  }

  public long getCount()
  {
    return _count;
  }

  @Override
  public String toString()
  {
    // For example, type "CONTENT" with 3 messages prints as "CONTENT: 3".
    return _messageType + ": " + _count;
  }
}
