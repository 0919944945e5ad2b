package blackboard.platform.blog;

import blackboard.persist.Id;

/**
 * Manages blogs and journals and their entries.
 */
public interface BlogManager
{
  /**
   * Removes the entries that a course member wrote in individual blogs and journals of the course,
   * when the membership is removed.
   *
   * @param courseMembershipId the removed course membership
   */
  void deleteIndividualBlogEntries(Id courseMembershipId);
}
