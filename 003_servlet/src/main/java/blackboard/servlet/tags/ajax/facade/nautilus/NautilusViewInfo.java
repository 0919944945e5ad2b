package blackboard.servlet.tags.ajax.facade.nautilus;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The notification dashboard's answer: the sources, the rows, the course links (by row), the
 * localized texts the script needs and the expanded sections; or only an error message.
 */
public class NautilusViewInfo
{
  private final Map<String, NautilusSourceInfo> _sourceInfo;
  private final NotificationItemView[] _views;
  private final Map<Long, String> _courseLinks;
  private final Map<String, String> _resources;
  private final Set<String> _expansionIds;
  private final String _userId;
  private final String _refreshDate;
  private final boolean _observer;
  private final String _errorMessage;

  /**
   * An answer that only carries an error message for the user.
   */
  public NautilusViewInfo(String errorMessage)
  {
    this(null, new NotificationItemView[0], null, null, null, null, null, false, errorMessage);
  }

  public NautilusViewInfo(Map<String, NautilusSourceInfo> sourceInfo, NotificationItemView[] views,
                          Map<Long, String> courseLinks, Map<String, String> resources, Set<String> expansionIds,
                          String userId, String refreshDate, boolean observer)
  {
    this(sourceInfo, views, courseLinks, resources, expansionIds, userId, refreshDate, observer, null);
  }

  private NautilusViewInfo(Map<String, NautilusSourceInfo> sourceInfo, NotificationItemView[] views,
                           Map<Long, String> courseLinks, Map<String, String> resources, Set<String> expansionIds,
                           String userId, String refreshDate, boolean observer, String errorMessage)
  {
    _sourceInfo = sourceInfo == null ? Collections.<String, NautilusSourceInfo> emptyMap() : sourceInfo;
    _views = views;
    _courseLinks = courseLinks == null ? Collections.<Long, String> emptyMap() : courseLinks;
    _resources = resources == null ? Collections.<String, String> emptyMap() : resources;
    _expansionIds = expansionIds;
    _userId = userId;
    _refreshDate = refreshDate;
    _observer = observer;
    _errorMessage = errorMessage;
  }

  public Map<String, NautilusSourceInfo> getSourceInfo()
  {
    return _sourceInfo;
  }

  public NotificationItemView[] getViews()
  {
    return _views;
  }

  /**
   * @return the course link of each row, by view id
   */
  public Map<Long, String> getCourseLinks()
  {
    return _courseLinks;
  }

  public Map<String, String> getResources()
  {
    return _resources;
  }

  /**
   * @return the ids of the sections the user expanded, or null
   */
  public Set<String> getExpansionIds()
  {
    return _expansionIds;
  }

  public String getUserId()
  {
    return _userId;
  }

  public String getRefreshDate()
  {
    return _refreshDate;
  }

  public boolean getIsObserver()
  {
    return _observer;
  }

  /**
   * @return the error message, or null for a normal answer
   */
  public String getErrorMessage()
  {
    return _errorMessage;
  }
}
