package blackboard.data.gradebook.impl;

import blackboard.data.IBbObject;
import blackboard.persist.DataType;

import java.math.BigDecimal;

/**
 * Object interface for outcome definitions scale.
 * 
 * @deprecated All operations on this class should be done via other data persistence layers. Modifying this bean
 *             programmatically should be avoided!
 * 
 */
@Deprecated
public interface IOutcomeDefinitionScale extends IBbObject
{

    /**
     * GenericGrade compares getDataType() of a scale with the grade's valid type. A scale that
     * does not match is dropped by the constructor and refused by checkGrade.
     */
    public static final DataType DATA_TYPE = new DataType(IOutcomeDefinitionScale.class);

    /**
     * Gets the data type for this object.
     */
    public DataType getDataType();

    /**
     * The title is only a label; grading decisions use getDataType, not the title.
     */
    public String getTitle();

    public void setTitle(String title);

    /**
     * Renders the raw score to a representive value according to the grading scheme
     * 
     * @param rawScore
     * @deprecated use {@link #getScaledScoreBigDecimal(BigDecimal)}
     * @return float
     */
    @Deprecated
    public float getScaledScore(float rawScore);

    /**
     * Renders the raw score to a representive value according to the grading scheme
     * 
     * @param rawScoreBD
     * @return {@link BigDecimal}
     */
    public BigDecimal getScaledScoreBigDecimal(BigDecimal rawScoreBD);

    /**
     * Renders a view string of the grade according to this scale type.
     * 
     * @param rawScore
     * @deprecated use {@link #getViewString(BigDecimal)}
     * @return String
     */
    @Deprecated
    public String getViewString(float rawScore);

    /**
     * Renders a view string of the grade according to this scale type.
     * 
     * @param rawScoreBD
     * @return {@link String}
     */
    public String getViewString(BigDecimal rawScoreBD);

    /**
     * @param rawScore
     * @deprecated use {@link #validateRawScore(BigDecimal)}
     * @return boolean
     */
    @Deprecated
    public boolean validateRawScore(float rawScore);

    /**
     * @param rawScoreBD
     * @return boolean
     */
    public boolean validateRawScore(BigDecimal rawScoreBD);

    /**
     * The display-text counterpart of validateRawScore, for scores entered as they are shown
     * rather than as raw numbers.
     */
    public boolean validateScoreView(String scoreView);

    /**
     * Gets the scale defined upper bound value.
     * 
     * @return float
     * @deprecated use {@link #getRawScoreUpperBoundBigDecimal}
     */
    @Deprecated
    public float getRawScoreUpperBound();

    /**
     * Gets the scale defined upper bound value.
     * 
     * @return {@link BigDecimal}
     */
    public BigDecimal getRawScoreUpperBoundBigDecimal();

    /**
     * Gets the scale defined lower bound value.
     * 
     * @return float
     * @deprecated use {@link #getRawScoreLowerBoundBigDecimal}
     */
    @Deprecated
    public float getRawScoreLowerBound();

    /**
     * Gets the scale defined lower bound value.
     * 
     * @return {@link BigDecimal}
     */
    public BigDecimal getRawScoreLowerBoundBigDecimal();

    /**
     * Assigns a new value to the upper bound raw score value.
     * 
     * @param upperBound
     * @deprecated use {@link #setRawScoreUpperBound(BigDecimal)}
     */
    @Deprecated
    public void setRawScoreUpperBound(float upperBound);

    /**
     * Assigns a new value to the upper bound raw score value.
     * 
     * @param upperBound
     */
    public void setRawScoreUpperBound(BigDecimal upperBound);

    /**
     * Assigns a new value to the lower bound raw score value.
     * 
     * @param lowerBound
     * @deprecated use {@link #setRawScoreLowerBound(BigDecimal)}
     */
    @Deprecated
    public void setRawScoreLowerBound(float lowerBound);

    /**
     * Assigns a new value to the lower bound raw score value.
     * 
     * @param lowerBound
     */
    public void setRawScoreLowerBound(BigDecimal lowerBound);
}
