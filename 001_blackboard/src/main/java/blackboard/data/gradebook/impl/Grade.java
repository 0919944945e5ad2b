package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;

import java.math.BigDecimal;

/**
 * Base interface for grade data objects.
 */
public interface Grade
{
  /**
   * Renders this grade using the assigned scale and raw score.
   * <p>
   * Process:
   * IOutcomeDefinitionScale exposes a method for getting a view string given a raw score value.
   * IOutcomeDefinitionScale.getViewString(_scoreBD);
   * </p>
   * 
   * @return Grade view string
   * @throws GradeUndefinedException
   */
  public String toViewString() throws GradeUndefinedException;

  /**
   * Gets the grade score value scaled according to the specific grading system.
   * 
   * <p>
   * Process:
   * IOutcomeDefinitionScale exposes a method that returns a score value between the upper/lower bounds defined by the
   * scale given a raw score value. IOutcomeDefinitionScale.getScaledScore(_scoreBD);
   * </p>
   * 
   * @return A score eqeuivalent for the grading scale. Example: Percentage grading always returns a score between
   *         0.0 and 1.0. Score values for all grading systems can never be guaranteed to be within 0.0 and 1.0.
   * @throws GradeUndefinedException
   */
  public BigDecimal getScaledScoreBigDecimal() throws GradeUndefinedException;

  /**
   * Gets the grading scale currently in use.
   * 
   * @return <code>IOutcomeDefinitionScale</code>
   */
  public IOutcomeDefinitionScale getScale();

  /**
   * Gets the appropriate scale type for this <code>Grade</code>.
   * 
   * @return <code>DataType</code>
   */
  public DataType getValidScaleType();

  /**
   * Sets the grading scale to use for rendering.
   * 
   * @param <code>IOutcomeDefinitionScale</code>
   */
  public void setScale(IOutcomeDefinitionScale scale);

  /**
   * Gets the raw score this grading instance holds.
   * 
   * @return The raw score assigned at construction time for rendering.
   */
  public BigDecimal getRawScoreBigDecimal();

  /**
   * Assigns a new raw score to use for operations.
   * 
   * @param scoreBD
   */
  public void setRawScore(BigDecimal scoreBD);

  /**
   * Forces the grade into a {@link NumericGrade}.
   * 
   * @return <code>Grade</code> - The converted <code>Grade</code>
   */
  public Grade asNumber();

  /**
   * Forces the grade into a {@link PercentageGrade}.
   * 
   * @return <code>Grade</code> - The converted <code>Grade</code>
   */
  public Grade asPercentage();

  /**
   * Forces the grade into a {@link GpaGrade}.
   * 
   * @return <code>Grade</code> - The converted <code>Grade</code>
   */
  public Grade asGpa();

  /**
   * Forces the grade into a tabular
   * 
   * @return <code>Grade</code> - The converted <code>Grade</code>
   */
  public Grade asTabular();
}
