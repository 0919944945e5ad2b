/*
 * Reads the message queue XML file named by a Blackboard property. At startup it builds one shared
 * connection pool and attaches the configured handler class to each named queue. serviceInit must
 * run before serviceStartup, which needs the parsed handler map and connection factory. Consumers
 * wait until learnStartupComplete sets a flag that both existing and later queues receive. Queues
 * are created lazily and cached by identifier under this object's lock, and they are shut down
 * before the pool they draw connections from.
 */
package blackboard.platform.messagequeue.impl.activemq;

import blackboard.base.InitializationException;
import blackboard.platform.BbServiceException;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.messagequeue.MessageQueue;
import blackboard.platform.messagequeue.MessageQueueException;
import blackboard.platform.messagequeue.MessageQueueHandler;
import blackboard.platform.messagequeue.MessageQueueService;
import blackboard.platform.service.ServiceNotifications;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ActiveMQMessageQueueService
        implements MessageQueueService, CorePlatformService, SingletonService, ServiceNotifications
{
    private static final String CONFIG_FILE_PARAM = "blackboard.service.messagequeue.param.config";
    /**
     * Keyed by queue identifier and filled only by getQueue, so each identifier maps to a single
     * queue.
     */
    private final Map<String, ActiveMQMessageQueue> _queues = new HashMap<String, ActiveMQMessageQueue>();
    private ActiveMQConnectionPool _connectionPool;
    private ActiveMQConnectionFactory _connectionFactory;
    /**
     * Pool and consumer settings: initConnections, maxIdleConnections, retryCount and, when the
     * property is set, connectorPort. Shared with every queue and with the pool.
     */
    private final Map<String, String> _config = new HashMap<String, String>();
    /**
     * Maps a queue identifier to its handlerClass and handlerThreads attributes; a second handler
     * element for the same queue replaces the first.
     */
    private final Map<String,Map<String, String>> _handlerConfig = new HashMap<String,Map<String, String>>();
    private boolean _okToRunConsumers = false; // Only want to run consumers after Startup Complete
    
    /**
     * Synchronized like learnStartupComplete. A new queue either gets the flag already set, or is
     * created before the flag changes and is then told by learnStartupComplete.
     */
    @Override
    public synchronized MessageQueue getQueue(String identifier) throws MessageQueueException
    {
        try
        {
            ActiveMQMessageQueue result = _queues.get(identifier);
            if ( null == result )
            {
                final String identifierB = identifier;
                // Creation runs with this code's own permissions rather than the caller's; checked
                // exceptions from the constructor arrive wrapped and are unwrapped below.
                result = AccessController.doPrivileged(new PrivilegedExceptionAction<ActiveMQMessageQueue>()
                {
                   @Override
                   public ActiveMQMessageQueue run() throws Exception
                   {
                       // Takes the current _okToRunConsumers value, so a queue created after
                       // startup completes can run consumers at once.
                       ActiveMQMessageQueue q = new ActiveMQMessageQueue(identifierB, _connectionPool, _config, _okToRunConsumers);
                       _queues.put(identifierB, q);
                       return q;
                   }
                });
            }

            return result;
        }
        catch (PrivilegedActionException e)
        {
            throw new MessageQueueException(String.format("Could not instantiate queue: %s", identifier), e.getException());
        }
    }

    @Override
    public Class<?> getServiceInterface()
    {
        return MessageQueueService.class;
    }

    @Override
    public void serviceInit(ConfigurationService config) throws InitializationException, BbServiceException
    {
        try
        {
            initializeFromConfig(config);
        }
        catch (Exception e)
        {
            throw new BbServiceException("Could not start up MessageQueueService", e);
        }

    }

    private void initializeFromConfig(final ConfigurationService configSvc) throws Exception
    {
        // open file and get the configuration XML
        File configFile = new File(configSvc.getBlackboardDir(), configSvc.getBbProperty(CONFIG_FILE_PARAM));
        final Document config = XmlUtil.createDocFromFile(configFile.getAbsolutePath());
        Element rootElem = config.getDocumentElement();

        // child contains handler configuration
        Element handlersElem = XmlUtil.getFirstNamedElement(rootElem, "handlers");
        if (handlersElem != null)
        {
            NodeList handlerElems = handlersElem.getElementsByTagName("handler");
            // A missing attribute reads as an empty string, so an absent handlerClass fails later
            // at Class.forName and is logged there.
            for (int i = 0, size = handlerElems.getLength(); i < size; i++)
            {
                Element handler = (Element)handlerElems.item(i);
                Map<String,String> handlerInfo = new HashMap<String,String>();
                
                handlerInfo.put("handlerClass", handler.getAttribute("handlerClass"));
                handlerInfo.put("handlerThreads", handler.getAttribute("handlerThreads"));
                _handlerConfig.put(handler.getAttribute("queue"), handlerInfo);
            }
        }

        // child contains JMS client configuration
        Element activeMQElem = XmlUtil.getFirstNamedElement(rootElem, "activeMQ");
        Element authElem = XmlUtil.getFirstNamedElement(activeMQElem, "authentication");
        String username = authElem.getAttribute("username");
        // The password comes from a Blackboard property, not from the XML. Credentials are applied
        // only when both the password and the username are non-empty.
        String password = configSvc.getBbProperty("bbconfig.messagequeue.password");

        // child contains configuration to pass directly to the ActiveMQConnectionFactory object
        final Element clientElem = XmlUtil.getFirstNamedElement(activeMQElem, "client");        
        _connectionFactory = new ActiveMQConnectionFactory();
        
        if ( StringUtil.notEmpty(username) && StringUtil.notEmpty(password) )
        {
            _connectionFactory.setUserName(username);
            _connectionFactory.setPassword(password);
        }
        
        ActiveMQMessageBrokerConfig.populateFromElementAttributes(_connectionFactory, clientElem, Arrays.asList(
                "initConnections", "maxIdleConnections", "retryCount"));

        // we also want to have this configuration in our connection pool objects
        _config.put("initConnections", clientElem.getAttribute("initConnections"));
        _config.put("maxIdleConnections", clientElem.getAttribute("maxIdleConnections"));
        _config.put("retryCount", clientElem.getAttribute("retryCount"));

        // if there is a specific port used for transport connections, include it
        if ( configSvc.getBbProperty("bbconfig.messagequeue.transport.port") != null )
        {
            // Added only when the property exists, so the pool sees no connectorPort entry
            // otherwise.
            _config.put("connectorPort", configSvc.getBbProperty("bbconfig.messagequeue.transport.port"));
        }
    }

    @Override
    public void serviceStartup() throws BbServiceException
    {
        // create a connection pool and all the threads running handlers
        try
        {
            // The pool must exist before getQueue runs below, because each queue takes the pool
            // reference when it is created.
            _connectionPool = new ActiveMQConnectionPool(_connectionFactory, _config);

            for(Map.Entry<String, Map<String, String>> handlerEntry : _handlerConfig.entrySet())
            {
                // Each handler is set up on its own, so a bad class name or thread count is logged
                // and the remaining queues still start.
                try
                {
                    Map<String, String> handlerInfo = handlerEntry.getValue();
                    Class<?> handlerClass = Class.forName(handlerInfo.get("handlerClass"));
                    MessageQueueHandler handler = (MessageQueueHandler)handlerClass.newInstance();
                    MessageQueue q = getQueue(handlerEntry.getKey());
                    
                    // Defaults to one thread; "4" gives four consumer threads on this queue. A
                    // non-numeric value throws, and that queue is skipped.
                    int numThreads = 1;
                    if (StringUtil.notEmpty(handlerInfo.get("handlerThreads")))
                    {
                        numThreads = Integer.parseInt(handlerInfo.get("handlerThreads"));
                    }
                    q.setMessageHandler(handler,numThreads);
                    
                }
                catch(Exception e)
                {
                    LogServiceFactory.getInstance().logError("Couldn't initialize queue handler", e);
                }
            }

            // Loading the extensions connects the topic subscribers (ActiveMQTopicSubscriberListener
            // registers each when the registry is loaded), now that the connection pool exists.
            ExtensionRegistryFactory.getInstance().getExtensions(ActiveMQTopicSubscriberExtension.EXTENSION_POINT);
        }
        catch (Exception e)
        {
            throw new BbServiceException("Could not start up MessageQueueService", e);
        }
    }

    @Override
    public void serviceShutdown() throws BbServiceException
    {
        try
        {
            // Queues stop first, while the pool they borrow from is still open.
            for (ActiveMQMessageQueue q : _queues.values())
            {
                q.shutdown();
            }

            _connectionPool.shutdown();
        }
        catch (Exception e)
        {
            throw new BbServiceException("Could not shutdown MessageQueueService", e);
        }
    }

    @Override
    public void learnStartupComplete()
    {
        synchronized(this)
        {
            // Set while the lock is held and before the queues are told, so any getQueue call that
            // runs afterwards creates queues that are already allowed to run.
            _okToRunConsumers = true;
            for(ActiveMQMessageQueue q : _queues.values())
            {
                q.learnStartupComplete();
            }
        }
    }
    
    /**
     * Null until serviceStartup has run; the topic publisher and subscribers reach the pool
     * through this method.
     */
    public ActiveMQConnectionPool getConnectionPool()
    {
        return _connectionPool;
    }
}
