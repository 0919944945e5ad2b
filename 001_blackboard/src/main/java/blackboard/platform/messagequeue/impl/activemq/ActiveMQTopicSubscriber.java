/*
 * Base for topic listeners. register borrows a pooled connection, opens an auto-acknowledge topic
 * session and attaches the configured listener to a subscriber on the configured topic. The
 * connection and session are kept for as long as the subscription lasts, and unregister closes the
 * session and returns the connection. The topic name and listener must be set before register.
 * register logs JMS, pool and missing-pool failures rather than throwing them.
 */
package blackboard.platform.messagequeue.impl.activemq;

import blackboard.platform.BbServiceManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.messagequeue.MessageQueueException;
import blackboard.platform.messagequeue.MessageQueueService;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TopicSubscriber;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQTopicSession;

/**
 * Provides an abstraction for all Topic Subscribers to help with unregistering message listeners.
 */
public abstract class ActiveMQTopicSubscriber implements ActiveMQTopicSubscriberExtension, MessageListener
{
    /**
     * Set through setTopicName; used as the topic name in register.
     */
    private String _topicName;
    /**
     * Set through setTopicSubscriber and attached as the message listener in register.
     */
    private ActiveMQTopicSubscriber _topicSubscriber;
    /**
     * Held from register until unregister, unlike the publisher, which returns its connection
     * after each send.
     */
    private ActiveMQConnection _connection;
    private ActiveMQTopicSession _session;


    /**
     * Registers the subscriber to the Active MQ message bus.
     */
    @Override
    public void register()
    {
        try
        {
            AccessController.doPrivileged((PrivilegedExceptionAction<Object>) () ->
            {
                ActiveMQConnectionPool activeMQPool = null;
                try
                {
                    activeMQPool = getConnectionPool();
                    // Before the service is initialized the pool is null, so get() throws
                    // NullPointerException here, which is caught and logged below.
                    _connection = (ActiveMQConnection) activeMQPool.get();
                    final ActiveMQTopicSession session =
                            (ActiveMQTopicSession) _connection.createTopicSession(false,
                            Session.AUTO_ACKNOWLEDGE);
                    // Stored before the subscriber is created, so unregister can still close the
                    // session if a later step fails.
                    _session = session;
                    final TopicSubscriber subscriber = session.createSubscriber(session.createTopic(_topicName));
                    // From here the JMS provider calls the listener's onMessage for each message
                    // published to the topic.
                    subscriber.setMessageListener(_topicSubscriber);
                }
                catch (NullPointerException ex)
                {
                    LogServiceFactory.getInstance().logError(
                            "Could not register active mq subscriber. Could not create active mq connection.", ex);
                }
                catch (MessageQueueException ex)
                {
                    LogServiceFactory.getInstance().logError(
                            "Could not register active mq subscriber. No connections available.", ex);
                }
                catch (JMSException e1)
                {
                    LogServiceFactory.getInstance().logError("Could not register active mq subscriber.", e1);
                }
                return null;
            });
        }
        catch (PrivilegedActionException e)
        {
            LogServiceFactory.getInstance().logError("Could not register active mq subscriber.", e);
        }
    }


    /**
     * Releases the subscriber's connection back to the connection pool.
     */
    @Override
    public void unregister()
    {
        // The session made in register() is closed, which also closes its subscriber, and the
        // connection is handed back.
        if (_session != null)
        {
            try
            {
                _session.close();
            }
            catch (JMSException e)
            {
                LogServiceFactory.getInstance().logError("Could not close active mq subscriber session.", e);
            }
            // Cleared so a second unregister does not close the same session again.
            _session = null;
        }
        if (_connection != null)
        {
            try
            {
                // The pool is null if the service is no longer initialized at this
                // point.
                final ActiveMQConnectionPool activeMQPool = getConnectionPool();
                if (activeMQPool != null)
                {
                    activeMQPool.release(_connection);
                }
            }
            catch (MessageQueueException mqe)
            {
                LogServiceFactory.getInstance().logError("Could not unregister active mq subscriber.", mqe);
            }
        }
    }

    /**
     * Must be called before register; this is the object that receives the topic's messages.
     */
    public void setTopicSubscriber(ActiveMQTopicSubscriber subscriber)
    {
        _topicSubscriber = subscriber;
    }

    /**
     * Sets the name of the topic on the bus.
     * @param topicName the name of the topic
     */
    public void setTopicName(String topicName)
    {
        _topicName = topicName;
    }

    private static ActiveMQConnectionPool getConnectionPool()
    {
        if (BbServiceManager.isServiceInitialized(MessageQueueService.class.getName()))
        {
            ActiveMQMessageQueueService activeMQMessageQueueService =
                    (ActiveMQMessageQueueService) BbServiceManager.safeLookupService(MessageQueueService.class);
            return activeMQMessageQueueService.getConnectionPool();
        }

        return null;
    }
}
