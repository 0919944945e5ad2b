package blackboard.platform.log.impl;

import blackboard.base.InitializationException;
import blackboard.platform.log.Log;

/**
 * A log whose entries are queued and written by a {@link LogSink} that drains the queue.
 */
public interface QueuableLog extends Log
{
  /** Starts the sink; entries logged from now on are written. */
  void open() throws InitializationException;

  /** Flushes and stops the sink; the log cannot be opened again. */
  void close();

  /** @return true until the log is closed */
  boolean isOpen();

  /** Writes out what the sink holds. */
  void flush();

  /** Stops the sink for a while (for example to move the file); entries keep being queued. */
  void pause() throws InitializationException;

  /** Starts the sink again after {@link #pause()}. */
  void unpause() throws InitializationException;

  /** @return the number of entries waiting to be written */
  int numMessagesInQueue();

  /** Queues an entry. */
  void addEntry(LogEntry entry);

  /**
   * Takes the next entry off the queue, waiting a short while when the queue is empty.
   *
   * @return the entry, or null when none came
   */
  LogEntry removeNextMessage() throws InterruptedException;

  /** Wakes the threads waiting in {@link #removeNextMessage()} so that they can stop. */
  void shutdown();
}
