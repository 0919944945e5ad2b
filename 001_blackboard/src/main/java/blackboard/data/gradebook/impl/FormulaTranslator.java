package blackboard.data.gradebook.impl;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

import java.math.BigDecimal;

/**
 * Simple data object that contains an equation string.
 * 
 * 
 */
@Deprecated
public class FormulaTranslator extends BbObject implements ScoreTranslator
{

  private static final long serialVersionUID = 5820436530188293273L;

  public static final DataType DATA_TYPE = new DataType(FormulaTranslator.class);

  private GradeStatEngine _engine = null;

  /***************************************************************************
   * Constructors
   **************************************************************************/

  public FormulaTranslator()
  {
    super();
  }

  public FormulaTranslator(OutcomeDefinition definition)
  {
    // init with empty equation string and max score of outcome definition
    this(null, definition.getPossibleBigDecimal());
  }

  /**
   * Constructs a formula translator to translate scores between raw scores
   * 0..rawUpperBound and a scaled score range of 0.0 .. 100.0
   * 
   * @param equationStr
   * @param rawUpperBound
   * @deprecated
   */
  @Deprecated
  public FormulaTranslator(String equationStr, float rawUpperBound)
  {
    this(equationStr, BigDecimal.valueOf(rawUpperBound));
  }

  /**
   * Constructs a formula translator to translate scores between raw scores
   * 0..rawUpperBound and a scaled score range of 0.0 .. 100.0
   * 
   * @param equationStr
   *          string containing the equation to use to scale raw scores
   * @param rawUpperBound
   *          the maximum raw score that any attempt or outcome could achieve
   */
  public FormulaTranslator(String equationStr, BigDecimal rawUpperBound)
  {
    super();

    // All scaling is delegated to the GradeStatEngine built from the equation and bound.
    _engine = new GradeStatEngine(equationStr, rawUpperBound);
  }

  /*****************************************************************************
   * ScoreTranslator implementation
   *****************************************************************************/
  /**
   * Not supported.
   * 
   * @return null
   * @deprecated
   */
  @Deprecated
  public String raw2display(float rawScore)
  {
    // Display conversion is not supported, so both overloads return null.
    return null;
  }
  
  public String raw2display(BigDecimal rawScore)
  {
    return null;
  }

  /**
   * Not supported.
   *  
   * @deprecated
   * @return -1.0f
   */
  @Deprecated
  public float display2raw(String displayScore)
  {
    // returns the "raw score"
    return display2rawBigDecimal(displayScore).floatValue();
  }
  
  public BigDecimal display2rawBigDecimal(String displayScore)
  {
    // not supported; always -1.0
    return BigDecimal.valueOf(-1.0);
  }

  /**
   * Returns a scaled score between 0.0 to 100.0.
   * 
   * @deprecated
   */
  @Deprecated
  public float getScaledScore(float rawScore)
  {
    // The float is widened through BigDecimal.valueOf, so float rounding noise carries into the
    // scaled result.
    return getScaledScoreBigDecimal(BigDecimal.valueOf(rawScore)).floatValue();
  }
  
  /**
   * Returns a scaled score between 0.0 to 100.0.
   * 
   */
  public BigDecimal getScaledScoreBigDecimal(BigDecimal rawScore)
  {
    return _engine.getScaledScoreBigDecimal(rawScore);
  }

  /*****************************************************************************
   * BbObject overrides
   *****************************************************************************/

  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
