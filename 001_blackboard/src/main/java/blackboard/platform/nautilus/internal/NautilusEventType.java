package blackboard.platform.nautilus.internal;

import java.util.Objects;

/**
 * A kind of notification a dashboard view shows: a source (tool) type and one of its event types,
 * written "SOURCE:EVENT" (e.g. "AS:DUE"). "SOURCE" alone or "SOURCE:*" means every event of the
 * source.
 */
public final class NautilusEventType
{
  /** Stands for every event type of a source. */
  public static final String ANY_EVENT = "*";

  private final String _sourceType;
  private final String _eventType;

  public NautilusEventType(String sourceType, String eventType)
  {
    // A blank source type is rejected, so every instance names a source.
    if (sourceType == null || sourceType.trim().isEmpty())
    {
      throw new IllegalArgumentException("A source type is required");
    }
    _sourceType = sourceType.trim();
    // A null or blank event means every event. For example, (" AS ", null) becomes AS:*.
    _eventType = eventType == null || eventType.trim().isEmpty() ? ANY_EVENT : eventType.trim();
  }

  /**
   * @param value "SOURCE:EVENT", "SOURCE:*" or "SOURCE"
   * @throws IllegalArgumentException when the value has no source type
   */
  public static NautilusEventType fromString(String value)
  {
    if (value == null)
    {
      throw new IllegalArgumentException("No event type");
    }
    // Split at the first colon only. "AS:DUE:X" gives event "DUE:X", "AS:" gives AS:*, and ":DUE"
    // throws for lack of a source type.
    int colon = value.indexOf(':');
    return colon < 0 ? new NautilusEventType(value, ANY_EVENT)
                     : new NautilusEventType(value.substring(0, colon), value.substring(colon + 1));
  }

  public String getSourceType()
  {
    return _sourceType;
  }

  /**
   * @return the event type, or {@link #ANY_EVENT}
   */
  public String getEventType()
  {
    return _eventType;
  }

  /**
   * @return true when a notification of this source and event type is of this kind
   */
  public boolean matches(String sourceType, String eventType)
  {
    // The match is exact and case-sensitive. The arguments are not trimmed, so " AS" never
    // matches. A null event type matches only a wildcard.
    return _sourceType.equals(sourceType) && (ANY_EVENT.equals(_eventType) || _eventType.equals(eventType));
  }

  @Override
  public boolean equals(Object o)
  {
    // "AS" and "AS:*" are equal, because both store "*" as the event.
    return o instanceof NautilusEventType && _sourceType.equals(((NautilusEventType) o)._sourceType)
           && _eventType.equals(((NautilusEventType) o)._eventType);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(_sourceType, _eventType);
  }

  @Override
  public String toString()
  {
    return _sourceType + ":" + _eventType;
  }
}
