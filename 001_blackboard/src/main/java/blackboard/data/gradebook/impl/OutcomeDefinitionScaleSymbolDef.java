/*
 * Holds the attribute key names used for outcome scale symbol records.
 * OutcomeDefinitionScaleSymbol reads and writes SCALE_ID, SYMBOL and the three BigDecimal keys
 * through its attributes.
 */
package blackboard.data.gradebook.impl;

import blackboard.data.BbObjectDef;

/**
 * Symbol Definition for OutcomeDefinitionScale
 */
public interface OutcomeDefinitionScaleSymbolDef extends BbObjectDef {
	public static final String COURSE_ID = "CourseId";
	public static final String TITLE = "Title";
	public static final String TABLE_IND = "TableInd";
	public static final String USER_DEFINED = "UserDefined";
	public static final String SCALE_ID = "ScaleId";
	public static final String SYMBOL = "Symbol";
    /**
     * These three keys hold BigDecimal values, stored with setBigDecimal.
     */
    public static final String LOWER_BOUND = "LowerBoundBigDecimal";
    public static final String UPPER_BOUND = "UpperBoundBigDecimal";
    public static final String ABSOLUTE_TRANSLATION = "AbsoluteTranslationBigDecimal";
	public static final String SYMBOLS = "Symbols";
	public static final String MTIME = "mtime";
	public static final String CTIME = "ctime";
}
