/*
 * Turns the cached data of one course map into a tree of map items. create on a menu entry is the
 * entry point. Content entries add their folder's children, tool entries get forums, groups,
 * collaboration sessions or staff information through getNavigationItemChildren, and link and
 * module entries get a fixed URL. The content and staff information overloads recurse into folder
 * children and pass down whether the parent item is available, so one unavailable item makes its
 * whole subtree unavailable. Content, staff information, forums, groups and sessions are looked up
 * only in the CourseMapData, and content visibility comes from the user's cached content statuses.
 */
package blackboard.data.coursemap.impl;

import blackboard.collab.data.CollabSession;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFolder;
import blackboard.data.content.ContentHandlerWrapper;
import blackboard.data.content.ContentStatus;
import blackboard.data.content.StaffInfo;
import blackboard.data.content.StaffInfoFolder;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.coursemap.ContainsContent;
import blackboard.data.coursemap.CourseTocItem;
import blackboard.data.coursemap.MapItem;
import blackboard.data.discussionboard.Forum;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the items of the course map from the course's menu entries, content, staff information,
 * forums, groups and collaboration sessions held in a {@link CourseMapData}. An item is available
 * when its object is available (and, for content, not hidden from the user); children under an
 * unavailable item are unavailable too.
 */
public class MapItemFactory
{
  /**
   * Fixed icons for item kinds with no icon of their own; content items take theirs from the
   * content handler, and module entries get none.
   */
  private static final String DISCUSSION_ICON = "/images/ci/icons/discussion_li.gif";
  private static final String GROUP_ICON = "/images/ci/icons/group_li.gif";
  private static final String COLLAB_ICON = "/images/ci/icons/collaboration_li.gif";
  private static final String STAFF_ICON = "/images/ci/icons/staffinfo_li.gif";
  private static final String LINK_ICON = "/images/ci/icons/link_li.gif";
  private static final String TOOL_ICON = "/images/ci/icons/tools_li.gif";

  /**
   * Only static factory methods; no instances.
   */
  private MapItemFactory()
  {
  }

  /**
   * @return the item of a course menu entry, or null for a divider (which the map does not show)
   * @throws PersistenceException when a content or navigation item cannot be loaded
   */
  public static MapItem create(CourseToc toc, User user, CourseMembership membership, CourseMapData data,
                               boolean recursive, boolean isOpenInParentWindow)
    throws PersistenceException
  {
    CourseToc.Target target = toc.getTargetType();
    // Dividers produce no item, so callers must skip null.
    if (CourseToc.Target.DIVIDER.equals(target))
    {
      return null;
    }
    Course course = data.getCourse();
    String courseId = course.getId().toExternalString();
    String viewUrl = null;
    String icon = null;
    List<MapItem> children = new ArrayList<MapItem>();
    if (CourseToc.Target.CONTENT.equals(target) || CourseToc.Target.CONTENT_ITEM.equals(target))
    {
      // Only content already in the cache is used; when it is missing the item still appears, with
      // no URL, no icon and no children.
      Content content = data.getContent(toc.getContentId());
      if (content != null)
      {
        ContentHandlerWrapper wrapper = ContentHandlerWrapper.getInstance(course, null);
        viewUrl = wrapper.getContentViewUrl(content, user);
        icon = wrapper.getIconListUrl(content);
        // The menu entry stands for the folder itself, so the folder's children hang directly
        // under the menu item. They take the entry's enabled flag as parent availability and the
        // folder's lesson flag as their lesson flag.
        if (recursive && content instanceof ContentFolder)
        {
          for (Content child : ((ContentFolder) content).getChildren())
          {
            MapItem item = create(child, user, content.getIsLesson(), data, true, toc.getIsEnabled());
            if (item != null)
            {
              children.add(item);
            }
          }
        }
      }
    }
    else if (CourseToc.Target.APPLICATION.equals(target))
    {
      // Tool entries take their URL from the navigation item named by the entry's internal handle;
      // the user's access to the tool is checked only when its children are built.
      NavigationItemControl nic = NavigationItemControl.createInstance(toc.getInternalHandle());
      viewUrl = nic.getUrl();
      icon = TOOL_ICON;
      if (recursive)
      {
        children.addAll(getNavigationItemChildren(nic, user, membership, data, true, toc.getIsEnabled()));
      }
    }
    else if (CourseToc.Target.URL.equals(target))
    {
      viewUrl = toc.getUrl();
      icon = LINK_ICON;
    }
    else if (CourseToc.Target.MODULE.equals(target))
    {
      // Module pages open through the launch page with the course and entry ids; no icon is set.
      viewUrl = "/webapps/blackboard/content/launchLink.jsp?course_id=" + courseId + "&toc_id="
                + toc.getId().toExternalString();
    }
    // A menu item's availability is the entry's enabled flag alone, not that of its content.
    // Target types not handled above end here with no URL and no icon, and the edit URL is always
    // null.
    CourseTocItem item = new CourseTocItem(toc, toc.getLabel(), icon, viewUrl, null, toc.getIsEnabled(),
                                           isOpenInParentWindow);
    for (MapItem child : children)
    {
      item.addChild(child);
    }
    return item;
  }

