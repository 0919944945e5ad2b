package blackboard.platform.nautilus.internal;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Settings of a notification blitz: the courses (external ids, comma separated), what the blitz
 * covers, the source it runs for, the task that runs it and whether users' notification settings
 * are honoured when the summary e-mail is sent.
 */
public class NautilusBlitzConfig
{
  private String _allCourseIds;
  private String _courseId;
  private String _blitzDataType;
  private String _sourceName;
  private String _taskId;
  /**
   * True unless switched off, so users' settings are honoured by default.
   */
  private boolean _checkUserSettings = true;

  /**
   * @return the external ids of the courses, comma separated
   */
  public String getAllCourseIds()
  {
    return _allCourseIds;
  }

  public void setAllCourseIds(String allCourseIds)
  {
    _allCourseIds = allCourseIds;
  }

  /**
   * @return the external ids of the courses as a set, in the given order
   */
  public Set<String> getCourseIdsSet()
  {
    // A new set on each call, so changing it does not change the stored string. The LinkedHashSet
    // keeps first-seen order and drops repeats. For example, " a, b,,a " gives [a, b].
    Set<String> ids = new LinkedHashSet<>();
    // A null string gives an empty set, not null.
    if (_allCourseIds != null)
    {
      // Entries left blank by doubled or trailing commas are dropped after trimming.
      Arrays.stream(_allCourseIds.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(ids::add);
    }
    return ids;
  }

  /**
   * @return the course the blitz is processing now
   */
  public String getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(String courseId)
  {
    _courseId = courseId;
  }

  /**
   * @return the name of an InternalDiscoveryManager.BlitzDataType
   */
  public String getBlitzDataType()
  {
    return _blitzDataType;
  }

  public void setBlitzDataType(String blitzDataType)
  {
    _blitzDataType = blitzDataType;
  }

  /**
   * @return the source type the blitz runs for, or null for all
   */
  public String getSourceName()
  {
    return _sourceName;
  }

  public void setSourceName(String sourceName)
  {
    _sourceName = sourceName;
  }

  public String getTaskId()
  {
    return _taskId;
  }

  public void setTaskId(String taskId)
  {
    _taskId = taskId;
  }

  public boolean getCheckUserSettings()
  {
    return _checkUserSettings;
  }

  public void setCheckUserSettings(boolean checkUserSettings)
  {
    _checkUserSettings = checkUserSettings;
  }
}
