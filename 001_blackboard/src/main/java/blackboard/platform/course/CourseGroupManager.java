package blackboard.platform.course;

import blackboard.data.course.Group;
import blackboard.data.course.GroupUpdate;
import blackboard.data.course.GroupsMismatchException;
import blackboard.data.course.RandomEnrollmentOption;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The {@code CourseGroupManager} provides access to the data access for course {@link Group} objects.
 */
public interface CourseGroupManager
{
    /**
     * Maximum number of groups in a self enroll group set.
     */
    public static final int MAX_GROUPS_IN_SELF_ENROLL_SET = 500;
    /**
     * Manual enroll sets allow fewer groups than self enroll and random enroll sets, which both
     * allow 500.
     */
    public static final int MAX_GROUPS_IN_MANUAL_ENROLL_SET = 99;
    public static final int MAX_GROUPS_IN_RANDOM_ENROLL_SET = 500;

    /**
     * Saves a group.
     *
     * @param group
     */
    @Transaction
    public void persistGroup(Group group);

    /**
     * This function will increase maxGroups for a groupset by 1.
     * @param groupsetId
     */
    @Transaction
    public void addGroupToSet(Id groupsetId);

    /**
     * Saves a group and enrolls the specified set of users into the group.
     *
     * @param group
     * @param userIds Set of user Ids to enroll; may be null or empty.
     */
    @Transaction
    public void persistGroupAndEnroll(Group group, Set<Id> userIds);

    /**
     * Saves a group and enrolls the specified set of users into the group.
     * Optionally, a notification can be sent to users if the group setting is checked
     *
     * @param group group object to be saved
     * @param userIds Set of user Ids to enroll; may be null or empty.
     * @param sendNotification whether a notification should be sent
     */
    @Transaction
    public void persistGroupAndEnroll(Group group, Set<Id> userIds, boolean sendNotification);

    /**
     * Enrolls the specified set of users into a group.
     *
     * @param groupId The group Id.
     * @param userIds Set of user Ids to enroll; may be null or empty.
     */
    @Transaction
    public void persistGroupEnrollment(Id groupId, Set<Id> userIds);

    /**
     * Creates a set of groups using the initial values from the specified prototype group.
     * The newly-created groups will all have the same group set Id.
     *
     * @param prototype Example of part of the group object
     * @param count The number of groups to create in the set.
     * @return Newly created groups.
     */
    @Transaction
    public Collection<Group> createGroupSet(Group prototype, int count);

    /**
     * Creates a set of groups using the initial values from the specified prototype group
     * and enrolls users randomly according to the given option.
     *
     * @param prototype
     * @param randomOption RandomEnrollmentOption
     * @return Newly created groups.
     */
    @Transaction
    public Collection<Group> createGroupSetWithRandomEnrollment(Group prototype,
                                                                RandomEnrollmentOption randomOption);

    /**
     * Deletes the group specified by the given Id. This method <em>does not</em> delete gradebook-related
     * data associated with the group at the "activity level" in the gradebook or in the gradebook column
     * for the associated Wall, Discussion Board, Blog, Journal ,Wiki or Collaboration tool
     * that belongs to the group. The caller should first delete the activity column(s) from the gradebook.
     * These activity columns might belong to one or more tools, so it is the responsibility of the caller
     * to query the gradebook APIs to determine whether the group is represented by gradable items (column)
     * in the gradebook and to delete the activities from the gradebook and then delete the group.
     * Another exception for gradbook deletion is that the group is the activity for the Wiki tool.
     * (In that case, deleting the group would not require also removing Wiki gradable items from the gradebook.)
     *
     * @param groupId Id of group to delete
     *
     */
    @Transaction
    public void deleteGroup(Id groupId);

