package blackboard.data.gradebook.impl;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.util.GradeFormat;

import java.math.BigDecimal;

/**
 * Symbol implementation for OutcomeDefinitionScale
 */
public class OutcomeDefinitionScaleSymbol extends BbObject
{
    private static final long serialVersionUID = -5961004085848306728L;
    public static final DataType DATA_TYPE = new DataType(OutcomeDefinitionScaleSymbol.class);

    /** The default lower bound for percentages */
    protected static final BigDecimal LOWER_BOUND = BigDecimal.ZERO;

    /** The default upper bound for percentages */
    protected static final BigDecimal UPPER_BOUND = GradeFormat.ONE_HUNDRED;

    /** The default absolute translation; when unset it is calculated from the bounds */
    protected static final BigDecimal ABSOLUTE_TRANSLATION = null;

    /**
     * A new symbol covers the whole 0–100 range with no symbol text, and its translation is left
     * unset so it is derived from the bounds on first read.
     */
    public OutcomeDefinitionScaleSymbol()
    {
        // Initialize fields
        _bbAttributes.setId( OutcomeDefinitionScaleSymbolDef.SCALE_ID, Id.UNSET_ID );
        _bbAttributes.setString( OutcomeDefinitionScaleSymbolDef.SYMBOL, null );
        _bbAttributes.setBigDecimal( OutcomeDefinitionScaleSymbolDef.LOWER_BOUND , LOWER_BOUND );
        _bbAttributes.setBigDecimal( OutcomeDefinitionScaleSymbolDef.UPPER_BOUND, UPPER_BOUND );
        _bbAttributes.setBigDecimal( OutcomeDefinitionScaleSymbolDef.ABSOLUTE_TRANSLATION, ABSOLUTE_TRANSLATION );
    }

    /**
     * @see blackboard.data.BbObject#getDataType()
     */
    @Override
    public DataType getDataType()
    {
        return DATA_TYPE;
    }

    public Id getScaleId()
    {
        return _bbAttributes.getId( OutcomeDefinitionScaleSymbolDef.SCALE_ID );
    }

    public void setScaleId( Id scaleId )
    {
        _bbAttributes.setId(OutcomeDefinitionScaleSymbolDef.SCALE_ID, scaleId );
    }


    /**
     * Gets whether or not the passed in rawScore is in the range [LowerBound,UpperBound]
     *
     * @param rawScore
     * @deprecated please use the BigDecimal method instead. There is no backing storage of a float in this class so it makes no sense to
     * compare a non-null float or autoboxed Float value with a null BigDecimal value @see {@link OutcomeDefinitionScaleSymbol#inRange(BigDecimal)}
     * @return whether the score is in the range
     */
    @Deprecated
    public boolean inRange(float rawScore)
    {
        return inRange( BigDecimal.valueOf( rawScore ) );
    }

    /**
     * Gets whether or not the passed in rawScore is in the range [LowerBound,UpperBound]
     *
     * @param rawScoreBD
     *
     * @return whether the score is in the range
     */
    public boolean inRange(BigDecimal rawScoreBD)
    {
        // Both bounds are inclusive: with 80 and 90 as bounds, scores of 80 and 90 are in range,
        // and 90.0001 is not.
        BigDecimal lowerBoundBD = getLowerBoundBigDecimal();
        BigDecimal upperBoundBD = getUpperBoundBigDecimal();

        // A null score or a missing bound is never in range, rather than throwing from compareTo.
        if ( rawScoreBD == null || lowerBoundBD == null || upperBoundBD == null )
        {
            return false;
        }

        // compareTo ignores scale, so 80 and 80.00 compare equal here.
        if ( rawScoreBD.compareTo( lowerBoundBD ) >= 0 && rawScoreBD.compareTo( upperBoundBD ) <= 0 )
        {
            return true;
        }
        return false;
    }

    /**
     * Gets Symbol String.
     *
     * @return Symbol value.
     */
    public String getSymbol()
    {
        return _bbAttributes.getString( OutcomeDefinitionScaleSymbolDef.SYMBOL );
    }

    /**
     * Sets the Symbol for this scale.
     *
     * @param symbol Symbol value.
     */
    public void setSymbol(String symbol)
    {
        // Setting only the symbol also resets the bounds to 0–100 and clears the translation, so
        // any earlier range is lost.
        setSymbol(symbol, LOWER_BOUND, UPPER_BOUND, ABSOLUTE_TRANSLATION);
    }

