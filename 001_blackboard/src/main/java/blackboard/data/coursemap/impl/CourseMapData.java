package blackboard.data.coursemap.impl;

import blackboard.collab.data.CollabSession;
import blackboard.data.content.Content;
import blackboard.data.content.ContentStatus;
import blackboard.data.content.StaffInfo;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.discussionboard.Forum;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data of one course's map, cached per course (see {@link CourseMapCache}): the menu entries,
 * the content and staff information loaded so far by id, and the forums, groups and collaboration
 * sessions once loaded (null until then), plus each user's content statuses.
 */
public class CourseMapData
{
  private final Course _course;
  /**
   * Never null, because setCourseTocs replaces null with an empty list.
   */
  private List<CourseToc> _courseTocs = new ArrayList<CourseToc>();
  private boolean _modulePageEnabled;
  private boolean _containsEntireMap;
  private StaffInfo _rootStaffInfo;
  /**
   * Concurrent maps for an instance shared through CourseMapCache. They reject null keys and
   * values, which is why the add and get methods below check for null.
   */
  private final Map<Id, Content> _contents = new ConcurrentHashMap<Id, Content>();
  private final Map<Id, StaffInfo> _staffInfos = new ConcurrentHashMap<Id, StaffInfo>();
  /**
   * Volatile, so a list set by one thread is seen by others. Null means not loaded, which differs
   * from an empty list.
   */
  private volatile List<Forum> _forums;
  private volatile List<Group> _groups;
  private volatile List<CollabSession> _collabSessions;
  /**
   * Maps a user id to a map of content id to status. ConcurrentHashMap rejects null, so a null
   * user id or a null status map throws NullPointerException.
   */
  private final Map<Id, Map<Id, ContentStatus>> _userContentStatus = new ConcurrentHashMap<Id, Map<Id, ContentStatus>>();

  public CourseMapData(Course course)
  {
    _course = course;
  }

  public Course getCourse()
  {
    return _course;
  }

  public List<CourseToc> getCourseTocs()
  {
    return _courseTocs;
  }

  public void setCourseTocs(List<CourseToc> courseTocs)
  {
    _courseTocs = (courseTocs == null) ? new ArrayList<CourseToc>() : courseTocs;
  }

  public boolean isModulePageEnabled()
  {
    return _modulePageEnabled;
  }

  public void setModulePageEnabled(boolean modulePageEnabled)
  {
    _modulePageEnabled = modulePageEnabled;
  }

  /**
   * @return true when all the course's content, staff information, forums, groups and sessions were
   *         loaded at once
   */
  public boolean isContainsEntireMap()
  {
    return _containsEntireMap;
  }

  public void setContainsEntireMap(boolean containsEntireMap)
  {
    _containsEntireMap = containsEntireMap;
  }

  public StaffInfo getRootStaffInfo()
  {
    return _rootStaffInfo;
  }

  public void setRootStaffInfo(StaffInfo rootStaffInfo)
  {
    _rootStaffInfo = rootStaffInfo;
  }

  public void addContent(Content content)
  {
    // Null is ignored. Content whose id is already present replaces the earlier entry. Content
    // with a null id throws NullPointerException.
    if (content != null)
    {
      _contents.put(content.getId(), content);
    }
  }

  /**
   * @return the cached content, or null when it has not been loaded
   */
  public Content getContent(Id contentId)
  {
    // A null id answers null instead of throwing.
    return (contentId == null) ? null : _contents.get(contentId);
  }

  public void addStaffInfo(StaffInfo staffInfo)
  {
    if (staffInfo != null)
    {
      _staffInfos.put(staffInfo.getId(), staffInfo);
    }
  }

  /**
   * @return the cached staff information, or null when it has not been loaded
   */
  public StaffInfo getStaffInfo(Id staffInfoId)
  {
    return (staffInfoId == null) ? null : _staffInfos.get(staffInfoId);
  }

  /** @return the course's forums, null until loaded */
  public List<Forum> getForums()
  {
    return _forums;
  }

  public void setForums(List<Forum> forums)
  {
    _forums = forums;
  }

  /** @return the course's groups, null until loaded */
  public List<Group> getGroups()
  {
    return _groups;
  }

  public void setGroups(List<Group> groups)
  {
    _groups = groups;
  }

  /** @return the course's collaboration sessions, null until loaded */
  public List<CollabSession> getCollabSessions()
  {
    return _collabSessions;
  }

  public void setCollabSessions(List<CollabSession> collabSessions)
  {
    _collabSessions = collabSessions;
  }

  /**
   * @return the user's content statuses by content id, null until loaded
   */
  public Map<Id, ContentStatus> getUserContentStatusMap(Id userId)
  {
    // Null until setUserContentStatusMap has run for that user. A null user id throws
    // NullPointerException.
    return _userContentStatus.get(userId);
  }

  public void setUserContentStatusMap(Id userId, Map<Id, ContentStatus> statusMap)
  {
    _userContentStatus.put(userId, statusMap);
  }
}
