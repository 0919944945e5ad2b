/*
 * Publishes single messages to ActiveMQ topics through one lazily created shared instance. Each
 * send borrows a connection from the message queue service's pool and opens a non-transacted,
 * auto-acknowledge topic session and a publisher. It converts the message to a JMS map message and
 * publishes it, then closes the publisher and session and returns the connection, so no JMS state
 * is kept between calls. Checked failures and a missing pool reach the caller as
 * MessageQueueException.
 */
package blackboard.platform.messagequeue.impl.activemq;

import blackboard.platform.BbServiceManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.messagequeue.MessageQueueException;
import blackboard.platform.messagequeue.MessageQueueMessage;
import blackboard.platform.messagequeue.MessageQueueService;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Session;
import javax.jms.TopicPublisher;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQTopicSession;

/**
 * Thread safe Active MQ Topic publisher.
 */
public class ActiveMQTopicPublisher 
{
    
    /**
     * Suppliers.memoize builds the instance on the first get and returns that same instance
     * afterwards, across threads as well.
     */
    private static final Supplier<ActiveMQTopicPublisher> PUBLISHER_SUPPLIER = 
            Suppliers.memoize(() -> new ActiveMQTopicPublisher());

    /**
     * Returns the singleton instance of the ActiveMQTopicPublisher
     */
    public static ActiveMQTopicPublisher getInstance() 
    {
        return PUBLISHER_SUPPLIER.get();
    }
    
    /**
     * Sends a topic to the bus via a pooled Active MQ Connection
     * @param topicName the Active MQ destination
     * @param message the message we will send
     * @throws MessageQueueException exception caught while sending the message
     */
    public void sendMessage(String topicName, MessageQueueMessage message) throws MessageQueueException
    {
        try
        {
            // Runs with this code's permissions; checked exceptions from the block arrive wrapped
            // in PrivilegedActionException.
            AccessController.doPrivileged((PrivilegedExceptionAction<Object>) () ->
            {
                ActiveMQConnection con = null;
                ActiveMQTopicSession session = null;
                TopicPublisher publisher = null;
                
                // Null when the message queue service isn't initialized; get() below then throws
                // NullPointerException, which is reported as a connection failure.
                ActiveMQConnectionPool activeMQConnectionPool = getConnectionPool();
                
                try
                {
                    try
                    {
                        con = (ActiveMQConnection) activeMQConnectionPool.get();
                        session = (ActiveMQTopicSession) con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
                        publisher = session.createPublisher(session.createTopic(topicName));
                        MapMessage toSend = session.createMapMessage();
                        ActiveMQMessageQueueMessage.toMapMessage(message, toSend);
                        ActiveMQMessageQueueMessage.prepareToSendJMS(toSend);
                        publisher.publish(toSend);
                    }
                    catch (NullPointerException ex)
                    {
                        throw new MessageQueueException("Could not create connection to active mq session.", ex);
                    }
                    catch (MessageQueueException ex)
                    {
                        // A failure from the pool, such as no connection being available, is
                        // rewrapped with that explanation.
                        throw new MessageQueueException("Could not send message. No connections available.", ex);
                    }
                    finally
                    {              
                        // Closed in reverse order of creation. Close errors are only logged at
                        // debug level, so they do not replace an exception thrown while
                        // publishing.
                        if (publisher != null)
                        {
                            silentClosePublisher(publisher);
                        }
                        if (session != null)
                        {
                            silentCloseSession(session);
                        }
                        if (con != null)
                        {
                            // The connection goes back to the pool rather than being closed.
                            activeMQConnectionPool.release(con);
                        }
                    }
                }
                catch (JMSException e1)
                {
                    // A JMSException from creating or publishing is wrapped here, after the
                    // finally block has already released the resources.
                    throw new MessageQueueException("Could not send message.", e1);
                }
                
                return null;
            });
        }
        catch (PrivilegedActionException e)
        {
            Exception e2 = e.getException();
            // A MessageQueueException thrown inside is rethrown as it is, so callers don't see it
            // wrapped twice; any other checked exception is wrapped.
            if ( e2 instanceof MessageQueueException)
            {
                throw (MessageQueueException)e2;
            }
            else
            {
                throw new MessageQueueException(e2);
            }
        }
    }


    /**
     * Returns null before the message queue service is initialized. Otherwise it returns the pool
     * of the ActiveMQ implementation, which the cast requires to be the registered service.
     */
    private static ActiveMQConnectionPool getConnectionPool()
    {
        if (BbServiceManager.isServiceInitialized(MessageQueueService.class.getName()))
        {
            ActiveMQMessageQueueService activeMQMessageQueueService = 
                (ActiveMQMessageQueueService)BbServiceManager.safeLookupService(MessageQueueService.class);
            return activeMQMessageQueueService.getConnectionPool();
        }
        
        return null;
    }

    private static void silentClosePublisher(TopicPublisher topicPublisher)
    {
        try
        {
            if (null != topicPublisher)
            {
                topicPublisher.close();
            }
        }
        catch (Exception e)
        {
            LogServiceFactory.getInstance().logDebug("Failed to close topic publisher resource", e);
        }
    }
    
    private static void silentCloseSession(Session session)
    {
        try
        {
            if (null != session)
            {
                session.close();
            }
        }
        catch (Exception e)
        {
            LogServiceFactory.getInstance().logDebug("Failed to close topic session resource", e);
        }
    }
}
