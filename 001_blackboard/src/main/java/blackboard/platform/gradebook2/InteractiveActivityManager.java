package blackboard.platform.gradebook2;

import blackboard.data.course.CourseMembership;
import blackboard.db.Transaction;
import blackboard.persist.Id;

import java.util.Calendar;
import java.util.List;

/**
 * Tracks counts of user interactions per activity type and name. The counts feed activity-count
 * grade columns that are defined per course.
 */
public interface InteractiveActivityManager {

    /**
     * Adds records to the activity table to track user activity and increments the activity counter on the user
     * activity, group activity, or attempt detail, depending on the input in the activity name param.
     *
     * @param userId the user ID
     * @param activityType the activity type
     * @param activityName the activity name
     */
    @Transaction
    void postUserActivity(Id userId, String activityType, String activityName);

    /**
     * Adds records to the activity table to track user activity and increments the activity counter on the user
     * activity, group activity, or attempt detail, depending on the input in the activity name param.
     *
     * @param currentUserId the current user ID
     * @param activityType the activity type
     * @param activityName the activity name
     * @param cm The CourseMembership
     */
    @Transaction
    void postUserActivity(final Id currentUserId, final String activityType, final String activityName,
                          final CourseMembership cm);

    /**
     * Deletes one or more activity records from the activity table according to the passed in params.
     * If the ID params are Id.UNSET_ID then they are not used to delete records.
     *
     * @param userId the user ID
     * @param activityType the activity type
     * @param activityName the activity name
     * @param groupId the group ID
     * @param contentId the content ID
     */
    @Transaction
    void deleteUserActivity(Id userId, String activityType, String activityName, Id groupId, Id contentId);

    /**
     * Inserts or updates the passed in activity count column defs.  All columns are immediately visible in the
     * smartview.
     * @param courseId id
     * @param defs list of column definitions
     */
    @Transaction
    void persistActivityCountColumnDefs(Id courseId, List<ActivityCountColumnDef> defs);

    /**
     * Copies activity count definitions from one course to another if the new definition
     * does not exist in the other course. If a definition for the same activity type and activity name
     * exists in the other course, it is not copied.
     *
     * @param origCourseId ID of course to copy definitions from
     * @param copyCourseId ID of course to copy definitions to
     */
    void copyDefinitions(Id origCourseId, Id copyCourseId);

    /**
     * Deletes an Interactive Count by attempt, used to process any die column
     * reset requests before committing the grade(s), if any.
     *
     * @param attempt to reset Interactive grade columns for
     * @param date the reset date
     */
    @Transaction
    void resetInteractiveCountByAttempt(AttemptDetail attempt, Calendar date);

    /**
     * Deletes Activity Counts by attempt, used to process any die column
     * reset requests before committing the grade(s), if any.
     *
     * @param attempt to reset Activity grade columns for
     * @param date the reset date
     */
    @Transaction
    void resetActivityCounts(AttemptDetail attempt, Calendar date);

    /**
     * Delete Activity Counts by group, used to process reset requests before committing the grade(s), if any.
     *
     * @param groupId group to reset Activity grade columns for
     * @param date the reset date
     */
    @Transaction
    void resetGroupActivityCounts(final Id groupId, Calendar date);

    /**
     * Deletes all states and activity counts for a course ID
     *
     * @param courseId to remove
     * @return the number of deleted rows.
     */
    @Transaction
    int resetAllStateAndActivityCounts(Id courseId);

    /**
     * Returns the activity count columns for the specified course ID and activity type.
     *
     * @param courseId id
     * @param activityType activity type
     * @return matching column defs if found, an empty list if not found.
     */
    List<ActivityCountColumnDef> getActivityCountColumnDefs(Id courseId, String activityType);

    /**
     * Returns the activity count columns for the specified course ID, activity type, and activity name
     *
     * @param courseId id
     * @param activityType activity type
     * @param activityName activity name
     * @return matching column def if found, null if not found.
     */
    ActivityCountColumnDef getActivityCountColumnDef(Id courseId, String activityType, String activityName);
}