  /**
   * @param inLesson true when the content lies in a lesson
   * @return the item of a content item or folder (with its children when recursive)
   */
  public static MapItem create(Content content, User user, boolean inLesson, CourseMapData data, boolean recursive)
  {
    return create(content, user, inLesson, data, recursive, true);
  }

  public static MapItem create(Content content, User user, boolean inLesson, CourseMapData data, boolean recursive,
                               boolean parentAvailable)
  {
    if (content == null)
    {
      return null;
    }
    ContentHandlerWrapper wrapper = ContentHandlerWrapper.getInstance(data.getCourse(), null);
    // Availability is inherited: when parentAvailable is false, the item and its whole subtree are
    // unavailable, even if the content itself is available and visible.
    boolean available = parentAvailable && content.getIsAvailable() && isVisible(content.getId(), user, data);
    ContentItem item = new ContentItem(content, wrapper.getContentViewUrl(content, user),
                                       wrapper.getIconListUrl(content), wrapper.getModifyUrl(content), available,
                                       inLesson || content.getIsLesson());
    if (recursive && content instanceof ContentFolder)
    {
      for (Content child : ((ContentFolder) content).getChildren())
      {
        MapItem childItem = create(child, user, inLesson || content.getIsLesson(), data, true, available);
        if (childItem != null)
        {
          item.addChild(childItem);
        }
      }
    }
    return item;
  }

  /**
   * @return the item of a staff information entry or folder (with its children when recursive)
   */
  public static MapItem create(StaffInfo staffInfo, CourseMapData data, boolean recursive)
  {
    return create(staffInfo, data, recursive, true);
  }

  public static MapItem create(StaffInfo staffInfo, CourseMapData data, boolean recursive, boolean parentAvailable)
  {
    if (staffInfo == null)
    {
      return null;
    }
    // getIsFolder picks the title, either the folder's title or the person's name, while the
    // recursion below depends on the object being a StaffInfoFolder.
    String title = staffInfo.getIsFolder() ? staffInfo.getTitle() : personName(staffInfo);
    String courseId = data.getCourse().getId().toExternalString();
    // A folder opens itself; a single entry opens the folder that holds it, found by its parent
    // id.
    String viewUrl = "/webapps/blackboard/execute/staffinfo/manageStaffInfo?course_id=" + courseId
                     + "&folder_id=" + (staffInfo.getIsFolder() ? staffInfo.getId() : staffInfo.getParentId())
                         .toExternalString();
    // Staff information items are never lessons and have no edit URL.
    MapItem item = new MapItem(title, STAFF_ICON, viewUrl, null, parentAvailable && staffInfo.getIsAvailable(), false);
    if (recursive && staffInfo instanceof StaffInfoFolder)
    {
      for (StaffInfo child : ((StaffInfoFolder) staffInfo).getChildren())
      {
        // Same inheritance as for content: an unavailable entry makes all its descendants
        // unavailable.
        MapItem childItem = create(child, data, true, parentAvailable && staffInfo.getIsAvailable());
        if (childItem != null)
        {
          item.addChild(childItem);
        }
      }
    }
    return item;
  }

  /**
   * @return the items under a course tool in the map: the forums of the discussion board, the
   *         groups, the collaboration sessions or the staff information; an empty list for other
   *         tools, for tools the user may not use, and for collections not loaded into the data
   */
  public static List<MapItem> getNavigationItemChildren(NavigationItemControl nic, User user,
                                                        CourseMembership membership, CourseMapData data,
                                                        boolean recursive)
  {
    // Public entry point for a tool on its own; its children start from an available parent.
    return getNavigationItemChildren(nic, user, membership, data, recursive, true);
  }