    /**
     * Deletes the group specified by the given Id. This method <em>does not</em> delete gradebook-related
     * data associated with the group at the "activity level" in the gradebook or in the gradebook column
     * for the associated Wall, Discussion Board, Blog, Journal ,Wiki or Collaboration tool
     * that belongs to the group. The caller should first delete the activity column(s) from the gradebook.
     * These activity columns might belong to one or more tools, so it is the responsibility of the caller
     * to query the gradebook APIs to determine whether the group is represented by gradable items (column)
     * in the gradebook and to delete the activities from the gradebook and then delete the group.
     * Another exception for gradbook deletion is that the group is the activity for the Wiki tool.
     * (In that case, deleting the group would not require also removing Wiki gradable items from the gradebook.)
     *
     * @param groupId Id of group to delete.
     * @param excludedToolHandles list of tool specific group handles to exclude from the deletion.
     * @param assignmentRetentionMap group assignments and whether each one is retained.
     *
     */
    @Transaction
    public void deleteGroup(Id groupId, List<String> excludedToolHandles,
                            Map<GroupAssignment, Boolean> assignmentRetentionMap);

    /**
     * Delete the group set specified by the given Id. The group set includes all the groups
     * with that group set ID. This method <em>does not</em> delete gradebook-related data associated with
     * the group at the "activity level" in the gradebook or in the gradebook column for
     * the associated Wall, Discussion Board, Blog, Journal, Wiki or Collaboration tool
     * that belongs to the group. The caller should first delete the activity column(s) from the gradebook.
     * These activity columns might belong to one or more tools, so it is the responsibility of the caller
     * to query the gradebook APIs to determine whether the group set is represented by gradable items (columns)
     * in the gradebook and to delete the activities from the gradebook and then delete the group set.
     *
     * @param groupSetId Id of group set to delete.
     */
    @Transaction
    public void deleteGroupSet(Id groupSetId);

    /**
     * Updates an existing set of groups by making the group counts and associated
     * group members match the info in the UI.  Retrieves the group set using groupSetId,
     * then updates the group count of the groups, then updates or creates the new groups
     * using the groupUpdateList list.
     *
     * @param groupSetId - the id of the groupset that is being updated.
     * @param groupIds - the ids of the existing groups in the group set.
     * @param groupUpdateList - the list of group updates from the client.  Can be one of
     *      group creates, group updates, group undos, group deletes, or group moves.  These
     *      are the same as the group operations in the UI.
     *
     * @return boolean - true if there are changes to the group set
     *      false if there are no changes to the group set
     *
     * @throws GroupsMismatchException if there is a problem matching up the given groups
     * with the actual groups on the database.
     */
    @Transaction
    public boolean updateGroupSet(Id groupSetId, Collection<Id> groupIds, Collection<GroupUpdate> groupUpdateList)
            throws GroupsMismatchException;

    /**
     * Gets a list of group sets that are available to the specified user based
     * on the group availability of that user.
     *
     * @param courseId
     * @param userId
     *
     * @return list of GroupSet
     *
     */
    public List<Group> getAvailableGroupSetList(Id courseId, Id userId);

    /**
     * Updates Group availability attributes - IS_GROUP_AVAILABLE and ITEM_GROUP_HANDLE.
     * <p>
     * Common usage:
     * <ul>
     * <li>Delete one IS_GROUP_AVAILABLE</li>
     * <li>Add one IS_GROUP_AVAILABLE</li>
     * <li>Drop one ITEM_GROUP_HANDLE</li>
     * <li>Add one ITEM_GROUP_HANDLE</li>
     * </ul>
     * <p>
     * Rules:
     * <ul>
     * <li>There should be one and only one ITEM_GROUP_HANDLE.</li>
     * <li>There can be unlimit maximum of IS_GROUP_AVAILABLE. None is also
     * allowed.</li>
     * <li>There can be unlimited maximum of CX_UID.</li>
     * <li>IS_GROUP_AVAILABLE and ITEM_GROUP_HANDLE CAN NOT point to the same ID.</li>
     * <li>IS_GROUP_AVAILABLE and ITEM_GROUP_HANDLE must be under the same group set.</li>
     * <li>No self-ref of any kind. </li>
     * </ul>
     * @param group
     */
    public void persistGroupAvailabilityAttributes(Group group);

    /**
     * Sets a course option that controls whether students can create course groups.
     *
     * @param courseID ID of the course.
     * @param allow Indicates students can create groups (true) or not (false).
     */
    public void setCourseAllowStudentCreateGroup(Id courseID,  boolean allow);

    /**
     * Sets a course option that controls whether students can enroll themselves into
     * course groups.
     *
     * @param courseID ID of the course.
     * @param allow Indicates students can modify group (true) or not (false).
     */
    public void setCourseAllowStudentModifyGroup(Id courseID, boolean allow);

