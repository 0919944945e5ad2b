package blackboard.persist.course;

import blackboard.persist.Id;

import java.util.Set;

/**
 * This interface defines methods that should be implemented to listen to group and group member
 * change events.
 *
 * <p>Register the implementation to the extension point.</p>
 *
 */
public interface GroupMembershipListener
{
  /**
   * Implementations are registered under this extension point ID. Every callback has an empty
   * default, so an implementation overrides only the events it needs.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.groupMembershipListener";

  /**
   * When group members updated, either add new members or remove some members or both.
   *
   * @param groupId
   */
  default void onMembersUpdated(Id groupId) { }

  /**
   * Called before a group is deleted.
   * @param groupId
   */
  default void onGroupAboutToBeDeleted(Id groupId) { }

  /**
   * Called for a group involved in a "copy new" or "copy existing" course copy.
   * @param groupId
   */
  default void onCourseCopyNewOrExisting(Id groupId) { }

  /**
   * onMembersAdded
   * @param groupId group ID
   * @param courseMembershipIds course membership IDs
   */
  default void onMembersAdded(Id groupId, Set<Id> courseMembershipIds) { }

  /**
   * onMembersRemoved
   * @param groupId group ID
   * @param courseMembershipIds course membership IDs
   */
  default void onMembersRemoved(Id groupId, Set<Id> courseMembershipIds) { }
}
