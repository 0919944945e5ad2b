package blackboard.platform.messagequeue.impl.activemq;

import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;

/**
 * Runs the embedded message broker ({@link ActiveMQBrokerService}) as a platform service, so it
 * starts before the message queue service that connects to it and stops after it. The broker reads
 * the broker element of the same message queue configuration
 * (blackboard.service.messagequeue.param.config), and keeps its data in the data folder of the
 * default virtual installation.
 */
public class ActiveMQBrokerPlatformService implements CorePlatformService, SingletonService
{
  /**
   * Milliseconds serviceInit waits for the broker. After 30 s it logs a warning and goes on rather
   * than failing init.
   */
  private static final long BROKER_START_TIMEOUT = 30000L;

  private ActiveMQBrokerService _broker;

  @Override
  public void serviceInit(ConfigurationService config)
  {
    // the broker finds its data folder through the context's virtual installation
    ContextManager cm = ContextManagerFactory.getInstance();
    cm.setContext(VirtualInstallationManagerFactory.getInstance().getDefaultVirtualInstallation());
    try
    {
      _broker = new ActiveMQBrokerService();
      _broker.start();
      // The broker starts on its own thread; the services after this one, and the JMS cache
      // replication of the first cache build, connect to it, so they wait for it here. When
      // another node holds the transport, this node is not the broker and goes on after the wait.
      if (!_broker.waitUntilStarted(BROKER_START_TIMEOUT))
      {
        LogServiceFactory.getInstance().logWarning("The ActiveMQ broker has not started on this node");
      }
    }
    finally
    {
      // Released in finally so the default installation's context is not left on this thread when
      // the broker fails to start.
      cm.releaseContext();
    }
  }

  @Override
  public void serviceShutdown()
  {
    // Null when serviceInit never ran or the broker's constructor threw.
    if (_broker != null)
    {
      _broker.stop();
    }
  }

  @Override
  public Class<?> getServiceInterface()
  {
    // Registered under its own class, since it has no separate service interface.
    return ActiveMQBrokerPlatformService.class;
  }
}
