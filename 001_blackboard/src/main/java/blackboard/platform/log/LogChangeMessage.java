/*
 * Carries a request to change one log's verbosity, plus its sender, as a message-queue message.
 * Each setter stores its value both in a field and, via set, under a fixed key (logName,
 * verbosity, sender) in the inherited message. fromMapMessage rebuilds an instance from an
 * ActiveMQ map message using the same three keys.
 */
package blackboard.platform.log;

import blackboard.platform.messagequeue.MessageQueueMessage;
import blackboard.util.StringUtil;

import javax.jms.JMSException;

import org.apache.activemq.command.ActiveMQMapMessage;

public class LogChangeMessage extends MessageQueueMessage
{

  private String _logName;
  private String _verbosity;
  private String _sender;

  public LogChangeMessage(String logName, String verbosity, String sender)
  {
    super(); // Need to call this first and then set new values
    setLogName(logName);
    setVerbosity(verbosity);
    setSender(sender);
  }

  public String getLogName()
  {
    // Re-reads the inherited store and overwrites the field, so a value set there directly is what
    // the getter returns.
    _logName = (String) get("logName");
    return _logName;
  }

  public void setLogName(String logName)
  {
    _logName = logName;
    set("logName", _logName);
  }

  public String getVerbosity()
  {
    _verbosity = (String) get("verbosity");
    return _verbosity;
  }

  public void setVerbosity(String verbosity)
  {
    _verbosity = verbosity;
    set("verbosity", _verbosity);
  }

  public String getSender()
  {
    _sender = (String) get("sender");
    return _sender;
  }

  public void setSender(String sender)
  {
    _sender = sender;
    set("sender", _sender);
  }

  public static LogChangeMessage fromMapMessage(ActiveMQMapMessage message) throws JMSException
  {
    String sender = message.getString("sender");
    String logName = message.getString("logName");
    String verbosity = message.getString("verbosity");
    // Any empty field rejects the whole message, so instances built here have all three values
    // set.
    if (StringUtil.isEmpty(sender) || StringUtil.isEmpty(logName) || StringUtil.isEmpty(verbosity))
      throw new JMSException("Fields can not be empty.");
    return new LogChangeMessage(logName, verbosity, sender);
  }

}
