package blackboard.platform.content;

import blackboard.persist.Id;

import java.util.Set;

/**
 * Per-user state of content items: which items a course member collapsed (hid the details of) in a
 * content folder.
 */
public interface ContentUserManager
{
  /**
   * @param courseMembershipId the member
   * @param folderId the folder whose list is shown
   * @return the ids of the folder's items the member collapsed (empty when none)
   */
  Set<Id> getHiddenContentItems(Id courseMembershipId, Id folderId);

  /**
   * Records that the member collapsed (hidden true) or expanded an item of the folder.
   */
  void setContentItemHidden(Id courseMembershipId, Id folderId, Id contentId, boolean hidden);
}
