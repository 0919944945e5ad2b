package blackboard.platform.nautilus.service.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.util.CollectionUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * NotificationCleanupConfig represents the set of course_ids used in the Notification Cleanup operation.
 * The Notification Cleanup operation stores this class as its task arguments.
 */
public class NotificationCleanupConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Set<String> _courseIds = new HashSet<String>();

    private NotificationCleanupConfig() {}

    /**
     * Create a NotificationCleanupConfig which contains the course_id for the NotificationCleanupTask.
     *
     * @param courseId the course_id provided to the NotificationCleanupTask
     * @return the NotificationCleanupConfig
     * @throws IllegalArgumentException when the <code>courseId</code> is invalid
     * @throws ValidationException when the course represented by <code>courseId</code> is not closed
     * @throws PersistenceException when the course represented by <code>courseId</code> could not be loaded
     */
    public static NotificationCleanupConfig getConfig(Id courseId)
        throws IllegalArgumentException, ValidationException, PersistenceException {
        validateCourseId(courseId);

        NotificationCleanupConfig config = new NotificationCleanupConfig();
        // Ids are stored as external strings so the serialized arguments carry no Id objects; the
        // operation rebuilds Ids from them.
        config._courseIds.add(courseId.toExternalString());

        return config;
    }

    /**
     * Create a NotificationCleanupConfig which contains course_ids for the NotificationCleanupTask.
     *
     * @param courseIds the course_ids provided to the NotificationCleanupTask
     * @return the NotificationCleanupConfig
     * @throws IllegalArgumentException when any <code>courseId</code> in <code>courseIds</code> is invalid
     * @throws ValidationException when any course represented by a <code>courseId</code> in <code>courseIds</code> is not closed
     * @throws PersistenceException when any course represented by a <code>courseId</code> in <code>courseIds</code> could not be loaded
     */
    public static NotificationCleanupConfig getConfig(Set<Id> courseIds)
        throws IllegalArgumentException, ValidationException, PersistenceException {
        validateCourseIds(courseIds);

        NotificationCleanupConfig config = new NotificationCleanupConfig();
        config._courseIds.addAll(courseIds.stream().map(courseId -> courseId.toExternalString()).collect(Collectors.toSet()));

        return config;
    }

    /**
     * Validate that the course provided is valid and closed.
     *
     * @param courseId the course_id
     * @throws IllegalArgumentException when the <code>courseId</code> is invalid
     * @throws ValidationException when the course represented by <code>courseId</code> is not closed
     * @throws PersistenceException when the course represented by <code>courseId</code> could not be loaded
     */
    private static void validateCourseId(Id courseId)
        throws IllegalArgumentException, ValidationException, PersistenceException {
        // Validity is checked before loading so malformed ids raise IllegalArgumentException
        // rather than a persistence error.
        if (!Id.isValidPkId(courseId)) {
            String msg = String.format("Invalid courseId provided %s", courseId);
            throw new IllegalArgumentException(msg);
        }

        Course course = CourseManagerFactory.getInstance().getCourse(courseId);
        // Only closed courses may be purged; an open one raises ValidationException.
        if(!course.isClosed()) {
            String msg = String.format(
                "Course %s is not complete. Notifications cannot be purged for an incomplete Course.",
                courseId.toExternalString()
            );
            throw new ValidationException(msg);
        }
    }

    /**
     * Validate that the collection of courses provided are all valid and closed.
     *
     * @param courseIds the course_ids
     * @throws IllegalArgumentException when any <code>courseId</code> in <code>courseIds</code> is invalid
     * @throws ValidationException when any course represented by a <code>courseId</code> in <code>courseIds</code> is not closed
     * @throws PersistenceException when any course represented by a <code>courseId</code> in <code>courseIds</code> could not be loaded
     */
    private static void validateCourseIds(Set<Id> courseIds)
        throws IllegalArgumentException, ValidationException, PersistenceException {
        // A null or empty set is rejected, so a config always holds at least one course.
        if(CollectionUtils.isEmpty(courseIds)) {
            String msg = String.format("Invalid courseIds provided %s", courseIds);
            throw new IllegalArgumentException(msg);
        }

        Set<Id> activeCourseIds = new HashSet<Id>();
        Set<Id> invalidCourseIds = new HashSet<Id>();
        Set<Id> notFoundCourseIds = new HashSet<Id>();

        // Every id is validated before reporting, so one message lists all bad ids of a kind
        // rather than stopping at the first.
        for(Id courseId : courseIds) {
            try {
                validateCourseId(courseId);
            } catch (IllegalArgumentException iae) {
                invalidCourseIds.add(courseId);
            } catch (PersistenceException pe) {
                notFoundCourseIds.add(courseId);
            } catch (ValidationException ve) {
                activeCourseIds.add(courseId);
            }
        }

        // When several kinds of failure occur, only one is thrown, in this order: invalid ids,
        // then unloadable courses, then open courses.
        if (!invalidCourseIds.isEmpty()) {
            String msg = String.format("Course(s) %s are not valid", join(invalidCourseIds));
            throw new IllegalArgumentException(msg);
        }

        if (!notFoundCourseIds.isEmpty()) {
            String msg = String.format("Course(s) %s could not be loaded from database", join(notFoundCourseIds));
            throw new PersistenceException(msg);
        }

        if (!activeCourseIds.isEmpty()) {
            String msg = String.format("Course(s) %s are not closed. Notifications cannot be purged for open Course(s)", join(activeCourseIds));
            throw new ValidationException(msg);
        }
    }

    /**
     * Get the course_ids which will be affected by the NotificationCleanupTask
     *
     * @return the course_id(s)
     */
    public Collection<String> getCourseIds() {
        return Collections.unmodifiableCollection(_courseIds);
    }

    private static String join(Set<Id> courseIds) {
        return courseIds.stream().map(Id::toExternalString).collect(Collectors.joining(", "));
    }
}
