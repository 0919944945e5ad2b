/*
 * A queue's handler runs on a set number of daemon threads. Each thread pulls messages in a loop
 * inside one transacted JMS session and passes map messages to the shared handler. start launches
 * the threads and, if a launch fails, stops the ones already running. A failed message is sent
 * back to the queue as a new message until its retry count reaches the configured limit. The
 * result of each message is committed together with any retry send.
 */
package blackboard.platform.messagequeue.impl.activemq;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.messagequeue.MessageQueueException;
import blackboard.platform.messagequeue.MessageQueueHandler;
import blackboard.util.StringUtil;

import com.newrelic.api.agent.Trace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Responsible for starting and stopping Consumers that will process messages on a queue. Each thread that will
 * process messages obtains a pooled Connection and creates its own Session and MessageConsumer. Contains a class that
 * wraps the actual receiving of messages from the queue and triggering the call to {@link MessageQueueHandler}.
 */
public class ActiveMQMessageQueueConsumer
{
    /**
     * Used when the config has no retryCount entry, or one that does not parse as an integer.
     */
    private static final int DEFAULT_RETRIES = 5;

    /**
     * Stored without the exclusive suffix; each ConsumerThread adds that suffix itself.
     */
    private final String _queueIdentifier;
    private final ActiveMQConnectionPool _connectionPool;
    private final MessageQueueHandler _handler;
    private final int _threadCount;
    private final boolean _exclusive;
    /**
     * Read only for its retryCount entry, once per ConsumerThread.
     */
    private final Map<String,String> _config;
    /**
     * Filled by start as threads are created, so stop reaches exactly the threads that exist;
     * sized to threadCount up front.
     */
    private final List<ConsumerThread> _consumers;

    /**
     * Nothing runs here; no thread exists until start is called.
     */
    public ActiveMQMessageQueueConsumer(String queueIdentifier, MessageQueueHandler handler, ActiveMQConnectionPool connectionPool,
                                        int threadCount, boolean exclusive, Map<String,String> config)
    {
        _queueIdentifier = queueIdentifier;
        _connectionPool = connectionPool;
        _handler = handler;
        _threadCount = threadCount;
        _exclusive = exclusive;
        _consumers = new ArrayList<ConsumerThread>(threadCount);
        _config = config;
    }

    public void start() throws MessageQueueException
    {
        // start the consumer threads that will actually process messages
        try
        {
            LogServiceFactory.getInstance().logInfo("Starting " + _threadCount + " message handler" +
                    " threads on queue " + _queueIdentifier);
            // Names come out as MessageQueueHandler-<queue>-<index>, e.g.
            // MessageQueueHandler-grades-0 for the first thread on queue grades.
            for (int i = 0; i < _threadCount; i++)
            {
                ConsumerThread consumer = new ConsumerThread(String.format("MessageQueueHandler-%s-%d",_queueIdentifier,i),
                        _queueIdentifier, _handler, _exclusive, _connectionPool, _config);
                // Added before starting, so if a later iteration throws, stop() still reaches this
                // thread.
                _consumers.add(consumer);
                consumer.start();
            }
        }
        catch (Exception e)
        {
            stop();
            throw new MessageQueueException("Couldn't register MessageQueueHandler", e);
        }
    }

