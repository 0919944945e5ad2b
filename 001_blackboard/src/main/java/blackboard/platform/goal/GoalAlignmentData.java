package blackboard.platform.goal;

/**
 * A goal (learning standard) that an item is aligned to, as a request names it; the alignment
 * extension reads the implementation it knows.
 */
public interface GoalAlignmentData
{
}