    /**
     * Sets the Symbol for this scale.
     *
     * @param symbol Symbol value.
     * @param lowerBound The lower bound of a symbol (inclusive)
     * @param upperBound The upper bound of a symbol (inclusive)
     * @deprecated please use the BigDecimal method instead to avoid adding decimal issues
     */
    @Deprecated
    public void setSymbol(String symbol, float lowerBound, float upperBound)
    {
        setSymbol( symbol, BigDecimal.valueOf( lowerBound ), BigDecimal.valueOf( upperBound ) );
    }

    /**
     * Sets the Symbol for this scale.
     *
     * @param symbol Symbol value.
     * @param lowerBound The lower bound of a symbol (inclusive)
     * @param upperBound The upper bound of a symbol (inclusive)
     */
    public void setSymbol(String symbol, BigDecimal lowerBound, BigDecimal upperBound)
    {
        // The translation is cleared, so it is recalculated from the new bounds on the next read.
        setSymbol(symbol, lowerBound, upperBound, ABSOLUTE_TRANSLATION);
    }

    /**
     * Sets the Symbol for this scale.
     *
     * @param symbol Symbol value.
     * @param lowerBound The lower bound of a symbol (inclusive)
     * @param upperBound The upper bound of a symbol (inclusive)
     * @param absoluteTranslation The absolute translation to make when determining percentage.
     * @deprecated please use the BigDecimal method instead to avoid adding decimal issues
     */
    @Deprecated
    public void setSymbol(String symbol, float lowerBound, float upperBound, float absoluteTranslation)
    {
        setSymbol( symbol, BigDecimal.valueOf( lowerBound ), BigDecimal.valueOf( upperBound ),
            BigDecimal.valueOf( absoluteTranslation ) );
    }

    /**
     * Sets the Symbol for this scale.
     *
     * @param symbol Symbol value.
     * @param lowerBound The lower bound of a symbol (inclusive)
     * @param upperBound The upper bound of a symbol (inclusive)
     * @param absoluteTranslation The absolute translation to make when determining percentage.
     */
    public void setSymbol(String symbol, BigDecimal lowerBound, BigDecimal upperBound, BigDecimal absoluteTranslation)
    {
        // Each field is stored as given, with no check that the lower bound is at most the upper
        // bound; a null bound makes inRange always false.
        _bbAttributes.setString(OutcomeDefinitionScaleSymbolDef.SYMBOL, symbol);
        _bbAttributes.setBigDecimal(OutcomeDefinitionScaleSymbolDef.LOWER_BOUND, lowerBound);
        _bbAttributes.setBigDecimal(OutcomeDefinitionScaleSymbolDef.UPPER_BOUND, upperBound);
        _bbAttributes.setBigDecimal(OutcomeDefinitionScaleSymbolDef.ABSOLUTE_TRANSLATION, absoluteTranslation);
    }

    /**
     * Gets the LowerBound to be used in the range
     *
     * @deprecated please use get LowerboundBigDecimal. There is no backing storage of a float in this class so it makes no sense to return
     * a primitive value and risk lack of precision
     * @return Lower bound
     */
    @Deprecated
    public float getLowerBound()
    {
        BigDecimal lb = getLowerBoundBigDecimal();
        // A missing bound reads as 0 here, which cannot be told apart from a real bound of 0.
        return( lb == null ) ? 0 : lb.floatValue();
    }

    public BigDecimal getLowerBoundBigDecimal()
    {
        return _bbAttributes.getBigDecimal( OutcomeDefinitionScaleSymbolDef.LOWER_BOUND );
    }

    /**
     * Sets the LowerBound to be used in the range
     *
     * @param lowerBound Lower bound value.
     *
     * @deprecated This is the same as setLowerBoundBigDecimal except it accepts a float value.
     */
    @Deprecated
    public void setLowerBound(float lowerBound)
    {
        setLowerBoundBigDecimal( BigDecimal.valueOf( lowerBound ) );
    }

    public void setLowerBoundBigDecimal(BigDecimal lowerBoundBD)
    {
        _bbAttributes.setBigDecimal( OutcomeDefinitionScaleSymbolDef.LOWER_BOUND, lowerBoundBD );
    }

