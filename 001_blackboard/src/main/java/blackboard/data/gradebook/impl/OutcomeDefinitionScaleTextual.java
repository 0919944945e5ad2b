package blackboard.data.gradebook.impl;

import blackboard.platform.intl.LocalizationUtil;
import blackboard.util.GradeFormat;

import java.math.BigDecimal;

/**
 * Textual outcome definition scale.
 * The grade is shown as entered, formatted as a score when it is numeric.
 */
@Deprecated
public class OutcomeDefinitionScaleTextual extends OutcomeDefinitionScale
{
    private static final long serialVersionUID = 5967171630966053708L;

    public OutcomeDefinitionScaleTextual()
    {
        super();
        // The type attribute is set to TEXT here, overriding whatever the superclass constructor
        // stored.
        _bbAttributes.setBbEnum( "Type", OutcomeDefinitionScale.Type.TEXT );
    }

    /**
     * @deprecated Please use getHTMLGradeBigDecimal.
     */
    @Deprecated
    public String getHTMLGrade(String grade, float score, float pointsPossible)
    {
        return getHTMLGradeBigDecimal(grade, BigDecimal.valueOf(score), BigDecimal.valueOf(pointsPossible));
    }

    /**
     * Gets the string to display for the grade.
     *
     * @param grade - The grade (optional)
     * @param scoreBD - The raw score
     * @param pointsPossibleBD - Points possible
     * @return the grade to display
     */
    @Override
    public String getHTMLGradeBigDecimal(String grade, BigDecimal scoreBD, BigDecimal pointsPossibleBD)
    {
        // The score and points possible are ignored; only the grade string decides the output.
        return getTextualGrade(grade);
    }

    /**
     * Gets the string to display for the raw score.
     *
     * @param grade - The grade (optional)
     * @param score - The raw score
     * @param pointsPossible - Points possible
     * @return the grade to display
     * @deprecated Please use getTextGradeBigDecimal.
     */
    @Deprecated
    public String getTextGrade(String grade, float score, float pointsPossible)
    {
        return getTextGradeBigDecimal( grade, BigDecimal.valueOf( score ), BigDecimal.valueOf( pointsPossible ) );
    }

    /**
     * Gets the string to display (as text) for the grade.
     *
     * @param grade - The grade (optional)
     * @param scoreBD - The raw score
     * @param pointsPossibleBD - Points possible
     * @return the grade to display
     */
    @Override
    public String getTextGradeBigDecimal(String grade, BigDecimal scoreBD, BigDecimal pointsPossibleBD)
    {
        return getTextualGrade(grade);
    }

    /**
     * Returns the grade, formatted as a score when it is numeric.
     *
     * @param grade
     * @return grade
     */
    private String getTextualGrade( String grade )
    {
        // A null grade shows as an empty string, never null, and never reaches the parser.
        if ( grade == null )
        {
            return "";
        }
        // If initial grade is passed in as a non-numeric value, return as is
        try
        {
            // A numeric grade is shown in the standard score format, so "85" and "85.0" display
            // the same way.
            BigDecimal bd = LocalizationUtil.parseNumberAsBigDecimal(grade);
            return GradeFormat.formatScoreForDisplay(bd);
        }
        catch (NumberFormatException e)
        {
           // Text that does not parse as a number is returned exactly as entered.
           return grade;
        }
    }
}
