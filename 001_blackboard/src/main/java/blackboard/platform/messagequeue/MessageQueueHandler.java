package blackboard.platform.messagequeue;

/**
 * Processes the messages taken from a queue. A handler that throws has its message put back on the
 * end of the queue, up to the configured number of retries.
 */
public interface MessageQueueHandler
{
  /**
   * @param message the message taken from the queue
   * @throws Exception if the message could not be processed
   */
  void onMessage(MessageQueueMessage message) throws Exception;
}