    /**
     * Gets the UpperBound to be used in the range
     * @deprecated please use getUpperBoundBigDecimal. There is no backing storage of a float in this class so it makes no sense to return
     * a primitive value and risk lack of precision
     * @return Upper bound
     */
    @Deprecated
    public float getUpperBound()
    {
        BigDecimal ub = getUpperBoundBigDecimal();
        return ( ub == null ) ? 0 : ub.floatValue();
    }

    public BigDecimal getUpperBoundBigDecimal()
    {
        return _bbAttributes.getBigDecimal( OutcomeDefinitionScaleSymbolDef.UPPER_BOUND );
    }
    /**
     * Sets the UpperBound to be used in the range
     *
     * @param upperBound Upper bound value.
     * @deprecated please use setUpperBoundBigDecimal which accepts a BigDecimal as primitive float could incur precision loss
     */
    @Deprecated
    public void setUpperBound(float upperBound)
    {
        setUpperBoundBigDecimal( BigDecimal.valueOf( upperBound ) );
    }

    /**
     * Sets the UpperBound to be used in the range
     *
     * @param upperBound Upper bound value as a BigDecimal
     */
    public void setUpperBoundBigDecimal(BigDecimal upperBound)
    {
        _bbAttributes.setBigDecimal( OutcomeDefinitionScaleSymbolDef.UPPER_BOUND, upperBound );
    }

    /**
     * Gets the AbsoluteTranslation to be used when determining grade percentage
     * @deprecated Please use getAbsoluteTranslationBigDecimal. There is no backing storage of a float in this class so it makes no sense to return
     * a primitive value and risk lack of precision
     * @return Absolute translation
     */
    @Deprecated
    public float getAbsoluteTranslation()
    {
        BigDecimal at = getAbsoluteTranslationBigDecimal();
        // Null maps to 0, but the BigDecimal getter only gives null if the calculation stored
        // null, so this usually returns the midpoint.
        return ( at == null ) ? 0 : at.floatValue();
    }

    public BigDecimal getAbsoluteTranslationBigDecimal()
    {
        // Reading the translation can store a value as a side effect, so a getter call changes the
        // object's state.
        if (_bbAttributes.getBigDecimal(OutcomeDefinitionScaleSymbolDef.ABSOLUTE_TRANSLATION) == null)
        {
            // Lazily derive the translation from the bounds when it has not been set
            calculateAbsoluteTranslation();
        }

        return _bbAttributes.getBigDecimal( OutcomeDefinitionScaleSymbolDef.ABSOLUTE_TRANSLATION );
    }

    /**
     * Sets the AbsoluteTranslation to be used when determining grade percentage.
     * @deprecated New code should use setAbsoluteTranslationBigDecimal, there is no backing storage of a float in this class and precision
     * could incur loss.
     * @param absoluteTranslation Absolute translation value.
     */
    @Deprecated
    public void setAbsoluteTranslation(float absoluteTranslation)
    {
        setAbsoluteTranslationBigDecimal( BigDecimal.valueOf( absoluteTranslation ) );
    }

    public void setAbsoluteTranslationBigDecimal(BigDecimal absoluteTranslation)
    {
        _bbAttributes.setBigDecimal( OutcomeDefinitionScaleSymbolDef.ABSOLUTE_TRANSLATION, absoluteTranslation );
    }

    /**
     * Sets the AbsoluteTranslation to the midpoint of the range [LowerBound,UpperBound].
     */
    public void calculateAbsoluteTranslation()
    {
        BigDecimal lowerBoundBD = getLowerBoundBigDecimal();
        BigDecimal upperBoundBD = getUpperBoundBigDecimal();
        // Midpoint of the bounds to 15 decimal places: 80 and 90 give 85, 0 and 1 give 0.5. If
        // either bound is null this throws NullPointerException.
        BigDecimal absoluteTranslationBD = lowerBoundBD.add( upperBoundBD ).divide( BigDecimal.valueOf( 2 ), 15, GradeFormat.ROUNDING_MODE);
        _bbAttributes.setBigDecimal( OutcomeDefinitionScaleSymbolDef.ABSOLUTE_TRANSLATION, absoluteTranslationBD  );
    }
}