    /**
     * Gets a course option that controls whether students can create course groups.
     *
     * @param courseId ID of the course.
     * @return Indicates students can create groups (true) or not (false).
     */
    public boolean getCourseAllowStudentCreateGroup(Id courseId);

    /**
     * Gets a course option that controls whether students can enroll themselves into
     * course groups.
     *
     * @param courseId ID of the course.
     * @return Indicates students can modify group (true) or not (false).
     */
    public boolean getCourseAllowStudentModifyGroup(Id courseId);

    /**
     * Gets the course tool handles that are available for group management. The
     * course tool handle is used to get the course tool native object instance
     * that can perform group management for that tool.
     *
     * @param courseId
     * @return the available tool handles
     */
    public List<String> getGroupToolsAvailable(Id courseId);

    /**
     * Invoke course tools that are involved in the creation of a Group to perform any notification
     * behaviors for enrolling the current user into the new groups.
     *
     * @param group The group that was just created and about to be enrolled.
     */
    public void sendGroupCreatedByCXNotifications(Group group);

    /**
     * Query a list of groups by the specified course id. This includes only stand-alone groups, and not
     * groups that are part of a group set.
     *
     * @param courseId The course id to query
     * @return List of matched Group
     */
    public List<Group> getCourseGroups(String courseId);

    /**
     * Loads a group object by id.
     *
     * @return the {@link Group} object if one matches the id, otherwise null
     */
    Group getGroup(Id groupId);

    /**
     * Loads a group object by batch_uid
     * @param batch_uid
     * @return the matching group
     */
    public Group getGroupByBatchUid(String batch_uid);

    /**
     * Gets the groups of the course that the user is enrolled in.
     */
    List<Group> getEnrolledGroups(Id courseId, Id userId, boolean includeHidden);

    /**
     * Determines if the specified group is modifiable
     *
     * @param groupId The id of the group
     */
    boolean isModifiable(Id groupId);

    /**
     * Checks if a group belongs to a course.
     *
     * @param courseId A course Id.
     * @param groupId A group Id.
     * @return A boolean indicating the group belongs to the course (true) or not (false).
     */
    boolean isCourseGroupMatched(Id courseId, Id groupId);

    /**
     * Checks if a group belongs to a course.
     *
     * @param courseId A course Id.
     * @param groupId A group Id.
     * @throws blackboard.platform.security.authentication.BbSecurityException if the group doesn't belong to the course
     */
    void checkCourseGroupMatched(Id courseId, Id groupId) throws BbSecurityException;

    /**
     * Gets the group sets for the specified course Id.
     *
     * @param courseId A course Id.
     * @return group sets
     */
    public List<Group> getCourseGroupSets(Id courseId) throws PersistenceException;

    /**
     * Gets the list of groups that belong to the specified group set, regardless of availability.
     *
     * @param groupSetId A group set Id.
     * @return groups in the group set
     */
    public List<Group> getGroupsByGroupSet( Id groupSetId )
            throws PersistenceException;

    /**
     * Gets the group count for the given group sets.
     *
     * @param groupSetIds Group Set Ids.
     * @return A count of groups for each group set.
     */
    public Map<Id, Integer> getGroupCountForGroupSets(List<Id> groupSetIds)
            throws PersistenceException;

    /**
     * Gets the student count for the given group sets.
     *
     * @param groupSetIds Group Set Ids.
     * @return A count of students for each group set.
     */
    public Map<Id, Integer> getStudentCountForGroupSets(List<Id> groupSetIds)
            throws PersistenceException;

    /**
     * Gets the student count for the given groups.
     *
     * @param groupIds Group Ids.
     * @return A count of student for each group.
     */
    public Map<Id, Integer> getStudentCountForGroups(List<Id> groupIds)
            throws PersistenceException;

    /**
     * Returns the group ID and the list of enrolled user IDs for the specified course.
     *
     * @param courseId A course ID. Cannot be null.
     * @return Mapping of group ID --&gt; (list of user IDs)
     */
    Map<String, List<String>> getGroupsToCourseMembershipsMap(Id courseId);
}
