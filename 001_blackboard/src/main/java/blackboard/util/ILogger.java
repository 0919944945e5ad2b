package blackboard.util;

/**
 * Something that writes its own messages and errors to a log.
 */
public interface ILogger
{
  /**
   * Logs an informational message.
   */
  void logMsg(String message);

  /**
   * Logs an error with its exception (which may be null).
   */
  void logErr(String message, Exception e);
}
