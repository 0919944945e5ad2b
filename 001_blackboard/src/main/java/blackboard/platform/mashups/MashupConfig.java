/*
 * Pairs a mashup id with a map of string options, stored as given and returned unchanged by the
 * getters.
 */
package blackboard.platform.mashups;

import java.util.Map;

public class MashupConfig {
  private String _id        = null;
  private Map<String, String> _options = null;

  public MashupConfig(String id, Map<String, String> options)
  {
    _id = id;
    _options = options;
  }

  public String getId() {
    return _id;
  }

  public Map<String, String> getOptions() {
    return _options;
  }
}
