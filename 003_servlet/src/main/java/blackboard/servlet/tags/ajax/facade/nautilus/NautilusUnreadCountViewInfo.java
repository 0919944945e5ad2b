package blackboard.servlet.tags.ajax.facade.nautilus;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The "What's New" module's answer: the number of unread items of each kind (source type), and the
 * localized texts the module's script shows.
 */
public class NautilusUnreadCountViewInfo
{
  private final Map<String, Integer> _unreadCounts = new LinkedHashMap<String, Integer>();
  private Map<String, String> _resources = Collections.emptyMap();

  /**
   * Adds unread items of a kind.
   */
  public void addUnreadCount(String sourceType, int count)
  {
    Integer previous = _unreadCounts.get(sourceType);
    _unreadCounts.put(sourceType, (previous == null ? 0 : previous) + count);
  }

  /**
   * @return the unread counts by source type
   */
  public Map<String, Integer> getUnreadCounts()
  {
    return _unreadCounts;
  }

  /**
   * @return the number of unread items of all kinds
   */
  public int getTotalUnreadCount()
  {
    int total = 0;
    for (Integer count : _unreadCounts.values())
    {
      total += count;
    }
    return total;
  }

  public Map<String, String> getResources()
  {
    return _resources;
  }

  public void setResources(Map<String, String> resources)
  {
    _resources = resources == null ? Collections.<String, String> emptyMap() : resources;
  }
}
