package blackboard.data.gradebook.impl;

/**
 * Thrown when a grade cannot be rendered or scaled: its scale is missing or of the wrong type, or
 * it holds no score.
 */
public class GradeUndefinedException extends Exception
{
  /**
   * A fixed serial version keeps serialized instances readable across builds.
   */
  private static final long serialVersionUID = 1L;

  public GradeUndefinedException( String message )
  {
    super( message );
  }
}
