package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.Forum;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * Forum operations beyond the settings.
 */
public interface ForumManagerEx extends ForumManager
{
  /** The course of the forum's conference. */
  Id getCourseId( Id forumId ) throws PersistenceException;

  /** The forums of the group's discussion board, in position order. */
  List<Forum> loadByGroupId( Id groupId ) throws PersistenceException;

  /**
   * Stores a new forum (its conference, title and availability) and sets its id, or the title and
   * availability of a stored one.
   */
  void persist( Forum forum ) throws PersistenceException;

  /** Deletes the forum with its settings and its posts. */
  void deleteById( Id forumId ) throws PersistenceException;
}
