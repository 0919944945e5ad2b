package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;
import blackboard.util.GradeFormat;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * An implementation of a 4 point GPA FormulaTranslator.
 * 
 * @deprecated
 */
@Deprecated
public class FourPointGpaTranslator extends FormulaTranslator
{
  /**
   * This should generally be updated if the class is changed such that old serialized versions need to be invalidated.
   */
  private static final long serialVersionUID = 3155259175606573514L;

  /**
   * Built from FormulaTranslator.class, not from this class, so getDataType() returns the same
   * type a FormulaTranslator would.
   */
  public static final DataType DATA_TYPE = new DataType(FormulaTranslator.class);

  /**
   * Outcome Definition
   */
  protected OutcomeDefinition _outcomeDefinition = null;

  /**
   * Leaves _outcomeDefinition null, so raw2display and display2rawBigDecimal throw
   * NullPointerException until it is set.
   */
  public FourPointGpaTranslator()
  {
    super();
  }

  /**
   * @param outcomeDefinition
   */
  public FourPointGpaTranslator(OutcomeDefinition outcomeDefinition)
  {
    // The cast picks the (String, OutcomeDefinition) overload. A null equation string means
    // GradeStatEquation falls back to score / possible.
    this((String)null, outcomeDefinition); //upper bound should be outcomeDefinte.getPossible()
  }

  /**
   * @param equationStr
   * @param outcomeDefinition
   */
  public FourPointGpaTranslator(String equationStr, OutcomeDefinition outcomeDefinition)
  {
    // Throws NullPointerException for a null outcomeDefinition. Its possible points become the raw
    // upper bound of the equation.
    super(equationStr, outcomeDefinition.getPossibleBigDecimal());

    // Assigned only after super() returns, so nothing that runs inside the parent constructor can
    // see it.
    _outcomeDefinition = outcomeDefinition;
  }

  /**
   * {@link IOutcomeDefinitionScale#raw2display}
   * 
   * @deprecated - Use {@link #raw2display(BigDecimal)}
   */
  @Override
  @Deprecated
  public String raw2display(float rawScore)
  {
    // The float is widened to double first, so 0.1f arrives as 0.10000000149011612, not 0.1.
    return raw2display(BigDecimal.valueOf(rawScore));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String raw2display(BigDecimal rawScoreBD)
  {
    //since we've overiden raw2display, we need to also override
    //display2raw so that the right conversions go on
    NumberFormat f = NumberFormat.getInstance();
    // Grouping and decimal separator follow the default locale. With possible 60 and raw 50: 50/60
    // = 0.833333333333333, times 4 = 3.333333333333332, shown as "3.333".
    f.setMaximumFractionDigits(3);

    // BigDecimal.divide throws ArithmeticException when possible points are zero.
    BigDecimal gpaBD = rawScoreBD.divide(_outcomeDefinition.getPossibleBigDecimal(), 15, GradeFormat.ROUNDING_MODE).multiply(BigDecimal.valueOf(4.0));
    return f.format(gpaBD);
  }

  /**
   * {@link IOutcomeDefinitionScale#display2raw}
   * 
   * @deprecated Use {@link #display2rawBigDecimal}
   */
  @Override
  @Deprecated
  public float display2raw(String displayScore)
  {
    BigDecimal raw = display2rawBigDecimal(displayScore);
    return raw == null ? 0.0f : raw.floatValue();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BigDecimal display2rawBigDecimal(String displayScore)
  {
    NumberFormat f = NumberFormat.getInstance();

    //attempt to parse the displayScore into a double...
    try
    {
      // Parses from the start of the text using default-locale rules and stops at the first
      // character it cannot use. "3.5abc" parses as 3.5; text with no leading number is a
      // ParseException.
      Number n = f.parse(displayScore);
      // The inverse of raw2display. "3" with possible 60 gives 3 × 60 / 4 = 45.
      return BigDecimal.valueOf(n.doubleValue()).multiply(_outcomeDefinition.getPossibleBigDecimal()).divide(BigDecimal.valueOf(4.0), 15, GradeFormat.ROUNDING_MODE);
    }

    //we'll catch a parse exception and return null
    catch (ParseException e)
    {
      return null;
    }
  }

  /**
   * {@inheritDoc}
   * @deprecated Use {@link #getScaledScoreBigDecimal(BigDecimal)} instead
   */
  @Override
  @Deprecated
  public float getScaledScore(float rawScore)
  {
    BigDecimal ss = getScaledScoreBigDecimal(BigDecimal.valueOf(rawScore));
    return ss == null ? 0.0f : ss.floatValue();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BigDecimal getScaledScoreBigDecimal(BigDecimal rawScoreBD)
  {
    //perform the normal equation operation, then divide by 4 to scale it down to the 4-point
    BigDecimal resultBD = super.getScaledScoreBigDecimal(rawScoreBD);
    // Whatever the parent returns is divided by 4 at 15 decimal places. A null result from the
    // parent would throw here.
    resultBD = resultBD.divide(BigDecimal.valueOf(4.0), 15, GradeFormat.ROUNDING_MODE);

    return resultBD;
  }

  /**
   * @return <code>DataType</code>
   * @see blackboard.data.BbObject#getDataType()
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
