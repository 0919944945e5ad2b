package blackboard.platform.messagequeue;

/**
 * A named queue: messages sent to it are delivered to the handler set on it, on whichever node
 * runs that handler.
 */
public interface MessageQueue
{
  /**
   * Puts a message on the queue.
   */
  void sendMessage(MessageQueueMessage message) throws MessageQueueException;

  /**
   * Sets the handler that processes this queue's messages, on one thread.
   *
   * @throws IllegalStateException if a handler is already set
   */
  void setMessageHandler(MessageQueueHandler handler) throws IllegalStateException, MessageQueueException;

  /**
   * Sets the handler; an exclusive handler is the only consumer the broker delivers to.
   */
  void setMessageHandler(MessageQueueHandler handler, boolean exclusive) throws IllegalStateException,
      MessageQueueException;

  /**
   * Sets the handler, run on the given number of threads.
   */
  void setMessageHandler(MessageQueueHandler handler, int count) throws IllegalStateException, MessageQueueException;

  /**
   * Stops and removes the handler, if one is set.
   */
  void removeMessageHandler();

  boolean getHasMessageHandler();

  /**
   * @return the name of the queue
   */
  String getIdentifier();
}
