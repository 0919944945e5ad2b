/*
 * Sets the session log to information through the log updater manager. It then publishes a change
 * to debug on the update topic, as if from another node, and polls until this node's log shows
 * debug. The first step fixes a known starting level, so a debug reading can only come from the
 * message.
 */
package blackboard.platform.log.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.platform.log.Log;
import blackboard.platform.log.LogChangeMessage;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.log.LogUpdaterManagerFactory;
import blackboard.platform.messagequeue.impl.activemq.ActiveMQTopicPublisher;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A log verbosity change that another node publishes on the message queue topic is applied to the
 * log of this node.
 */
class LogUpdaterManagerImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void verbosityChangeFromAnotherNode() throws Exception
  {
    Log log = LogServiceFactory.getInstance().getConfiguredLog("session");
    LogUpdaterManagerFactory.getInstance().updateLogVerbosity("session", "information");
    assertEquals(LogService.Verbosity.INFORMATION, log.getVerbosityLevel());

    ActiveMQTopicPublisher.getInstance().sendMessage("VirtualTopic.updateLogVerbosity",
                                                     new LogChangeMessage("session", "debug", "other-node.example.org"));

    // Delivery is asynchronous, so the level is polled every 100 ms for at most 20 seconds. If it
    // never changes, the final assertion fails.
    long deadline = System.currentTimeMillis() + 20000;
    while (!LogService.Verbosity.DEBUG.equals(log.getVerbosityLevel()) && System.currentTimeMillis() < deadline)
    {
      Thread.sleep(100);
    }
    assertEquals(LogService.Verbosity.DEBUG, log.getVerbosityLevel());
  }
}
