package blackboard.platform.messagequeue;

/**
 * Platform service that hands out the message queues, one per identifier.
 */
public interface MessageQueueService
{
  /**
   * Returns the queue with this identifier, creating it on first use.
   */
  MessageQueue getQueue(String identifier) throws MessageQueueException;
}
