package blackboard.platform.nautilus.service.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManager;
import blackboard.data.course.CourseManagerFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.QueuedTaskManager;
import blackboard.platform.queue.QueuedTaskManagerFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.persist.QueueTaskLimitsDAO;
import blackboard.util.BundleUtil;
import blackboard.util.ExceptionUtil;

import com.google.common.collect.Sets;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The QueueOperation to support purging Notifications in the Notifications database table.
 */
public class NotificationCleanupOperation
    extends BaseQueuedOperation
{
    public static final String TYPE_CODE = "notificationCleanupOperation";
    public static final String DISPLAY_NAME = "nautilus.cleanup.display.name";

    /**
     * Only one cleanup task may run at a time across the system.
     */
    private static final int MAX_CONCURRENCY = 1;

    @Override
    public void init(QueueTask task) {
        super.init(task);
        QueueTaskLimitsDAO.Factory.getInstance().setTaskGlobalConcurrency(TYPE_CODE, MAX_CONCURRENCY);
    }

    /**
     * Creates a QueueTask for the provided course_id.
     *
     * @param courseId the provided course_id
     * @return the QueueTask
     * @throws IllegalArgumentException when the <code>courseId</code> is invalid
     * @throws PersistenceException when any course represented by a <code>courseId</code> could not be loaded
     * @throws ValidationException when any course represented by a <code>courseId</code> is not closed
     */
    public static QueueTask createTask(Id courseId)
        throws IllegalArgumentException, PersistenceException, ValidationException {
        Set<Id> courseIds = Sets.newHashSet(courseId);
        return createTask(courseIds);
    }

    /**
     * Creates a QueueTask for the provided course_ids.
     *
     * @param courseIds the provided course_ids
     * @return the QueueTask
     * @throws IllegalArgumentException when any <code>courseId</code> in <code>courseIds</code> is invalid
     * @throws PersistenceException when any course represented by a <code>courseId</code> in <code>courseIds</code> could not be loaded
     * @throws ValidationException when any course represented by a <code>courseId</code> in <code>courseIds</code> is not closed
     */
    public static QueueTask createTask(Set<Id> courseIds)
        throws IllegalArgumentException, PersistenceException, ValidationException {
        // createTask validates through NotificationCleanupConfig.getConfig, so invalid, unloadable
        // or open courses fail before the task is returned.
        QueueTask task = new QueueTask();
        task.setType(TYPE_CODE);
        task.setTitle("nautilus|" + DISPLAY_NAME);
        task.setInitiatorUserId(ContextManagerFactory.getInstance().getContext().getUserId());
        NotificationCleanupConfig config = NotificationCleanupConfig.getConfig(courseIds);
        task.setArgumentsAsObject(config);

        return task;
    }

    /**
     * Register a new QueueTask for the provided course_id.
     *
     * @param courseId the provided course_id
     * @return the QueueTask Id
     * @throws IllegalArgumentException when the <code>courseId</code> is invalid
     * @throws RuntimeException wrapping any checked failure while creating or adding the task
     */
    public static Id registerTask(final Id courseId)
        throws Exception {
        Set<Id> courseIds = Sets.newHashSet(courseId);
        return registerTask(courseIds);
    }

    /**
     * Register a new QueueTask for the provided course_ids.
     *
     * @param courseIds the provided course_ids
     * @return the QueueTask Id
     * @throws IllegalArgumentException when any <code>courseId</code> in <code>courseIds</code> is invalid
     * @throws RuntimeException wrapping any checked failure while creating or adding the task
     */
    public static Id registerTask(final Set<Id> courseIds)
        throws Exception {
        try {
            // Runs with this code's privileges; any checked exception from run, including
            // validation errors, reaches the caller wrapped in RuntimeException.
            Id taskId = AccessController.doPrivileged(
                new PrivilegedExceptionAction<Id>() {
                    @Override
                    public Id run() throws Exception {
                        final QueueTask task = createTask(courseIds);
                        QueuedTaskManagerFactory.getInstance().addTask(task);
                        return task.getId();
                    }
                });

            return taskId;
        } catch (PrivilegedActionException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String execute()
        throws InterruptedException {
        String results;
        try {
            CourseManager crsMgr = CourseManagerFactory.getInstance();
            NotificationCleanupConfig config = _task.getArgumentsAsObject(NotificationCleanupConfig.class);
            Collection<String> courseIds = config.getCourseIds();
            NotificationItemDAO dao = new NotificationItemDAO();
            Set<String> successCourseIds = new HashSet<String>();
            Set<String> failureCourseIds = new HashSet<String>();
            Set<String> invalidCourseIds = new HashSet<String>();

            // iterate all courseIds, in case of failure for a single course, record it and continue to next course
            for (String courseIdStr : courseIds) {
                try {
                    Id courseId = Id.toId(Course.DATA_TYPE, courseIdStr);
                    Course course = crsMgr.getCourse(courseId);
                    if (course.isClosed()) {
                        dao.deleteByCourseId(courseId);
                        successCourseIds.add(courseIdStr);
                    } else {
                        invalidCourseIds.add(courseIdStr);
                    }
                } catch (Throwable t) {
                    // Rethrows ThreadDeath before the failure is recorded, so thread stops are not
                    // swallowed.
                    ExceptionUtil.checkForThreadDeath(t);
                    failureCourseIds.add(courseIdStr);
                    NautilusToolbox.logError("Notification Cleanup Operation failed for course: " + courseIdStr, t);
                }
            }

            // COMPLETE only when every course was purged; any invalid or failed course gives
            // COMPLETE_ERRORS with all three lists.
            if (successCourseIds.size() == courseIds.size()) {
                _status = QueueTask.Status.COMPLETE;
                results = BundleUtil.getFormattedMessage(
                        "nautilus", "nautilus.cleanup.msg.operation.success", join(successCourseIds));
            } else {
                _status = QueueTask.Status.COMPLETE_ERRORS;
                results = BundleUtil.getFormattedMessage(
                    "nautilus",
                    "nautilus.cleanup.msg.operation.failure",
                    join(successCourseIds),
                    join(failureCourseIds),
                    join(invalidCourseIds)
                );
            }
        } catch (Throwable t) {
            ExceptionUtil.checkForThreadDeath(t);
            _status = QueueTask.Status.COMPLETE_ERRORS;
            results = BundleUtil.getMessage("nautilus", "nautilus.cleanup.msg.operation.error");
            NautilusToolbox.logError("Error in Notification Cleanup Operation", t);
        }
        return results;
    }

    @Override
    public String getTypeCode() {
        return TYPE_CODE;
    }

    @Override
    public String getDisplayName() {
        return BundleUtil.getMessage("nautilus", DISPLAY_NAME);
    }

    @Override
    public String getStatusSummary(String strLocale) {
        String message;
        // Both complete states, including partial failure, use the success wording; any other
        // status uses the failure wording.
        if (_status == QueueTask.Status.COMPLETE || _status == QueueTask.Status.COMPLETE_ERRORS) {
            message = buildString(strLocale, "nautilus", "nautilus.cleanup.queuetask.notify.subject.success");
        } else {
            message = buildString(strLocale, "nautilus", "nautilus.cleanup.queuetask.notify.subject.failure");
        }
        return message;
    }

    @Override
    public String getStatusDetail(String strLocale) {
        String title = _task.getTitle(strLocale);
        String result;
        if (_status == QueueTask.Status.COMPLETE || _status == QueueTask.Status.COMPLETE_ERRORS) {
            result = buildString(strLocale, "nautilus", "nautilus.cleanup.queuetask.notify.message.success", new Object[]{title});
        } else {
            result = buildString(strLocale, "nautilus", "nautilus.cleanup.queuetask.notify.message.failure", new Object[]{title});
        }
        return result;
    }

    @Override
    public void recoverDuringStartup(QueuedTaskManager.InternalQueueTask internalTask) {
        // A task interrupted by a restart is put back to waiting so it runs again; deleting an
        // already purged course is repeated.
        changeStatusToWaiting(internalTask);
    }

    private String join(Set<String> courseIds) {
        return courseIds.stream().collect(Collectors.joining(", "));
    }
}
