package blackboard.platform.log.messagequeue;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogChangeMessage;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.log.LogUpdaterManagerFactory;
import blackboard.platform.messagequeue.impl.activemq.ActiveMQTopicSubscriber;
import blackboard.util.StringUtil;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.command.ActiveMQMapMessage;

public class UpdateLogVerbosityTopicSubscriber extends ActiveMQTopicSubscriber
{

  /**
   * Topic this subscriber listens on; also named in the error log when a message can't be read.
   */
  private final String LOG_UPDATE_PROPAGATION_TOPIC_NAME = "VirtualTopic.updateLogVerbosity";

  /**
   * Host name of this app server, read once per instance. Messages whose sender matches it,
   * ignoring case, are skipped.
   */
  private final String CURRENT_APP_SERVER = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.fullhostname");

  /**
   * {@inheritDoc}
   *
   * Assigns the topic name and to msgQueueSvc for this listener.
   * Then telling msgQueueSvc there is someone listening on the topic, registers this class, so its method can be executed when event is consumed.
   */
  @Override
  public void register()
  {
    setTopicName(LOG_UPDATE_PROPAGATION_TOPIC_NAME);
    setTopicSubscriber(this);

    super.register();
  }

  /**
   * {@inheritDoc}
   *
   * Receives message and delegates to LogUpdaterManager the task of updating the log verbosity based on message's content
   */
  public void onMessage(Message message)
  {
    try
    {
      // A JMSException while reading the message is logged below and the message is dropped, not
      // rethrown.
      LogChangeMessage logChangeMessage = LogChangeMessage.fromMapMessage((ActiveMQMapMessage)message);

      // skip processing of actual message, currently only ActiveMQ produces such type of messages
      // so skipping messages produced on the same server, due to the fact that ActiveMQ sends messages to consumers,
      // residing on the same app server.
      if (!StringUtil.isEmpty(logChangeMessage.getSender()) && !logChangeMessage.getSender().equalsIgnoreCase(CURRENT_APP_SERVER))
      {
        // Reached only for a non-empty sender other than this server. A message with no sender is
        // ignored as well.
        LogUpdaterManagerFactory.getInstance().updateLogVerbosity(logChangeMessage.getLogName(), logChangeMessage.getVerbosity());
      }
    }
    catch (JMSException je)
    {
      LogServiceFactory.getInstance().logError(
        String.format("Cannot handle message for topic %s: Invalid Message Type Provided.", LOG_UPDATE_PROPAGATION_TOPIC_NAME), je);
    }
  }
}
