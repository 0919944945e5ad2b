package blackboard.data.gradebook.impl;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.GradeFormat;

import java.math.BigDecimal;

/**
 * Percentage based outcome definition scale.
 * <br>
 * <b>
 * This implementation uses BigDecimal instead of Float
 * for score based methods.
 * </b>
 */
@Deprecated
public class OutcomeDefinitionScalePercent extends OutcomeDefinitionScale
{

    private static final long serialVersionUID = -1681312291293554241L;

    private static final BundleManager _bundleManager = BundleManagerFactory.getInstance();

    public OutcomeDefinitionScalePercent()
    {
        super();
    }

    /**
     * Gets the string to display for the raw score and grade.
     *
     * @param grade - The grade (optional)
     * @param score - The raw score
     * @param pointsPossible - Points possible
     * @return HTML String
     * @deprecated Please use getHTMLGradeBigDecimal
     */
    @Deprecated
    public String getHTMLGrade(String grade, float score, float pointsPossible)
    {
        // Float arguments are widened to double before conversion, so the percentage can differ in
        // its last digits from the BigDecimal path.
        return getHTMLGradeBigDecimal(grade, BigDecimal.valueOf(score), BigDecimal.valueOf(pointsPossible));
    }

    /**
     * Gets the string to display for the raw score and grade
     *
     * <p>
     * The score will be shown as a percentage
     *
     * @param grade - The grade (optional)
     * @param scoreBD - The raw score
     * @param pointsPossibleBD - Points possible
     * @return HTML to display
     */
    @Override
    public String getHTMLGradeBigDecimal(String grade, BigDecimal scoreBD, BigDecimal pointsPossibleBD)
    {
        return getPercentageGrade(scoreBD, pointsPossibleBD);
    }

    /**
     * Gets the string to display for the raw score and grade
     *
     * @param grade - The grade (optional)
     * @param score - The raw score
     * @param pointsPossible - Points possible
     * @deprecated Please use getTextGradeBigDecimal
     * @return the grade to display
     */
    @Deprecated
    public String getTextGrade(String grade, float score, float pointsPossible)
    {
        return getTextGradeBigDecimal(grade, BigDecimal.valueOf(score), BigDecimal.valueOf(pointsPossible));
    }

    /**
     * Gets the string to display for the raw score and grade.
     *
     * <p>
     * The score will be shown as a percentage
     *
     * @param grade - The grade (optional)
     * @param scoreBD - The raw score
     * @param pointsPossibleBD - Points possible
     * @return the grade to display
    */
    @Override
    public String getTextGradeBigDecimal(String grade, BigDecimal scoreBD, BigDecimal pointsPossibleBD)
    {
        return getPercentageGrade(scoreBD, pointsPossibleBD);
    }

    /**
     * Formats the score as a percentage of the points possible, or "not applicable"
     * when there are no points possible.
     */
    private String getPercentageGrade(BigDecimal scoreBD, BigDecimal pointsPossibleBD)
    {
        BbResourceBundle bundle = _bundleManager.getBundle("gradebook");
        // Zero is tested with compareTo because equals also compares scale and would miss 0.00. A
        // null or zero divisor shows "not applicable" instead of throwing ArithmeticException.
        if (pointsPossibleBD == null || pointsPossibleBD.compareTo(BigDecimal.ZERO) == 0)
        {
            return bundle.getString("gradebook.notApplicable");
        }
        else
        {
            // Fifteen decimal places keeps divisions like 1/3 from throwing on a non-terminating
            // expansion. The result is a fraction, not yet times 100: 45 out of 60 gives 0.75,
            // which formatPercentForDisplay then formats. A null score throws NullPointerException
            // here, since only the divisor is checked.
            BigDecimal percentageBD = scoreBD.divide(pointsPossibleBD, 15, GradeFormat.ROUNDING_MODE);
            return GradeFormat.formatPercentForDisplay(percentageBD);
        }
    }
}
