package blackboard.platform.gradebook2.event;

import blackboard.persist.Id;

/**
 * Allows systems to take action when gradebook settings in a course change
 */
public interface GradebookSettingsChangedEventHandler
{
    String EXTENSION_POINT = "blackboard.platform.gradebookSettingsChangedEventHandler";

    /**
     * Called with the course whose automatic-zero setting was turned on; the next method is for
     * turning it off.
     */
    void automaticZeroEnabled(Id courseId);
    void automaticZeroDisabled(Id courseId);
}
