package blackboard.platform.messagequeue;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message made of named string values. Subclasses give the values typed accessors.
 */
public class MessageQueueMessage implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Insertion order is kept, so values go into JMS map messages in the order they were set.
   * Setting a name again replaces its value without moving it.
   */
  private final Map<String, Object> _values = new LinkedHashMap<>();

  public MessageQueueMessage()
  {
  }

  /**
   * @return the value stored under the name, or null
   */
  public Object get(String name)
  {
    return _values.get(name);
  }

  public void set(String name, String value)
  {
    _values.put(name, value);
  }

  /**
   * @return the names and values of the message, read-only
   */
  public Map<String, Object> getValues()
  {
    // A view, not a copy: it shows values set after this call.
    return Collections.unmodifiableMap(_values);
  }
}
