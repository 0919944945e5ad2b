/*
 * Changes a named log's verbosity on this node, records the change in that log, and can broadcast
 * it to other nodes over an ActiveMQ topic. updateLogVerbosity reads the old level before setting
 * the new one so the message shows both, then optionally calls propagateVerbosityToAllNodes. That
 * method reads the level back from the log and publishes a LogChangeMessage tagged with this
 * node's host name.
 */
package blackboard.platform.log.impl;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogChangeMessage;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.log.LogUpdaterManager;
import blackboard.platform.messagequeue.impl.activemq.ActiveMQTopicPublisher;

/**
 * Dynamically changes verbosity for a log on the current node and publishes a message to the queue to propagate the
 * change to all nodes
 */
public class LogUpdaterManagerImpl implements LogUpdaterManager
{
  private static final String LOG_VERBOSITY_UPDATE_LOG_TEXT = "Changed log verbosity for log %s from %s to %s.";
  private static final String LOG_UPDATE_PROPAGATION_FAILED_MESSAGE = "Failed to propagate log level update (Level: %s) to log %s";
  private static final String LOG_UPDATE_PROPAGATION_TOPIC_NAME = "VirtualTopic.updateLogVerbosity";

  @Override
  public void updateLogVerbosity(String logName, String verbosity, boolean propagate)
  {
    Log log = LogServiceFactory.getInstance().getConfiguredLog(logName);
    // Captured before setVerbosityLevel so the message reports the previous level; it is
    // upper-cased to match the new level's formatting.
    String origVerbosity = log.getVerbosityLevel().toExternalString().toUpperCase();
    log.setVerbosityLevel(LogService.Verbosity.fromExternalString(verbosity));
    // The new Exception() adds a stack trace to the entry, showing which caller changed the level.
    log.logFatal(String.format(LOG_VERBOSITY_UPDATE_LOG_TEXT, log.getLogName(), origVerbosity, verbosity.toUpperCase()), new Exception());
    if (propagate)
    {
      propagateVerbosityToAllNodes(log);
    }
  }

  private void propagateVerbosityToAllNodes(Log log)
  {
    String logName = log.getLogName();
    // Read back from the log rather than taken from the argument, so the external string form of
    // the parsed level is sent.
    String verbosity = log.getVerbosityLevel().toExternalString();
    String currentNode = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.fullhostname");
    try
    {
      LogChangeMessage logChangeMessage = new LogChangeMessage(logName, verbosity, currentNode);
      ActiveMQTopicPublisher.getInstance().sendMessage(LOG_UPDATE_PROPAGATION_TOPIC_NAME, logChangeMessage);
    } catch (Exception mqe)
    {
      String errorMsg = String.format(LOG_UPDATE_PROPAGATION_FAILED_MESSAGE, verbosity.toUpperCase(), logName);
      log.logError(errorMsg, mqe);
    }
  }
}
