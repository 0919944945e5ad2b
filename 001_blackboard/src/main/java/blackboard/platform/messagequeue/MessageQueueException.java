package blackboard.platform.messagequeue;

/**
 * Thrown when a message cannot be sent to, or received from, a message queue or topic.
 */
public class MessageQueueException extends Exception
{
  /**
   * Fixed because exceptions are Serializable. Change it only when the serialized form changes.
   */
  private static final long serialVersionUID = 1L;

  public MessageQueueException(String message)
  {
    super(message);
  }

  public MessageQueueException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public MessageQueueException(Throwable cause)
  {
    super(cause);
  }
}
