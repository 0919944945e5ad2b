package blackboard.platform.discussionboard;

import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.course.Group;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.ForumProperties;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerExFactory;
import blackboard.data.discussionboard.datamanager.ForumManagerExFactory;
import blackboard.data.discussionboard.datamanager.ForumManagerFactory;
import blackboard.data.discussionboard.datamanager.MessageManagerFactory;
import blackboard.data.util.ContentUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.coursecontent.GroupAssignmentManagerFactory;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.util.CollectionUtils;
import blackboard.util.LabelEnum;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Discussion board restriction checker.
 * <br>
 * <b>Restriction List</b>
 * <ul>
 * <li>A user cannot add or remove group to discussion if contents is already graded in ultra course.
 * </ul>
 */
public final class DiscussionBoardRestrictionsCheck {
  /**
   * Static helpers only, so the constructor is private to prevent instances.
   */
  private DiscussionBoardRestrictionsCheck() {
  }

  /**
   * Check if user can remove a graded discussion
   *
   * @param course course
   * @param forumId forum ID
   * @return true if user can delete the discussion
   * @throws PersistenceException if the persistence database I/O error occurs
   */
  public static boolean canRemoveGradeOnThread(Course course, Id forumId) throws PersistenceException {
    // Restriction does not apply to classic course
    if (course == null || !course.getUltraStatus().isUltra()) {
      return true;
    }

    // In an Ultra course the result is the forum's grading flag, not whether any grade or post
    // exists.
    return isGradedDiscussion(forumId);
  }

  /**
   * is Graded Thread
   *
   * @param msgId thread msg Id
   * @return true if thread is graded
   * @throws PersistenceException if the persistence database I/O error occurs
   */
  public static boolean isGradedThread(Id msgId) throws PersistenceException {
    // A thread counts as graded exactly when a gradable item is linked to its message id.
    GradableItem gi = DiscussionBoardGradeManagerExFactory.getInstance()
        .loadGradableItemByThreadId(msgId);
    return gi != null;
  }

  /**
   * Check if user can update group discussion
   * <p>
   * User can either enable group discussion or modify groups for group discussion board.
   *
   * @param course course
   * @param contentId content ID
   * @param assignedGroupIds assigned group IDs
   * @return true if user can enable or modify groups
   * @throws PersistenceException if the persistence database I/O error occurs
   */
  public static boolean canEnableOrModifyGroupDisccusion(Course course, Id contentId,
      List<Id> assignedGroupIds) throws PersistenceException {
    // Restriction does not apply to classic course
    if (course == null || !course.getUltraStatus().isUltra()) {
      return true;
    }

    // Update Group for a group content
    return canEnableGroupDiscussion(course, contentId) || canModifyGroupDiscussion(course, contentId, assignedGroupIds);
  }

  /**
   * Check if user can enable group discussion
   *
   * @param course course
   * @param contentId content ID
   * @return true if user can enable group discussion
   * @throws PersistenceException if the persistence database I/O error occurs
   */
  public static boolean canEnableGroupDiscussion(Course course, Id contentId) throws PersistenceException {
    // Restriction does not apply to classic course
    if (course == null || !course.getUltraStatus().isUltra()) {
      return true;
    }

    // Enable group discussion
    // discussion that has no messages can be changed to group discussion
    Id forumId = getForumIdByContentId(contentId);
    // Enabling needs both conditions: the content is not already group content and the forum has
    // no messages. A content item with no forum link yields a null forum id here.
    return !isGroupDiscussion(null, forumId) && !hasPostsInDiscussion(forumId);
  }

