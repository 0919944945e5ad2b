/*
 * A named point-to-point queue on ActiveMQ that sends map messages over pooled connections and
 * holds at most one consumer. sendMessage borrows a connection, sends a single message and gives
 * it back. setMessageHandler creates the consumer but starts it only once _okToRunConsumer is
 * true; otherwise learnStartupComplete starts it later. removeMessageHandler and shutdown stop and
 * drop the consumer so a new handler can be set. Pool, JMS and consumer work runs inside
 * AccessController.doPrivileged, and checked failures come out as MessageQueueException.
 */
package blackboard.platform.messagequeue.impl.activemq;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.messagequeue.MessageQueue;
import blackboard.platform.messagequeue.MessageQueueException;
import blackboard.platform.messagequeue.MessageQueueHandler;
import blackboard.platform.messagequeue.MessageQueueMessage;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;

public class ActiveMQMessageQueue implements MessageQueue
{
  private final String _identifier;

  private final Map<String, String> _config;

  private final ActiveMQConnectionPool _connectionPool;

  // Created when an MQ message handler is set.
  private ActiveMQMessageQueueConsumer _consumer;

  /**
   * Decides whether a new consumer starts at once; learnStartupComplete turns it on for good.
   */
  private boolean _okToRunConsumer;

  /**
   * @param identifier the name of the queue
   * @param connectionPool the big fat connection pool thing
   * @param config the configuration for the message queue
   */
  public ActiveMQMessageQueue(String identifier, ActiveMQConnectionPool connectionPool, Map<String, String> config, boolean okToRunConsumer)
  {
    _identifier = identifier;
    _config = config;
    _connectionPool = connectionPool;
    _okToRunConsumer = okToRunConsumer;
  }

  /**
   * Shuts down the underlying consumer if it exists.
   */
  public void shutdown() throws JMSException
  {
    removeMessageHandler();
  }

  /**
   * A fresh session and producer are made for every message, and the connection goes back to the
   * pool afterwards.
   */
  public void sendMessage(final MessageQueueMessage message) throws MessageQueueException
  {
    try {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>(){
        public Object run() throws MessageQueueException {
          Connection con = null;
          Session session = null;
          MessageProducer producer = null;

          try
          {
            try
            {
              con = _connectionPool.get();
              // The session is not transacted and auto-acknowledges, so the send commits on its
              // own.
              session = con.createSession(false, Session.AUTO_ACKNOWLEDGE);

              // The queue is named by _identifier, the same name the consumer reads from.
              producer = session.createProducer(session.createQueue(_identifier));
              MapMessage toSend = session.createMapMessage();

              ActiveMQMessageQueueMessage.toMapMessage(message, toSend);
              // The map message is filled from the MessageQueueMessage first and then passed to
              // prepareToSendJMS before it is sent.
              ActiveMQMessageQueueMessage.prepareToSendJMS(toSend);

              producer.send(toSend);
            }
            finally
            {
              // Resources are closed in reverse order of creation, and only those actually made
              // before any failure.
              if(producer != null)
              {
                producer.close();
              }
              if(session != null)
              {
                session.close();
              }
              if(con != null)
              {
                _connectionPool.release(con);
              }
            }
            return null;
          }
          catch(JMSException e)
          {
            throw new MessageQueueException("Could not send message.", e);
          }
        }
      });
    }
    catch (PrivilegedActionException e) {
      // Unwraps the privileged-action wrapper: a MessageQueueException passes through as is, and
      // any other exception is wrapped in one.
      Exception e2 = e.getException();
      if (e2 instanceof MessageQueueException) {
        throw (MessageQueueException) e2;
      }
      throw new MessageQueueException(e2);
    }
  }

  /**
   * The public overloads default to one consumer and a non-exclusive consumer.
   */
  public void setMessageHandler(MessageQueueHandler handler) throws IllegalStateException, MessageQueueException {
    setMessageHandler(handler, 1, false);
  }

  public void setMessageHandler(MessageQueueHandler handler, boolean exclusive) throws IllegalStateException, MessageQueueException {
    setMessageHandler(handler, 1, exclusive);
  }

  public void setMessageHandler(MessageQueueHandler handler, int count)
      throws IllegalStateException, MessageQueueException {
    setMessageHandler(handler, count, false);
  }

  private void setMessageHandler(final MessageQueueHandler handler, final int count, final boolean exclusive) throws IllegalStateException, MessageQueueException
  {
    // Only one handler may be set at a time; call removeMessageHandler first to replace it.
    if(_consumer != null)
    {
      throw new IllegalStateException("Message handler is already registered.");
    }

    try {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>(){
        public Object run() throws MessageQueueException {
          // _consumer is set before start runs, so if start fails the handler still counts as
          // registered until it is removed.
          _consumer = new ActiveMQMessageQueueConsumer(_identifier, handler, _connectionPool, count, exclusive, _config);

          // Before startup completes the consumer only exists; learnStartupComplete starts it.
          if(_okToRunConsumer)
          {
            _consumer.start();
          }
          return null;
        }
      });
    }
    catch (PrivilegedActionException e) {
      Exception e2 = e.getException();
      if (e2 instanceof MessageQueueException) {
        throw (MessageQueueException) e2;
      }
      throw new MessageQueueException(e2);
    }
  }

  /**
   * Does nothing when no handler is set; otherwise it stops the consumer and clears it so a new
   * one may be set.
   */
  public void removeMessageHandler()
  {
    if(_consumer != null)
    {
      AccessController.doPrivileged(new PrivilegedAction<Object>(){
        @Override
        public Object run() {
          _consumer.stop();
          _consumer = null;
          return null;
        }
      });
    }
  }

  public boolean getHasMessageHandler()
  {
    return _consumer != null;
  }

  public String getIdentifier()
  {
    return _identifier;
  }

  /**
   * Marks startup as done so later handlers start at once, and starts any consumer created before
   * this point.
   */
  public void learnStartupComplete()
  {
    _okToRunConsumer = true;
    if(_consumer != null)
    {
      try {
        try {
          AccessController.doPrivileged(new PrivilegedExceptionAction<Object>(){
            public Object run() throws MessageQueueException {
              _consumer.start();
              return null;
            }
          });
        } catch (PrivilegedActionException e) {
          Exception e2 = e.getException();
          if (e2 instanceof MessageQueueException) {
            throw (MessageQueueException) e2;
          }
          throw new MessageQueueException(e2);
        }
      } catch (MessageQueueException e) {
        LogServiceFactory.getInstance().logError("Failed to start consumer for:" + _identifier, e);
      }
    }
  }
}
