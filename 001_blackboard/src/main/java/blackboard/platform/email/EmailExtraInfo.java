package blackboard.platform.email;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Extra lines that a queued operation adds to the e-mail sent when it finishes, as label/value
 * pairs in the order they were added.
 */
public class EmailExtraInfo
{
  /**
   * Insertion order is kept; putting an existing label again replaces its value but keeps its
   * first position.
   */
  private final Map<String, String> _values = new LinkedHashMap<>();

  /**
   * Adds a line; a label added again replaces the earlier value.
   */
  public EmailExtraInfo add(String label, String value)
  {
    _values.put(label, value);
    return this;
  }

  /**
   * @return label -> value, in the order added
   */
  public Map<String, String> getValues()
  {
    // A read-only view, so lines added later show through it.
    return Collections.unmodifiableMap(_values);
  }

  public boolean isEmpty()
  {
    return _values.isEmpty();
  }
}