  /**
   * Check if user can disable group discussion
   *
   * @param course course
   * @param contentId content ID
   * @return true if user can disable group discussion
   * @throws PersistenceException if the persistence database I/O error occurs
   */
  public static boolean canDisableGroupDiscussion(Course course, Id contentId) throws PersistenceException {
    // Restriction does not apply to classic course
    if (course == null || !course.getUltraStatus().isUltra()) {
      return true;
    }

    // The existing group discussion with no messages can be changed to non-group discussion
    if (!isGroupDiscussion(contentId)) {
      // Only content already marked as group content can be switched back to a non-group
      // discussion.
      return false;
    }

    // Disable group discussion
    Set<Id> existingGroupIds = GroupAssignmentManagerFactory.getInstance()
        .getGroupIdsByContentId(contentId);

    // Any group with posts blocks disabling. An empty group set falls through and returns true.
    for (Id groupId : existingGroupIds) {
      if (hasPostsInGroupDiscussion(groupId)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Check if user can modify group discussion
   *
   * @param course course
   * @param contentId content ID
   * @param assignedGroupIds assigned group IDs
   * @return true if user can modify group discussion
   * @throws PersistenceException if the persistence database I/O error occurs
   */
  public static boolean canModifyGroupDiscussion(Course course, Id contentId,
                                                 List<Id> assignedGroupIds) throws PersistenceException {
    // Restriction does not apply to classic course
    if (course == null || !course.getUltraStatus().isUltra()) {
      return true;
    }

    // Only an existing group discussion can have its groups modified
    if (!isGroupDiscussion(contentId)) {
      return false;
    }

    // remove existed group, if any message posted in existed group, user cannot change the group
    Set<Id> existingGroupIds = GroupAssignmentManagerFactory.getInstance()
        .getGroupIdsByContentId(contentId);
    // Only groups being dropped are checked, so newly added groups never block the change. For
    // example, existing {A, B} with assigned [B, C] checks only A. Duplicate ids in the list
    // collapse in the set.
    Set<Id> requireDeletingGroupIds = Sets.difference(existingGroupIds, new HashSet<Id>(assignedGroupIds));

    for (Id groupId : requireDeletingGroupIds) {
      if (hasPostsInGroupDiscussion(groupId)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Check if groups can be removed or modified
   *
   * @param courseId course Id
   * @param groupIds to be delete groupIds
   * @return if groups can be remove
   * @throws PersistenceException if the persistence database I/O error occurs
   */
  public static boolean canRemoveOrModifyGroup(Id courseId, Id... groupIds) throws PersistenceException {
    // The course is looked up first so that classic courses skip all checks below.
    Course course = CourseManagerFactory.getInstance().getCourse(courseId);

    // Restriction does not apply to classic course
    if (course == null || !course.getUltraStatus().isUltra()) {
      return true;
    }

    // The varargs ids are passed together, giving every content assignment tied to any of the
    // groups.
    List<GroupAssignment> contentGroups =
        GroupAssignmentManagerFactory.getInstance().getGroupAssignmentsByGroupIds(groupIds);
    if (CollectionUtils.notEmpty(contentGroups)) {
      for (GroupAssignment contentGroup : contentGroups) {
        // An assignment without content is skipped.
        Content content = contentGroup.getContent();
        if (null != content) {
          if (course == null) {
            course = CourseManagerFactory.getInstance().getCourse(content.getCourseId());
            // Restriction does not apply to classic course
            if (course != null && !course.getUltraStatus().isUltra()) {
              continue;
            }
          }
          // group discussion with posts in Ultra course
          // can't be deleted
          if ("resource/x-bb-forumlink".equals(content.getContentHandler())
              && hasPostsInGroupDiscussion(contentGroup.getGroupId())) {
            // User can delete group if discussion in indirect folder
            Id indirectFolderId = ContentUtil.getTopContentLabeled(content.getCourseId(),
                LabelEnum.ULTRA_COURSE_TOC_INDIRECT_LABEL.getLabel());
            // A forum-link content whose group has posts refuses the change unless it is placed
            // in the indirect folder; in that case the later assignments are still examined.
            if (Id.isValid(indirectFolderId) && content.getParentId().equals(indirectFolderId)) {
              continue;
            }

            return false;
          }
        }
      }
    }

    return true;
  }

  /**
   * Check if group can be removed or modified
   *
   * @param groupId to be delete groupId
   * @return if groups can be remove
   * @throws PersistenceException if the persistence database I/O error occurs
   */
  public static boolean canRemoveOrModifyGroup(Id groupId) throws PersistenceException {
    // The group is loaded only to find its course for the course-level check.
    Group group = GroupDAO.get().loadById(groupId);
    return canRemoveOrModifyGroup(group.getCourseId(), groupId);
  }

  /**
   * Check if groups can be removed or modified, if not throw IllegalArgumentException
   *
   * @param courseId course Id
   * @param groupIds to be delete groupIds
   * @throws PersistenceException if the persistence database I/O error occurs
   */
  public static void checkRemoveOrModifyGroup(Id courseId, Id... groupIds) throws PersistenceException {
    // Turns a false result into an IllegalArgumentException so callers can abort the change.
    if (!canRemoveOrModifyGroup(courseId, groupIds)) {
      throw new IllegalArgumentException(
          "Some Groups cannot be modified or deleted due to restrictions");
    }
  }

  /**
   * Check if group can be removed or modified, if not throw IllegalArgumentException
   *
   * @param groupId to be delete groupId
   * @throws PersistenceException if the persistence database I/O error occurs
   */
  public static void checkRemoveOrModifyGroup(Id groupId) throws PersistenceException {
    // Same as the varargs form, with the course resolved from the group.
    if (!canRemoveOrModifyGroup(groupId)) {
      throw new IllegalArgumentException(
          "Some Groups cannot be modified or deleted due to restrictions");
    }
  }

  /**
   * Check group discussion or not
   *
   * @param contentId contentId
   * @param forumId forumId
   * @return true if group discussion, otherwise false
   * @throws PersistenceException if the persistence database I/O error occurs
   */
  private static boolean isGroupDiscussion(Id contentId, Id forumId) throws PersistenceException {
    // At least one id must be given. When both are given, contentId is used and forumId is
    // ignored.
    assert (contentId != null || forumId != null);

    if (null == contentId && null != forumId) {
      // The forum is mapped back to its content through its link, which may give null.
      contentId = getContentIdByForumId(forumId);
    }

    if (contentId != null) {
      Content contentObj = CourseContentManagerFactory.getInstance().getContent(contentId);
      // Group status comes from the content item, not from the forum.
      return contentObj.getIsGroupContent();
    } else {
      // A forum with no content link is treated as a non-group discussion.
      return false;
    }
  }

  /**
   * Check group discussion or not
   *
   * @param contentId contentId
   * @return true if group discussion, otherwise false
   * @throws PersistenceException if the persistence database I/O error occurs
   */
  private static boolean isGroupDiscussion(Id contentId) throws PersistenceException {
    // Content-id-only form of the check.
    return isGroupDiscussion(contentId, null);
  }

  /**
   * is Grade Discussion or not
   *
   * @param forumId forum ID
   * @return true if forum can be graded
   * @throws PersistenceException if the persistence database I/O error occurs
   */
  private static boolean isGradedDiscussion(Id forumId) throws PersistenceException {
    ForumProperties forumProperties = ForumManagerFactory.getInstance().loadPropertiesById(forumId);
    // This reads the forum's allow-grading setting.
    return forumProperties.getAllowForumGrading();
  }

  /**
   * Check if discussion board has any messages
   *
   * @param forumId forum ID
   * @return true if discussion board has messages
   * @throws PersistenceException if the persistence database I/O error occurs
   */
  private static boolean hasPostsInDiscussion(Id forumId) throws PersistenceException {
    int messageCount = MessageManagerFactory.getInstance()
        .loadCountByForumId(forumId, true);

    // Any message at all, even one, counts as a post.
    return messageCount > 0;
  }

  /**
   * Check if group discussion has any messages
   *
   * @param groupId group ID
   * @return true if group discussion has messages
   * @throws PersistenceException if the persistence database I/O error occurs
   */
  private static boolean hasPostsInGroupDiscussion(Id groupId) throws PersistenceException {
    // Only the first forum returned for the group is checked. A null or empty list means no posts.
    List<Forum> forums = ForumManagerExFactory.getInstance().loadByGroupId(groupId);
    if (null != forums) {
      // only the first forum of the group is checked
      if (forums.size() < 1) {
        // No forum for the group means nothing was posted.
        return false;
      }

      Forum forum = forums.get(0);
      return hasPostsInDiscussion(forum.getId());
    }

    return false;
  }

  /**
   * Get forum ID
   *
   * @param contentId contentId
   * @return return forumId
   * @throws PersistenceException if the persistence database I/O error occurs
   */
  private static Id getForumIdByContentId(Id contentId) throws PersistenceException {
    // Returns null when the content has no link or its link points to something other than a
    // forum.
    Link link = LinkDbLoader.Default.getInstance().loadByReferrerIdAndType(contentId, Link.ReferrerType.CONTENT);

    if (link != null && Link.ReferredToType.FORUM.equals(link.getReferredToType())) {
      return link.getReferredToId();
    }
    return null;
  }

  /**
   * Get content ID
   *
   * @param forumId forumId
   * @return content ID
   * @throws PersistenceException if the persistence database I/O error occurs
   */
  private static Id getContentIdByForumId(Id forumId) throws PersistenceException {
    List<Link> forumLinks = LinkDbLoader.Default.getInstance()
        .loadByReferredToIdAndType(forumId, Link.ReferredToType.FORUM);

    if (forumLinks != null && CollectionUtils.notEmpty(forumLinks)) {
      // Only the first link to the forum is considered. If its referrer is not content, null is
      // returned.
      Link forumLink = forumLinks.get(0);
      if (Link.ReferrerType.CONTENT.equals(forumLink.getReferrerType())) {
        return forumLink.getReferrerId();
      }
    }
    return null;
  }
}
