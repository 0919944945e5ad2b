package blackboard.data.gradebook.impl;

import blackboard.platform.intl.LocalizationUtil;
import blackboard.util.GradeFormat;

import java.math.BigDecimal;

/**
 * Tabular outcome definition scale.
 * This is where the score is only valuable when translated into
 * to the appropriate symbol. Symbols come with upper and lower
 * bound checks on percentages to allow for consistent mapping.
 * <br>
 * <b>
 * This implementation uses BigDecimal instead of Float
 * for score based methods.
 * </b>
 */
@Deprecated
public class OutcomeDefinitionScaleTabular extends OutcomeDefinitionScale
{
    private static final long serialVersionUID = -7689712577694349431L;

    public OutcomeDefinitionScaleTabular()
    {
        super();
        // The type attribute is set to TABULAR here, overriding whatever the superclass
        // constructor stored.
        _bbAttributes.setBbEnum("Type", OutcomeDefinitionScale.Type.TABULAR);
    }

    /**
     * Gets HTML version of symbolic grade
     *
     * @param grade - The grade (optional)
     * @param score - The raw score
     * @param pointsPossible - Points possible
     * @return the grade to display
     * @deprecated please use the BigDecimal method instead
     */
    @Deprecated
    public String getHTMLGrade(String grade, float score, float pointsPossible)
    {
        return getHTMLGradeBigDecimal( grade, BigDecimal.valueOf( score ), BigDecimal.valueOf ( pointsPossible ) );
    }

    /**
     * Gets HTML version of symbolic grade
     *
     * @param grade - The grade (optional)
     * @param scoreBD - The raw score
     * @param pointsPossibleBD - Points possible
     * @return HTML String
     */
    @Override
    public String getHTMLGradeBigDecimal(String grade, BigDecimal scoreBD, BigDecimal pointsPossibleBD)
    {
        return getSymbolicGrade(grade, scoreBD, pointsPossibleBD);
    }

    /**
     * Gets text version of symbolic grade
     *
     * @param grade - The grade (optional)
     * @param score - The raw score
     * @param pointsPossible - Points possible
     * @return the grade to display
     * @deprecated please use the getTextGradeBigDecimal method instead
     */
    @Deprecated
    public String getTextGrade(String grade, float score, float pointsPossible)
    {
      return getTextGradeBigDecimal( grade, BigDecimal.valueOf( score ), BigDecimal.valueOf( pointsPossible ) );
    }

    @Override
    public String getTextGradeBigDecimal(String grade, BigDecimal scoreBD, BigDecimal pointsPossibleBD)
    {
        return getSymbolicGrade(grade, scoreBD, pointsPossibleBD);
    }

    /**
     * Gets symbolic grade
     *
     * @param grade
     * @param scoreBD
     * @param pointsPossibleBD
     * @return the matching symbol, or the grade when no symbol applies
     */
    private String getSymbolicGrade( String grade, BigDecimal scoreBD, BigDecimal pointsPossibleBD)
    {
        // Without a usable ratio no symbol can be chosen, so the grade itself is used. A numeric
        // grade is reformatted and any other text is returned unchanged.
        if (pointsPossibleBD == null || pointsPossibleBD.compareTo(BigDecimal.ZERO) == 0 || scoreBD == null)
        {
            // If initial grade is passed in as a non-numeric value, return as is
            try
            {
                BigDecimal bd = LocalizationUtil.parseNumberAsBigDecimal(grade);
                return GradeFormat.formatScoreForDisplay(bd);
            }
            catch (NumberFormatException e)
            {
                return grade;
            }
        }
        else
        {
            // The ratio is scaled to a percentage so it can be compared with symbol bounds on a
            // 0–100 scale: 17 out of 20 gives 85.
            BigDecimal percentageBD = scoreBD.divide( pointsPossibleBD, 15, GradeFormat.ROUNDING_MODE).multiply(BigDecimal.valueOf(100));
            // The first symbol in range wins, so overlapping ranges resolve by array order: a
            // bound shared by two symbols goes to the earlier one.
            OutcomeDefinitionScaleSymbol symbol = getSymbolForScore(percentageBD);
            if (symbol != null)
            {
                return symbol.getSymbol();
            }
            // A score outside every symbol range falls back to the grade, as in the branch with no
            // usable ratio.
            try
            {
                BigDecimal bd = LocalizationUtil.parseNumberAsBigDecimal(grade);
                return GradeFormat.formatScoreForDisplay(bd);
            }
            catch (NumberFormatException e)
            {
                // A non-numeric grade is shown as entered. A null grade, if the parser throws
                // NumberFormatException for it, returns null.
                return grade;
            }
        }
    }

    /**
     * Returns the first OutcomeDefinitionScaleSymbol that encompasses the raw score (is within range) or null if the raw score is not in any range.
     *
     * @param rawScoreBD
     * @return the matching symbol or null
     */
    private OutcomeDefinitionScaleSymbol getSymbolForScore(BigDecimal rawScoreBD)
    {
        // Each symbol is tested on its own bounds; nothing here checks that the ranges cover 0–100
        // or avoid overlap.
        OutcomeDefinitionScaleSymbol[] symbols = getSymbols();
        for (OutcomeDefinitionScaleSymbol symbol : symbols)
        {
            if (symbol.inRange( rawScoreBD ) )
            {
                return symbol;
            }
        }
        return null;
    }
}
