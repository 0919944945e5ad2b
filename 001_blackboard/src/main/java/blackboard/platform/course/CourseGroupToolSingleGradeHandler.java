package blackboard.platform.course;

import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.gradebook2.GradableItem;

import java.math.BigDecimal;
import java.util.List;

/**
 * Handles communication between the Group Management infrastructure and a tool for
 * producing an activity in the gradebook in the case of single grade scenarios.
 *
 */
public interface CourseGroupToolSingleGradeHandler
{
    /**
     * Gets the tool's manifest handle.
     */
    public String getToolHandle();

    /**
     * Gets the tool's gradable item handle.
     */
    public String getScoreProviderHandle();

    /**
     * Provides the {@link GradableItem} object associated with the specified group.
     *
     * @param group The group involved in the holistic assessment.
     * @return The gradable item's {@link GradableItem} object, or
     * {@code null} if none is associated with the specified group.
     */
    public GradableItem getGradableItem(Group group);

    /**
     * Updates and persists the activity column for the indicated group with the specified activity
     * column definitions.
     *
     * @param activityColumns list of the activity column definition objects
     * @param group parent group
     * @param variance the variance value
     * @return the id of the updated gradable item
     */
    public Id updateGradableItem(List<ActivityCountColumnDef> activityColumns, Group group, BigDecimal variance);
}
