package blackboard.data.rubric;

/**
 * The side of a rubric association that belongs to the associated entity (for example a grade
 * column): it takes the rubric's points and says whether evaluations may be viewed.
 */
public abstract class BaseAssociatedEntityDisplayLoader
{
  /**
   * Subclasses supply both operations for one kind of associated entity; this class holds no
   * state.
   */
  protected BaseAssociatedEntityDisplayLoader()
  {
  }

  /**
   * Makes the rubric's maximum points the points possible of the associated entity.
   *
   * @param newPoints the points as a decimal number
   */
  public abstract void pushPointsToEntity( String newPoints ) throws Exception;

  /**
   * @return true if rubric evaluations of the entity may be shown to the graders
   */
  public abstract boolean allowsViewingEvaluations();
}
