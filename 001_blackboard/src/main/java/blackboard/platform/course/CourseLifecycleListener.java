package blackboard.platform.course;

import blackboard.data.course.Course;

/**
 * A type of extension point that allows other modules to get notified and perform actions along the
 * course lifecycle.
 */
public interface CourseLifecycleListener
{
    /**
     * Extension point id under which listener implementations are registered; changing it breaks
     * existing registrations.
     */
    static final String EXTENSION_POINT = "blackboard.platform.courseLifecycleListener";

    /**
     * Called before a course is deleted, so that listeners can clean up.
     *
     * @param course Course to be purged.
     */
    public void preprocessForCourseDeletion(Course course);
}
