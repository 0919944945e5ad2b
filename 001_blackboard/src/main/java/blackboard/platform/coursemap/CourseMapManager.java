package blackboard.platform.coursemap;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.coursemap.MapItem;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * Builds the course map: the tree of a course's menu entries, content, staff information, forums,
 * groups and collaboration sessions as a user sees it. The data behind the map is cached per
 * course until {@link #invalidateCache(Id)}.
 */
public interface CourseMapManager
{
  /**
   * @param parentMapItemId id of the item whose children are wanted (content, staff information or
   *          navigation item id), or null for the course menu entries
   * @param course the course
   * @param user the user who views the map
   * @param membership the user's membership in the course, or null
   * @param recursive true to build the whole subtree of each item
   * @return the items
   * @throws PersistenceException if a persistence-related error occurs
   */
  List<MapItem> getItems(Id parentMapItemId, Course course, User user, CourseMembership membership, boolean recursive)
    throws PersistenceException;

  /**
   * Like {@link #getItems(Id, Course, User, CourseMembership, boolean)}; isOpenInParentWindow tells
   * the menu entries to open their links in the window that shows the map.
   */
  List<MapItem> getItems(Id parentMapItemId, Course course, User user, CourseMembership membership, boolean recursive,
                         boolean isOpenInParentWindow)
    throws PersistenceException;

  /**
   * Drops the cached map data of the course, so the next map is read afresh.
   *
   * @param courseId the course
   */
  void invalidateCache(Id courseId);
}
