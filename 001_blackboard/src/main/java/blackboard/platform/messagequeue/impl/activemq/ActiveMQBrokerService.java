/*
 * Runs an embedded ActiveMQ broker on a daemon thread and keeps restarting it. start builds a
 * BrokerService from an XML file and Blackboard properties, then launches BrokerThread. That
 * thread loops: it starts the broker, blocks until it stops, builds a fresh broker from config,
 * and waits five seconds before the next try. The _broker field is shared by callers and that
 * thread and is replaced after each cycle. stop needs start to have run first; it raises the
 * stopping flag before stopping the broker so the thread neither rebuilds nor sleeps again.
 */
package blackboard.platform.messagequeue.impl.activemq;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.xml.XmlUtil;

import com.newrelic.api.agent.Trace;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.activemq.broker.BrokerService;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ActiveMQBrokerService
{
  private static final String CONFIG_FILE_PARAM = "blackboard.service.messagequeue.param.config";
  /**
   * Holds the credentials read from config and is passed to the broker config; each rebuild
   * overwrites the same two keys.
   */
  private final Map<String, String> _config = new HashMap();
  private BrokerService _broker;
  private BrokerThread _brokerThread;

  /**
   * A config error here is rethrown as a RuntimeException and no thread is started, so a later
   * stop would find _brokerThread null.
   */
  public void start()
  {
    ConfigurationService config = ConfigurationServiceFactory.getInstance();

    try
    {
      initializeFromConfig(config);
    }
    catch(Exception e1)
    {
      throw new RuntimeException("Could not start up Broker. Error in processing config file", e1);
    }
    _brokerThread = new BrokerThread();
    _brokerThread.start();
  }

  public void stop()
  {
    _brokerThread.setStopping(true);
    // If the broker never finished starting, the thread is not joined; the raised flag alone ends
    // its loop after the current cycle.
    if(_brokerThread.isStarted())
    {
      try
      {
        _broker.stop();
        // the broker thread ends with log entries: wait for it while the services still run
        _brokerThread.join();
      }
      catch(Exception e)
      {
        throw new RuntimeException("Could not stop the Broker.", e);
      }
    }
  }

  /**
   * Builds a new BrokerService into _broker without starting it; the thread calls it again after
   * every stop, so each cycle gets a fresh broker.
   */
  private void initializeFromConfig(ConfigurationService configSvc) throws Exception
  {
    // The file path is the Blackboard directory joined with the relative path held in the
    // property.
    File configFile = new File(configSvc.getBlackboardDir(), configSvc.getBbProperty("blackboard.service.messagequeue.param.config"));
    Document config = XmlUtil.createDocFromFile(configFile.getAbsolutePath());

    Element rootElem = config.getDocumentElement();
    Element activeMQElem = XmlUtil.getFirstNamedElement(rootElem, "activeMQ");

    Element authElem = XmlUtil.getFirstNamedElement(activeMQElem, "authentication");
    String username = authElem.getAttribute("username");
    String password = configSvc.getBbProperty("bbconfig.messagequeue.password");
    _config.put("username", username);
    _config.put("password", password);

    Element brokerElem = XmlUtil.getFirstNamedElement(activeMQElem, "broker");
    // The broker element, the credentials map and the VI data directory together decide how
    // generateBroker configures the broker.
    ActiveMQMessageBrokerConfig brokerConfig = new ActiveMQMessageBrokerConfig(brokerElem, _config, FileSystemServiceFactory.getInstance().getVIDataDirectory());
    _broker = brokerConfig.generateBroker();
  }

  /**
   * Waits until the broker thread has started this node's broker, at most the given time.
   *
   * @return whether the broker runs on this node
   */
  public boolean waitUntilStarted(long timeoutMillis)
  {
    // Delegates to whichever broker is current, so after a restart cycle it waits on the
    // replacement broker.
    return _broker.waitUntilStarted(timeoutMillis);
  }


  private class BrokerThread extends Thread
  {
    private boolean _actuallyStarted;

    /**
     * Volatile because stop sets it from another thread while run and the finally block read it.
     */
    private volatile boolean _stopping = false;

    public BrokerThread()
    {
      super();
      setName("ActiveMQ BrokerThread");
      setDaemon(true);
    }

    public void setStopping(boolean stopping)
    {
      this._stopping = stopping;
    }

    public void run()
    {
      try
      {
        // Each pass is one full broker lifetime; the loop ends only when stopping is set or the
        // sleep is interrupted.
        while(!_stopping)
        {
          singleRunForTrace();
        }

      }
      catch(InterruptedException e)
      {
        // The interrupt flag is restored after logging so code further up can still see it.
        LogServiceFactory.getInstance().logDebug("Interrupted", e);
        //interrupting a broker thread is equivalent to shutting it down.
        Thread.currentThread().interrupt();
      }
    }

    /**
     * Runs a single broker cycle, traced on its own as a New Relic dispatcher transaction.
     */
    @Trace(dispatcher = true)
    private void singleRunForTrace() throws InterruptedException
    {
      try
      {
        // Blocks in waitUntilStopped until the broker shuts down, whether stop called it or it
        // failed on its own.
        _broker.start();
        _broker.waitUntilStarted();
        _actuallyStarted = true;
        LogServiceFactory.getInstance().logInfo("This node is now the ActiveMQ broker");
        _broker.waitUntilStopped();
      }
      catch(Exception e)
      {
        LogServiceFactory.getInstance().logError("Could not start ActiveMQ broker", e);
      }
      finally
      {
        _actuallyStarted = false;
        LogServiceFactory.getInstance().logInfo("ActiveMQMessageQueueService: This node is no longer the broker");
        try
        {
          // Skipping the rebuild when stopping leaves the stopped broker in place and avoids
          // reading the config during shutdown.
          if(!_stopping)
          {
            ConfigurationService config = ConfigurationServiceFactory.getInstance();
            initializeFromConfig(config);
          }
        }
        catch(Exception e)
        {
          LogServiceFactory.getInstance().logError("ActiveMQMessageQueueService: Could not reinitialize broker.", e);
        }
      }
      // The five-second pause keeps a broker that fails at once from restarting in a tight loop.
      if(!_stopping)
      {
        Thread.sleep(5000);
      }
    }

    public boolean isStarted()
    {
      return _actuallyStarted;
    }
  }
}
