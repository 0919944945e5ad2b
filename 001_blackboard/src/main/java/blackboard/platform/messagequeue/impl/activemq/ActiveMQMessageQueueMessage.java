package blackboard.platform.messagequeue.impl.activemq;

import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.messagequeue.MessageQueueMessage;
import blackboard.persist.Id;

import java.util.Enumeration;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * A {@link MessageQueueMessage} read from a JMS map message, and the conversions between the two.
 * Sent messages carry two JMS properties: retryCount (how often the message has been re-sent after
 * its handler failed) and bbUser (the id of the user whose context sent it, when there is one).
 */
public class ActiveMQMessageQueueMessage extends MessageQueueMessage
{
  private static final long serialVersionUID = 1L;

  /**
   * Both property names are read back from received messages. Renaming them leaves messages
   * already queued without retry count or user.
   */
  static final String RETRY_COUNT_PROPERTY = "retryCount";
  static final String USER_PROPERTY = "bbUser";

  /**
   * Copies the string values of a received map message.
   */
  public ActiveMQMessageQueueMessage(MapMessage message) throws JMSException
  {
    super();
    // All values arrive as strings: getString converts each map value, whatever its JMS type.
    copyValues(message, this);
  }

  /**
   * Writes the values of a message into a JMS map message.
   */
  public static void toMapMessage(MessageQueueMessage message, MapMessage target) throws JMSException
  {
    for (Map.Entry<String, Object> entry : message.getValues().entrySet())
    {
      // setObject accepts only primitive wrappers, String and byte[]. The values come from set,
      // which stores Strings.
      target.setObject(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Marks a message about to be sent for the first time: no retries yet, and the sender's user.
   */
  public static void prepareToSendJMS(MapMessage message) throws JMSException
  {
    // Starts at 0, and each retry copy is one higher. A message re-sent twice therefore carries 2.
    message.setIntProperty(RETRY_COUNT_PROPERTY, 0);
    String userId = currentUserId();
    if (userId != null)
    {
      message.setStringProperty(USER_PROPERTY, userId);
    }
  }

  /**
   * Fills the copy of a failed message that is put back on the queue: same values and user, retry
   * count one higher.
   */
  public static void prepareToRetryJMS(MapMessage failed, MapMessage retry) throws JMSException
  {
    Enumeration<?> names = failed.getMapNames();
    while (names.hasMoreElements())
    {
      String name = (String) names.nextElement();
      retry.setObject(name, failed.getObject(name));
    }
    // JMS getIntProperty on an absent property throws NumberFormatException. A failed message must
    // have been marked by prepareToSendJMS first.
    retry.setIntProperty(RETRY_COUNT_PROPERTY, failed.getIntProperty(RETRY_COUNT_PROPERTY) + 1);
    String userId = failed.getStringProperty(USER_PROPERTY);
    // Absent when the sender had no valid user. The retry then carries none either.
    if (userId != null)
    {
      retry.setStringProperty(USER_PROPERTY, userId);
    }
  }

  private static void copyValues(MapMessage source, MessageQueueMessage target) throws JMSException
  {
    Enumeration<?> names = source.getMapNames();
    while (names.hasMoreElements())
    {
      String name = (String) names.nextElement();
      target.set(name, source.getString(name));
    }
  }

  private static String currentUserId()
  {
    // With no context on this thread, no user is recorded and no error is raised.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Id userId = ctx == null ? null : ctx.getUserId();
    // A missing or invalid id leaves the property off rather than writing a placeholder.
    return Id.isValid(userId) ? userId.getExternalString() : null;
  }
}
