package blackboard.data.gradebook.impl;

import blackboard.util.GradeFormat;

import java.math.BigDecimal;

/**
 * Numeric Outcome Definition Scale.
 * This is where the score is the only thing that matters.
 * <br>
 * <b>
 * This implementation uses BigDecimal instead of Float
 * for score based methods.
 * </b>
 */
@Deprecated
public class OutcomeDefinitionScaleNumeric extends OutcomeDefinitionScale
{

    private static final long serialVersionUID = 5020052332402292799L;

    public OutcomeDefinitionScaleNumeric()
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
        // The float is widened to double before conversion, so the BigDecimal can carry float
        // noise in its low digits.
        return getHTMLGradeBigDecimal(grade, BigDecimal.valueOf(score), BigDecimal.valueOf(pointsPossible));
    }

    /**
     * Gets the string to display for the raw score and grade.
     *
     * @param grade - The grade (optional)
     * @param scoreBD - The raw score
     * @param pointsPossibleBD - Points possible
     * @return HTML to display.
     */
    @Override
    public String getHTMLGradeBigDecimal(String grade, BigDecimal scoreBD, BigDecimal pointsPossibleBD)
    {
        // Only the raw score is shown; the grade and points possible are ignored, so 8 out of 10
        // shows as 8, not 80%.
        return getNumericGrade(scoreBD);
    }

    /**
     * Gets the string to display for the raw score and grade.
     *
     * @param grade - The grade (optional)
     * @param score - The raw score
     * @param pointsPossible - Points possible
     * @return the string to display
     * @deprecated Please use getTextGradeBigDecimal
     */
    @Deprecated
    public String getTextGrade(String grade, float score, float pointsPossible)
    {
        return getTextGradeBigDecimal(grade, BigDecimal.valueOf(score), BigDecimal.valueOf(pointsPossible));
    }

    /**
     * Gets the string to display for the raw score and grade.
     *
     * @param grade - The grade (optional)
     * @param scoreBD - The raw score
     * @param pointsPossibleBD - Points possible
     * @return The string to display.
     */
    @Override
    public String getTextGradeBigDecimal(String grade, BigDecimal scoreBD, BigDecimal pointsPossibleBD)
    {
        // Same output as the HTML form; nothing is escaped or marked up, so the two stay
        // interchangeable.
        return getNumericGrade(scoreBD);
    }

    /**
     * Formats the resulting raw score.
     */
    private String getNumericGrade(BigDecimal scoreBD)
    {
        // Shared by both display forms so HTML and text never format a score differently.
        return GradeFormat.formatScoreForDisplay(scoreBD);
    }
}