    public void stop()
    {
        // Every thread is flagged before any join, so each one begins winding down at once instead
        // of waiting for the threads ahead of it to finish.
        for (ConsumerThread t : _consumers)
        {
            t.stopGracefully();
        }
        try
        {
            for (ConsumerThread t : _consumers)
            {
                t.join();
            }
        }
        catch (InterruptedException e)
        {
            LogServiceFactory.getInstance().logDebug("Interrupted while trying to wait for MessageQueue consumer thread to finish");
            // Restores the interrupt flag for the caller; threads not yet joined are left to
            // finish on their own.
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Owns one pooled connection, one transacted session and one consumer for its whole life, all
     * created and released inside run.
     */
    private static class ConsumerThread extends Thread implements Runnable
    {
        private final String _queueIdentifier;
        private final MessageQueueHandler _handler;
        private final ActiveMQConnectionPool _connectionPool;
        /**
         * True only between a successful setup and the end of the loop; stopGracefully reads it to
         * choose between interrupting the thread and clearing the flag.
         */
        private boolean _alive;
        /**
         * Volatile so a request made on the stopping thread is seen by this thread's loop.
         */
        private volatile boolean _stopRequested;
        /**
         * Limit compared against the retryCount property of each failed message.
         */
        private int _numRetries;

        public ConsumerThread(String name, String queueIdentifier, MessageQueueHandler handler, boolean exclusive, 
                              ActiveMQConnectionPool connectionPool, Map<String,String> config)
        {
            super(name);
            // Daemon, so a running consumer does not keep the JVM alive.
            setDaemon(true);
            // The ActiveMQ destination option consumer.exclusive makes the broker deliver the
            // queue to one consumer at a time, so with several threads the others wait as backups.
            _queueIdentifier = (exclusive ? queueIdentifier + "?consumer.exclusive=true" : queueIdentifier);
            _handler = handler;
            _connectionPool = connectionPool;
            String retriesStr = config.get("retryCount");
            try
            {
                // An empty or missing value falls back to 5; "3" gives 3.
                _numRetries = StringUtil.isEmpty(retriesStr) ? DEFAULT_RETRIES : Integer.parseInt(retriesStr);
            }
            catch (NumberFormatException e)
            {
                LogServiceFactory.getInstance().logError("retryCount isn't a number, using the default value", e);
                _numRetries = DEFAULT_RETRIES;
            }
        }

        @Override
        public void run()
        {
            Session session = null;
            Connection con = null;
            MessageConsumer consumer = null;
            try
            {
                try
                {
                    con = _connectionPool.get();
                    // Transacted, so a received message is acknowledged only by session.commit;
                    // closing the session without a commit rolls back and lets the broker
                    // redeliver the message.
                    session = con.createSession(true, Session.SESSION_TRANSACTED);
                    consumer = session.createConsumer(session.createQueue(_queueIdentifier));
                    // Stays false if any setup step throws, so the loop is skipped and the finally
                    // block closes only what was created.
                    _alive = true;
                }
                catch (Exception e)
                {
                    LogServiceFactory.getInstance().logError(
                            String.format("Error starting message handler for queue: %s", _queueIdentifier), e);
                }

                while (_alive && !_stopRequested)
                {
                    try
                    {
                        // Waits at most 500 ms, so the stop flag is checked at least twice a
                        // second while the queue is idle; null means the wait timed out.
                        Message msg = consumer.receive(500);
                        if (null != msg)
                        {
                            configureContextWithMapMessage(msg, session);
                        }
                    }
                    catch (JMSException e)
                    {
                        LogServiceFactory.getInstance().logError(
                                String.format("Error receiving message from queue: %s", _queueIdentifier), e);
                        // A receive failure ends this thread's loop; the thread does not
                        // reconnect.
                        _alive = false;
                        break;
                    }
                }
            }
            finally
            {
                try
                {
                    // Closed in reverse order of creation; the connection goes back to the pool
                    // rather than being closed.
                    if (null != consumer)
                        consumer.close();
                    if (null != session)
                        session.close();
                    if (null != con)
                        _connectionPool.release(con);
                }
                catch (Exception e)
                {
                    LogServiceFactory.getInstance().logError(
                            String.format("Error stopping message queue handler for queue: %s", _queueIdentifier), e);
                }
            }
        }

        /**
         * Traced as its own transaction by the New Relic agent. Each path that returns normally
         * commits the session, so a message is taken off the queue whether it was handled,
         * requeued, given up on or of the wrong type.
         */
        @Trace(dispatcher = true)
        private void configureContextWithMapMessage(Message msg, Session session) throws JMSException
        {
            if (msg instanceof MapMessage)
            {
                MapMessage mapMsg = (MapMessage) msg;

                try
                {
                    // The user is set before the handler runs so the handler sees the sender;
                    // purgeContext in finally clears it before the next message on this thread.
                    setContext(mapMsg);
                    _handler.onMessage(new ActiveMQMessageQueueMessage(mapMsg));
                    session.commit();
                }
                catch (Exception e)
                {
                    // try again if we haven't tried too many times
                    int retryCount = mapMsg.getIntProperty("retryCount");
                    // With the default limit of 5, a message whose retryCount is 4 is sent again,
                    // while one at 5 is only logged and dropped.
                    if (retryCount < _numRetries)
                    {
                        LogServiceFactory.getInstance().logError("Message processing failed, putting back on the end of the queue", e);
                        // The retry is a fresh message at the back of the queue, built from the
                        // failed one by prepareToRetryJMS.
                        MapMessage retryMsg = session.createMapMessage();
                        ActiveMQMessageQueueMessage.prepareToRetryJMS(mapMsg, retryMsg);
                        MessageProducer send = session.createProducer(session.createQueue(_queueIdentifier));
                        send.send(retryMsg);
                        send.close();
                    }
                    else
                    {
                        LogServiceFactory.getInstance().logError(String.format("Could not process message after trying %d times",retryCount), e);
                    } 
                    // Commits the retry send and the consumption of the failed message as one
                    // transaction, so the original and its copy cannot both stay on the queue.
                    session.commit();
                    
                }
                finally
                {
                    purgeContext();
                }
            }
            else
            {
                LogServiceFactory.getInstance().logError(
                        String.format("Received an unexpected message from queue: %s", _queueIdentifier));
                // Committed so a message of another type is consumed and discarded instead of
                // being redelivered.
                session.commit();
            }
        }

        private void setContext(Message msg) throws Exception
        {
            ContextImpl ctx = (ContextImpl)ContextManagerFactory.getInstance().getContext();
            String userIdStr = msg.getStringProperty("bbUser");
            // Only the user id is set; a message without bbUser leaves the context's user as it
            // was.
            if (StringUtil.notEmpty(userIdStr))
                ctx.setUserId(Id.generateId(User.DATA_TYPE, userIdStr));
        }
        
        private void purgeContext()
        {
            ContextManagerFactory.getInstance().purgeContext();
        }

        /**
         * A thread that never reached the loop, or has already left it, is also interrupted. A
         * running thread finishes its current message before it sees the flag.
         */
        public void stopGracefully()
        {
            _stopRequested = true;
            if (!_alive)
            {
                interrupt();
            }
            else
            {
                _alive = false;
            }
        }
    }
}
