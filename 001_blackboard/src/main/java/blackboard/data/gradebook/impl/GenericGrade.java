package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

import java.math.BigDecimal;

/**
 * Concrete implementation of a generic grading base class. Interfaces for specific grading systems should extend
 * this abstract base class.
 * <p>
 * <code>GenericGrade</code> objects maintain a scale {@link blackboard.data.gradebook.impl.IOutcomeDefinitionScale}
 * and a raw score value. All grading types follow the same simple process to obtain grading information.
 * <ol>
 *  <li>Given a scale and raw score the grade is initialized by calling the <code>GenericGrade</code> constructor or
 *  via the interface <code>setScale()</code> and <code>setRawScore(float score)</code>
 *  <li>Ask the grade for information capable of the grading type:
 *  {@link #toViewString()} - Returns a formatted string for display purposes corresponding to the grading type.
 *  {@link #getScaledScore()} - Returns a scaled score within a range to the grading type.
 * </ol>
 * </p>
 *<p>
 * Concrete interface implementations do not store any local data they only exist to expose functionality specific to a
 * grading type. All processing of data should be done in this class or <code>IGrade</code> implementations should be
 * interfaces to existing <code>GenericGrade</code> functionality.
 *</p>
 */
public abstract class GenericGrade implements Grade
{
  /**
   * Each instance reads its three messages from the "gradebook" bundle when it is constructed.
   */
  private final BundleManager _bundleManager = BundleManagerFactory.getInstance();
  public final String UNDEFINED_SCALE = _bundleManager.getBundle("gradebook").getString(
      "genericgrade.undefined.scale");
  public final String INVALID_SCALE_TYPE = _bundleManager.getBundle("gradebook").getString(
      "genericgrade.undefined.scale.type");
  public final String UNDEFINED_SCORE = _bundleManager.getBundle("gradebook").getString(
      "genericgrade.undefined.score");
  /**
   * Marks a grade with no score. checkGrade compares by reference, so only this instance counts as
   * unset; an equal value of -1 built elsewhere does not.
   */
  public static final BigDecimal UNSET_SCORE = BigDecimal.valueOf(-1);
  protected IOutcomeDefinitionScale _scale = null;
  protected BigDecimal _scoreBD = UNSET_SCORE;

  /**
   * Constructor. If the scale is null or not valid for this grading type, the scale stays null and the raw score
   * stays unset, and all grading operations should fail gracefully.
   * 
   * @deprecated Use {@link #GenericGrade(IOutcomeDefinitionScale, BigDecimal)}
   */
  @Deprecated
  public GenericGrade(IOutcomeDefinitionScale scale, float score)
  {
    this(scale, BigDecimal.valueOf(score));
  }

  /**
   * getValidScaleType() runs here, before subclass fields are initialised, so implementations must
   * not depend on instance state.
   */
  public GenericGrade(IOutcomeDefinitionScale scale, BigDecimal scoreBD)
  {
    // A null or mismatched scale leaves the grade empty: scale null, score UNSET_SCORE. Nothing is
    // thrown until toViewString or getScaledScoreBigDecimal is called.
    if (scale == null || !getValidScaleType().equals(scale.getDataType()))
    {
      // The score is dropped too, so a grade that was rejected never holds a raw score.
      return;
    }
    setScale(scale);
    setRawScore(scoreBD);
  }

  /**
   * Copy Constructor.
   * 
   * @param srcGrade <code>Grade</code>
   */
  public GenericGrade(Grade srcGrade)
  {
    // Converts between grade types. The copy keeps the source scale only if its type matches this
    // class's valid type; otherwise it is empty.
    this(srcGrade.getScale(), srcGrade.getRawScoreBigDecimal());
  }

  /**
   * Gets the grading scale currently in use.
   * 
   * @return <code>IOutcomeDefinitionScale</code>
   */
  public IOutcomeDefinitionScale getScale()
  {
    return _scale;
  }

  /**
   * Sets the grading scale to use for rendering.
   * 
   * @param <code>IOutcomeDefinitionScale</code>
   */
  public void setScale(IOutcomeDefinitionScale scale)
  {
    // No type check here, unlike the constructor. A mismatched scale is rejected later by
    // checkGrade.
    _scale = scale;
  }

  /**
   * Gets the raw score this grading instance holds.
   * 
   * @return The raw score assigned at construction time for rendering.
   * @deprecated Use {@link #getRawScoreBigDecimal()}
   */
  @Deprecated
  public float getRawScore()
  {
    BigDecimal rs = getRawScoreBigDecimal();
    // An unset grade reports -1.0f here, not 0.0f. Only null maps to 0.
    return rs == null ? 0.0f : rs.floatValue();
  }

  /**
   * {@inheritDoc}
   */
  public BigDecimal getRawScoreBigDecimal()
  {
    return _scoreBD;
  }

  /**
   * Assigns a new raw score to use for operations.
   * 
   * @param score
   * @deprecated Use {@link #setRawScore(BigDecimal)}
   */
  @Deprecated
  public void setRawScore(float score)
  {
    setRawScore(BigDecimal.valueOf(score));
  }

  /**
   * {@inheritDoc}
   */
  public void setRawScore(BigDecimal scoreBD)
  {
    // Accepts null and UNSET_SCORE. A null score passes checkGrade and goes straight to the scale.
    _scoreBD = scoreBD;
  }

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
  public String toViewString() throws GradeUndefinedException
  {
    // Called first so a missing scale raises GradeUndefinedException instead of a
    // NullPointerException on _scale.
    checkGrade();
    return _scale.getViewString(_scoreBD);
  }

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
   * @deprecated Use {@link #getScaledScoreBigDecimal()}
   */
  @Deprecated
  public float getScaledScore() throws GradeUndefinedException
  {
    BigDecimal ss = getScaledScoreBigDecimal();
    return ss == null ? 0.0f : ss.floatValue();
  }

  /**
   * {@inheritDoc}
   */
  public BigDecimal getScaledScoreBigDecimal() throws GradeUndefinedException
  {
    checkGrade();
    return _scale.getScaledScoreBigDecimal(_scoreBD);
  }

  /**
   * Assigns the right scale to use for each grading type
   * 
   * @return <code>DataType</code>
   */
  public abstract DataType getValidScaleType();

  /**
   * The order matters. The null check must come before getScale().getDataType(), and a scale
   * problem is reported before a missing score.
   */
  private void checkGrade() throws GradeUndefinedException
  {
    if (getScale() == null)
    {
      throw new GradeUndefinedException(UNDEFINED_SCALE);
    }

    else if (!getValidScaleType().equals(getScale().getDataType()))
    {
      throw new GradeUndefinedException(INVALID_SCALE_TYPE);
    }

    else if (getRawScoreBigDecimal() == UNSET_SCORE)
    {
      throw new GradeUndefinedException(UNDEFINED_SCORE);
    }
  }

  /**
   * Returns the grade in a numbers grading scale
   */
  public Grade asNumber()
  {
    return new NumericGrade(this);
  }

  /**
   * Returns the grade in a percentages grading scale
   */
  public Grade asPercentage()
  {
    return new PercentageGrade(this);
  }

  /**
   * Returns the grade in a Gpa grading scale
   */
  public Grade asGpa()
  {
    return new GpaGrade(this);
  }

  /**
   * Returns the grade as a tabular grading scale
   */
  public Grade asTabular()
  {
    return new GpaGrade(this);
  }
}
