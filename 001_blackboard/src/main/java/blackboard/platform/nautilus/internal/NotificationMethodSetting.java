package blackboard.platform.nautilus.internal;

/**
 * Settings of the notification methods (e-mail, SMS, ...) by kind of course and by tool.
 */
public final class NotificationMethodSetting
{
  /**
   * Holds only nested enums and is not instantiated.
   */
  private NotificationMethodSetting()
  {
  }

  /**
   * The kind of course a setting applies to.
   */
  public enum ContextType
  {
    COURSE, ORG
  }

  /**
   * Tools whose activity goes into the digest e-mail without a notification event of its own.
   */
  public enum NonEventMethodSetting
  {
    /**
     * Each constant pairs a source type with the event type under which the tool's user setting is
     * kept. EWS uses RULE; the others use UNREAD.
     */
    DISCUSSIONS("DF", "UNREAD"), EWS("EW", "RULE"), BLOGS("BL", "UNREAD"), JOURNALS("JN", "UNREAD");

    private final String _sourceType;
    private final String _eventType;

    NonEventMethodSetting(String sourceType, String eventType)
    {
      _sourceType = sourceType;
      _eventType = eventType;
    }

    /**
     * @return the source type under which the user's method setting of the tool is kept
     */
    public String getSourceType()
    {
      return _sourceType;
    }

    /**
     * @return the event type under which the user's method setting of the tool is kept
     */
    public String getEventType()
    {
      return _eventType;
    }
  }
}