  private static List<MapItem> getNavigationItemChildren(NavigationItemControl nic, User user,
                                                         CourseMembership membership, CourseMapData data,
                                                         boolean recursive, boolean parentAvailable)
  {
    List<MapItem> result = new ArrayList<MapItem>();
    Course course = data.getCourse();
    // A user without access to the tool sees none of its children.
    if (!nic.userHasAccess(user, course, membership))
    {
      return result;
    }
    String courseId = course.getId().toExternalString();
    String application = nic.getNavigationItem().getApplication();
    // The application string picks at most one branch, and the matching collection must already be
    // loaded (non-null), otherwise the list stays empty. Forum, group and session items are flat,
    // so recursive has no effect on them.
    if (CourseNavigationApplicationType.DISCUSSION_BOARD.getApplicationString().equals(application)
        && data.getForums() != null)
    {
      for (Forum forum : data.getForums())
      {
        result.add(new MapItem(forum.getTitle(), DISCUSSION_ICON,
                               "/webapps/discussionboard/do/forum?action=list_threads&course_id=" + courseId
                                   + "&forum_id=" + forum.getId().toExternalString(),
                               null, parentAvailable && forum.getIsAvailable(), false));
      }
    }
    else if (CourseNavigationApplicationType.GROUPS.getApplicationString().equals(application)
             && data.getGroups() != null)
    {
      for (Group group : data.getGroups())
      {
        result.add(new MapItem(group.getTitle(), GROUP_ICON,
                               "/webapps/blackboard/execute/groupInventoryList?course_id=" + courseId
                                   + "&group_id=" + group.getId().toExternalString(),
                               null, parentAvailable && group.getIsAvailable(), false));
      }
    }
    else if (CourseNavigationApplicationType.COLLAB.getApplicationString().equals(application)
             && data.getCollabSessions() != null)
    {
      for (CollabSession session : data.getCollabSessions())
      {
        result.add(new MapItem(session.getName(), COLLAB_ICON,
                               "/webapps/blackboard/execute/launchCollab?course_id=" + courseId + "&session_id="
                                   + session.getId().toExternalString(),
                               null, parentAvailable && session.getIsAvailable(), false));
      }
    }
    else if (CourseNavigationApplicationType.STAFF_INFO.getApplicationString().equals(application)
             && data.getRootStaffInfo() instanceof StaffInfoFolder)
    {
      // The root staff information gets no item of its own; its children form the top level under
      // the tool and recurse only when asked.
      for (StaffInfo child : ((StaffInfoFolder) data.getRootStaffInfo()).getChildren())
      {
        MapItem item = create(child, data, recursive, parentAvailable);
        if (item != null)
        {
          result.add(item);
        }
      }
    }
    return result;
  }

  /**
   * @return false when the user's content status hides the content, true otherwise
   */
  private static boolean isVisible(Id contentId, User user, CourseMapData data)
  {
    // Without a user, nothing is hidden.
    if (user == null)
    {
      return true;
    }
    Map<Id, ContentStatus> statuses = data.getUserContentStatusMap(user.getId());
    ContentStatus status = (statuses == null) ? null : statuses.get(contentId);
    // Content is hidden only when a status is cached for this user and this content and that
    // status says not visible; with no statuses loaded, or no entry for the content, it counts as
    // visible.
    return status == null || status.getIsVisible();
  }

  private static String personName(StaffInfo staffInfo)
  {
    // Joins title, given name and family name with spaces and skips the empty parts; trim removes
    // the trailing space left when the family name is empty, so a given name alone yields just
    // that name.
    StringBuilder name = new StringBuilder();
    if (StringUtil.notEmpty(staffInfo.getSirtitle()))
    {
      name.append(staffInfo.getSirtitle()).append(' ');
    }
    if (StringUtil.notEmpty(staffInfo.getGivenName()))
    {
      name.append(staffInfo.getGivenName()).append(' ');
    }
    if (StringUtil.notEmpty(staffInfo.getFamilyName()))
    {
      name.append(staffInfo.getFamilyName());
    }
    String result = name.toString().trim();
    // When all three name parts are empty, the entry's title is used instead.
    return result.isEmpty() ? staffInfo.getTitle() : result;
  }

  /**
   * The course map item of a content item.
   */
  public static class ContentItem extends MapItem implements ContainsContent
  {
    private final Content _content;

    public ContentItem(Content content, String viewUrl, String iconUrl, String editUrl, boolean isAvailable,
                       boolean isLesson)
    {
      // The item's title comes from the content, and the lesson flag is the one the caller
      // computed.
      super(content.getTitle(), iconUrl, viewUrl, editUrl, isAvailable, isLesson);
      _content = content;
    }

    @Override
    public Content getContent()
    {
      // Callers reach the underlying content through ContainsContent without knowing the item
      // type.
      return _content;
    }
  }
}
