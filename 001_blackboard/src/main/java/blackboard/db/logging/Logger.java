package blackboard.db.logging;

import java.io.Closeable;
import java.io.IOException;

/**
 * Where a command-line database job reports its progress: each message with its verbosity.
 */
public interface Logger extends Closeable
{
  /** How important a message is. */
  public enum Verbosity
  {
    /**
     * Listed from most to least important.
     */
    Error, Warning, Info, Debug
  }

  /**
   * Writes one message.
   */
  void log( String message, Verbosity verbosity );

  /**
   * Flushes and releases the target.
   */
  @Override
  void close() throws IOException;
}
