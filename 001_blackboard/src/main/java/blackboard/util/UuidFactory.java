package blackboard.util;

import java.util.UUID;

/**
 * Makes random (version 4) UUIDs.
 */
public final class UuidFactory
{
  private UuidFactory()
  {
  }

  /**
   * @return a new UUID as 32 lower-case hex digits, without dashes
   */
  public static String createUuid()
  {
    // The 36-character form minus its 4 dashes leaves 32 hex digits.
    return UUID.randomUUID().toString().replace("-", "");
  }

  /**
   * @return a new UUID in the standard dashed form, e.g. "123e4567-e89b-42d3-a456-426614174000"
   */
  public static String createFormattedUuid()
  {
    return UUID.randomUUID().toString();
  }
}
