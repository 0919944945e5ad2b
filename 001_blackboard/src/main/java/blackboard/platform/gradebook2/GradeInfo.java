package blackboard.platform.gradebook2;

/**
 *
 * Use in places where it's necessary to treat Attempt grades and gradable items in the same way
 * or where the scenarios are broad enough that a particular scenario doesn't immediately come to mind.
 *
 * Classes that don't currently subclass GradableItem shouldn't be forced to.
 */
public interface GradeInfo extends GradeScoreDesignationSpecifier
{

  GradableItem getGradableItem();

  /**
   * For gradable items, this returns the value set on that gradable item. For an attempt grade,
   * this is the value of the gradable item.
   */
  @Override
  default boolean isAttemptBased()
  {
    // The call is delegated without a null check, so implementations must always return a gradable
    // item.
    return this.getGradableItem().isAttemptBased();
  }

  /**
   * For gradable items, this returns the value set on that gradable item. For an attempt grade,
   * this is the value of the gradable item.
   */
  @Override
  default boolean isAllowAttemptGrading()
  {
    // Attempt grades take this setting from their gradable item, so they cannot set it differently
    // from it.
    return this.getGradableItem().isAllowAttemptGrading();
  }
}
