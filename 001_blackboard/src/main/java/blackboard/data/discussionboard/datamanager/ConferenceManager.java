package blackboard.data.discussionboard.datamanager;

import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Conference;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * Conferences (the discussion boards of a course or a group) and their participants.
 */
public interface ConferenceManager
{
  /** The conference that holds the forum. */
  Conference loadByForumId( Id forumId ) throws PersistenceException;

  /** The course memberships of the course, with their users. */
  List<CourseMembership> loadUsersByCourseId( Id courseId ) throws PersistenceException;

  /**
   * The course memberships of the group's members, with their users, whose user name, given name
   * or family name contains the filter (ignoring case); an empty filter keeps all.
   */
  List<CourseMembership> loadUsersByGroupIdAndUserFilter( Id groupId, String userFilter ) throws PersistenceException;
}
