package blackboard.servlet.tags.ajax.facade.nautilus;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The early warning view's answer: the rules that fired for the user (each as a map of the values
 * the script shows), the localized texts, the courses they belong to and the links to those
 * courses.
 */
public class NautilusEwsRuleDisplayInfo
{
  private final List<Map<String, String>> _rules;
  private final Map<String, String> _resources;
  private final Set<Long> _courseIdsList;
  private final String _userId;
  private final String _refreshDate;
  private Map<Long, String> _courseLinks = Collections.emptyMap();

  /**
   * @param rules the rule displays, or null for none
   * @param resources the localized texts, or null
   * @param courseIdsList the numeric ids of the rules' courses, or null
   * @param userId the user the rules are about
   * @param refreshDate when the rules were evaluated, formatted for the user
   */
  public NautilusEwsRuleDisplayInfo(List<Map<String, String>> rules, Map<String, String> resources,
                                    Set<Long> courseIdsList, String userId, String refreshDate)
  {
    _rules = rules == null ? Collections.<Map<String, String>> emptyList() : rules;
    _resources = resources == null ? Collections.<String, String> emptyMap() : resources;
    _courseIdsList = courseIdsList == null ? Collections.<Long> emptySet() : courseIdsList;
    _userId = userId;
    _refreshDate = refreshDate;
  }

  public List<Map<String, String>> getRules()
  {
    return _rules;
  }

  public Map<String, String> getResources()
  {
    return _resources;
  }

  public Set<Long> getCourseIdsList()
  {
    return _courseIdsList;
  }

  public String getUserId()
  {
    return _userId;
  }

  public String getRefreshDate()
  {
    return _refreshDate;
  }

  /**
   * @return the course links by numeric course id
   */
  public Map<Long, String> getCourseLinks()
  {
    return _courseLinks;
  }

  public void setCourseLinks(Map<Long, String> courseLinks)
  {
    _courseLinks = courseLinks == null ? Collections.<Long, String> emptyMap() : courseLinks;
  }
}
