package blackboard.platform.blti.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Basic LTI helpers. Custom parameters are stored as one text value of "name=value" lines.
 */
public final class BasicLTIUtility
{
  private BasicLTIUtility()
  {
  }

  /**
   * @param value stored custom parameters; may be null
   * @return the parameters, in stored order; empty for null
   */
  public static Map<String, String> dbValueToMap(String value)
  {
    Map<String, String> map = new LinkedHashMap<>();
    if (value == null)
    {
      return map;
    }
    for (String line : value.split("\\r?\\n"))
    {
      int eq = line.indexOf('=');
      // Lines without "=" or starting with it are dropped; "a = b=c" gives key "a" and value
      // "b=c"; a later duplicate key replaces the earlier one.
      if (eq > 0)
      {
        map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
      }
    }
    return map;
  }

  /**
   * @param map custom parameters; may be null
   * @return the stored form, or null for no parameters
   */
  public static String mapToDbValue(Map<String, String> map)
  {
    if (map == null || map.isEmpty())
    {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : map.entrySet())
    {
      if (sb.length() > 0)
      {
        sb.append('\n');
      }
      // Newlines in values become spaces so each entry stays on one line; a null value is stored
      // as empty.
      sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue().replace('\n', ' '));
    }
    return sb.toString();
  }
}
