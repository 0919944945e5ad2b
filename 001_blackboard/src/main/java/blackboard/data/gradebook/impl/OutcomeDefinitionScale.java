package blackboard.data.gradebook.impl;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.util.GradeFormat;
import blackboard.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * This data type is deprecated.
 *  
 * This base class is for all scales a user may choose for an outcome
 * definition.
 * <p>
 * Some predefined scales are provided, such as
 * OutcomeDefinitionScaleTabular and OutcomeDefinitionScaleNumeric.
 * 
 * 
 * @see OutcomeDefinitionScaleTabular
 * @see OutcomeDefinitionScaleComplete
 * @see OutcomeDefinitionScaleNumeric
 * @see OutcomeDefinitionScalePercent
 * @see OutcomeDefinitionScaleTextual
 * 
 * 
 */
@Deprecated 


public abstract class OutcomeDefinitionScale extends BbObject
{

  /**
   * ID for Java serialization.
   */
  private static final long serialVersionUID = 3259408156798834007L;

  /**
   * DataType object.
   */
  public static final DataType DATA_TYPE = new DataType(
      OutcomeDefinitionScale.class);

  /**
   * Constant for SCORE. Mapping to English text.
   */
  public static final String SCORE = "Score.title";
  /**
   * Contstant for TEXT. Mapping to English text.
   */
  public static final String TEXT = "Text.title";
  /**
   * Constant for PERCENTAGE. Mapping to English text.
   */
  public static final String PERCENTAGE = "Percentage.title";
  /**
   * Constant for LETTER. Mapping to English text.
   */
  public static final String LETTER = "Letter.title";
  /**
   * Constant for COMPLETE_INCOMPLETE. Mapping to English text.
   */
  public static final String COMPLETE_INCOMPLETE = "Complete/Incomplete.title";

  /**
   * Resource bundle name for localization.
   */
  public static final String RESOURCE_BUNDLE = "gradebook_translator";

  /**
   * Default Constructor to initiate.
   */
  public OutcomeDefinitionScale()
  {
    // A new scale is tabular, user-defined and numeric, not percentage, with type DEFAULT, which
    // is SCORE.
    _bbAttributes.setId("CourseId", Id.UNSET_ID);
    _bbAttributes.setString("Title", null);
    // ctime and mtime come from two separate getInstance calls, so they can differ slightly.
    _bbAttributes.setCalendar("ctime", Calendar.getInstance());
    _bbAttributes.setCalendar("mtime", Calendar.getInstance());
    _bbAttributes.setBoolean("TableInd", true);
    _bbAttributes.setBoolean("UserDefined", true);
    _bbAttributes.setBoolean("percentageInd", false);
    _bbAttributes.setBoolean("numericInd", true);
    // DEFAULT is defined through defineDefault(SCORE), so a new scale reports the SCORE type.
    _bbAttributes.setBbEnum("Type", Type.DEFAULT);
    // Every symbol method casts this attribute to List and changes it in place, so it must stay a
    // mutable List of OutcomeDefinitionScaleSymbol.
    _bbAttributes.setObject("Symbols", new ArrayList());
  }

  /**
   * Overrides method in blackboard.data.BbObject.
   * 
   * @return the data type of this scale
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Returns CourseId to which this outcome definition scale belongs.
   * <p>
   * The getCourseId method returns the Course ID of this
   * OutcomeDefinitionScale.
   * 
   * @return CourseId
   */
  public Id getCourseId()
  {
    return _bbAttributes.getId("CourseId");
  }

  /**
   * Return type.
   * <p>
   * Return type of this OutcomeDefinitionScale
   * 
   * @return Type
   */
  public Type getType()
  {
    // The cast relies on only Type values being stored under "Type".
    return (Type) _bbAttributes.getBbEnum("Type");
  }

  /**
   * Sets the CourseId to which this outcome definition scale belongs.
   * <p>
   * Set the course ID of this OutcomeDefinitionScale.
   * 
   * @param courseId
   *          id of the course
   */
  public void setCourseId(Id courseId)
  {
    _bbAttributes.setId("CourseId", courseId);
  }

  /**
   * Returns the title for the scale.
   * 
   * @return the title for the scale as persisted
   */
  public String getPersistentTitle()
  {
    // Can be null; the constructor stores a null title.
    return _bbAttributes.getString("Title");
  }

  /**
   * Returns the title for the scale in a localized form.
   * 
   * @return the title for the scale in localized form.
   */
  public String getTitle()
  {
    // The persisted title is used as a key into the gradebook_translator bundle, for example SCORE
    // ("Score.title").
    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE,
        getPersistentTitle());
  }

  /**
   * Sets the title for the scale.
   * 
   * @param title
   *          the title for the scale
   */
  public void setTitle(String title)
  {
    _bbAttributes.setString("Title", title);
  }

  /**
   * Returns true is this scale is defined by the user. Takes a value of true
   * when the user creates a scale via the UI, and false otherwise.
   * 
   * @return value of user defined
   */
  public boolean isUserDefined()
  {
    return _bbAttributes.getBoolean("UserDefined");
  }

  /**
   * Sets value of user defined for the scale. User defined scales can only be
   * edited or deleted by the user.
   * 
   * @param isUserDefined
   *          true to specify this scale is user defined
   */
  public void setUserDefined(boolean isUserDefined)
  {
    _bbAttributes.setBoolean("UserDefined", isUserDefined);
  }

  /**
   * If true, requires defining a completely enumerated set of symbols. The
   * scale translators/validators are free to perform sanity checking on raw
   * grades.
   * <p>
   * User-defined scales must be tabular. Predefined scales may use
   * functional/algorithmic translation to avoid enumerated symbols.
   * 
   * @return value of the tabularInd constraint
   */
  public boolean isTabularScale()
  {
    return _bbAttributes.getBoolean("TableInd");
  }

  /**
   * Sets the tabularInd constraint.
   * 
   * @param isTabularScale
   *          the tabularInd constraint to set
   */
  public void setTabularScale(boolean isTabularScale)
  {
    _bbAttributes.setBoolean("TableInd", isTabularScale);
  }

  /**
   * If true, reports the nearest "pretty percentage grade". This is used when a
   * scale has very large/small upper bound/precision requirements which are
   * only intended to be used internally when calculating/reporting course
   * statistics which are derived from the actual "pretty grades" stored in
   * (shown in grade-forms, grade-centers, etc.)
   * @return percentageInd
   */
  public boolean isPercentageScale()
  {
    // A missing flag reads as false, which matches the constructor default.
    final Boolean bool = _bbAttributes.getBoolean("percentageInd");
    
    return bool == null ? false : bool.booleanValue();
  }
  
  /**
   * Sets the percentageInd constraint.
   * 
   * @param isPercentageScale
   *          the percentageInd to set
   */
  public void setPercentageScale(boolean isPercentageScale)
  {
    _bbAttributes.setBoolean("percentageInd", isPercentageScale);
  }
  
  /**
   * Returns the setting for numericInd.
   * @return numericInd
   */
  public boolean isNumericScale()
  {
    final Boolean bool = _bbAttributes.getBoolean("numericInd");
    
    // A missing flag reads as true, the opposite of isPercentageScale, to match the constructor
    // default.
    return bool == null ? true : bool.booleanValue();
  }
  
  /**
   * Sets the numericInd.
   * @param isNumericScale the numericInd to set
   */
  public void setNumericScale(boolean isNumericScale)
  {
    _bbAttributes.setBoolean("numericInd", isNumericScale);
  }
  
  
  /**
   * Adds a new scale symbol to the scale.
   * 
   * @param index
   *          index to add
   * @param symbol
   *          OutcomeDefinitionScaleSymbol to add
   */
  public void addSymbol(int index, OutcomeDefinitionScaleSymbol symbol)
  {
    ((List) _bbAttributes.getObject("Symbols")).add(index, symbol);
  }

  /**
   * Add to the end of the list.
   * 
   * @param symbol
   *          An OutcomeDefinitionScaleSymbol
   */
  public void addSymbol(OutcomeDefinitionScaleSymbol symbol)
  {
    (((List) _bbAttributes.getObject("Symbols"))).add(symbol);
  }

  /**
   * Returns symbol at desired index.
   * 
   * @param index
   *          index of a symbol in the scale that we want to get
   * @return object at desired index
   */
  public OutcomeDefinitionScaleSymbol getSymbol(int index)
  {
    // The index must lie in 0..getSymbolCount()-1, otherwise List.get throws
    // IndexOutOfBoundsException.
    return (OutcomeDefinitionScaleSymbol) (((List) _bbAttributes.getObject("Symbols")).get(index));
  }

  /**
   * Remove a scale symbol from the scale.
   * 
   * @param index
   *          index of a symbol in the scale that we want to remove
   * @return object at desired index
   */
  public OutcomeDefinitionScaleSymbol removeSymbol(int index)
  {
    // Removing a symbol shifts every later symbol down by one index.
    return (OutcomeDefinitionScaleSymbol) (((List) _bbAttributes.getObject("Symbols")).remove(index));
  }

  /**
   * Returns number of symbol in scale.
   * 
   * @return number of symbol in scale
   */
  public int getSymbolCount()
  {
    return ((List) _bbAttributes.getObject("Symbols")).size();
  }

  /**
   * Returns list of all symbols.
   * 
   * @return array of all symbols
   */
  public OutcomeDefinitionScaleSymbol[] getSymbols()
  {
    // The array is sized to the current count, so toArray fills and returns this same array in
    // list order.
    OutcomeDefinitionScaleSymbol[] symbols = new OutcomeDefinitionScaleSymbol[getSymbolCount()];
    return (OutcomeDefinitionScaleSymbol[]) ((List) _bbAttributes.getObject("Symbols")).toArray(symbols);
  }

  /**
   * Sets symbol list.
   * 
   * @param symbols
   *          list of all symbol to add
   */
  public void setSymbols(OutcomeDefinitionScaleSymbol[] symbols)
  {
    ((List) _bbAttributes.getObject("Symbols")).clear();
    ((List) _bbAttributes.getObject("Symbols")).addAll(Arrays.asList(symbols));
  }

  /**
   * Get the HTML-formatted representation of the current grade.
   * 
   * If the current grade is a score, then it will be converted to the
   * appropriate scale-specific representation. All other symbols will be
   * considered to be either valid or invalid representations. Invalid
   * representations are passed through <code>formatText</code> after being
   * HTML-encoded, while valid representations are constructed via concatenating
   * constant data. CSS style is applied in the following manner:
   * 
   * Invalid grade symbols: "symbol"
   * 
   * @param grade
   *          The current grade.
   * @param value
   *          The BigDecimal value of the grade.
   * @param outcomeNumPossible
   *          The outcome definition's number possible.
   * 
   * @return The HTML-encoded representation of "raw" grade data.
   */
  public abstract String getHTMLGradeBigDecimal(String grade, BigDecimal value,
      BigDecimal outcomeNumPossible);

  /**
   * Get a text (non-HTML) representation of the current grade.
   * 
   * If the current grade is a score, then it will be converted to the
   * appropriate scale-specific representation. All other symbols will be
   * considered to be either valid or invalid representations. Invalid
   * representations are passed through <code>formatText</code> after being
   * HTML-encoded, while valid representations are constructed via concatenating
   * constant data. CSS style is applied in the following manner:
   * 
   * Invalid grade symbols: "symbol"
   * 
   * @param grade
   *          The current grade.
   * @param value
   *          The BigDecimal value of the grade.
   * @param outcomeNumPossible
   *          The outcome definition's number possible.
   * 
   * @return The non-HTML-encoded representation of "raw" grade data. CSS style
   *         is applied in the following manner: Invalid grade symbols:
   *         "[symbol]"
   */
  public abstract String getTextGradeBigDecimal(String grade, BigDecimal value,
      BigDecimal outcomeNumPossible);

  /**
   * Returns the score corresponding to a grade representation.
   * 
   * @param grade
   *          The grade representation to parse.
   * @param outcomeDefinition
   *          The outcome definition to use for score translation.
   * 
   * @return The score represented by the grade; zero for a non-numeric scale;
   *         null if no grade is specified or the grade is not recognized
   */
  public BigDecimal getScoreForGrade(String grade, OutcomeDefinition outcomeDefinition)
  {
    // A null, empty or "!" grade returns null without any parsing.
    if (isGradeSpecified(grade))
    {
      //We need to try parsing with the appropriate locale, if the grade is a valid number, the appropriate locale gets the score right.
      //otherwise, exception is thrown on whichever grade on which we are trying to locate a score
      try
      {
        //grade is a straight number
        return LocalizationUtil.parseNumberAsBigDecimal(grade);
      }
      catch (NumberFormatException e)
      {
        // The grade is not a number in the current locale. On a non-numeric scale, any specified
        // text scores zero.
        if (!isNumericScale())
        {
          return BigDecimal.ZERO;
        }
        
          // Tabular scales are checked before percentage parsing, so "90%" on a tabular scale only
          // matches a symbol spelled exactly that way.
          if (isTabularScale())
          {
            final OutcomeDefinitionScaleSymbol[] symbols = getSymbols();
            for (OutcomeDefinitionScaleSymbol symbol : symbols)
            {
              // Matching ignores case, and the first matching symbol in list order wins.
              if (symbol.getSymbol().equalsIgnoreCase(grade))
              {
                // The translation is a percentage of possible points. With a translation of 90 and
                // 50 possible, 90 × 50 / 100 gives 45 at scale 15, which is 45.000000000000000.
                // Use compareTo rather than equals on the result.
                return symbol.getAbsoluteTranslationBigDecimal()
                    .multiply(outcomeDefinition.getPossibleBigDecimal())
                    .divide(GradeFormat.ONE_HUNDRED, 
                        15,
                        GradeFormat.ROUNDING_MODE);
              }
            }
          }
          else if (isPercentageScale() && grade.endsWith("%"))
          {
              // grade is percentage like 99%.
              final String percentValue = grade.substring(0, grade.length() - 1);
              // Only one trailing "%" is removed before the rest is parsed with the current
              // locale.
              try
              {
                final BigDecimal gradeBD = LocalizationUtil.parseNumberAsBigDecimal(percentValue);
                // For example, "99%" with 50 possible gives 99 × 50 / 100 = 49.5, at scale 15.
                final BigDecimal scoreBD = gradeBD.multiply(outcomeDefinition
                    .getPossibleBigDecimal())
                    .divide(GradeFormat.ONE_HUNDRED, 15, GradeFormat.ROUNDING_MODE);
                    
                return scoreBD;
              }
              catch (NumberFormatException n)
              {
                // A "%" grade whose number cannot be parsed scores zero rather than null.
                return BigDecimal.ZERO;
              }
          }
          // The grade is unrecognized: there is no matching symbol, or the scale is neither
          // tabular nor percentage, or the grade has no "%".
          return null;
      }
  }
    return null;
  }
  
  
   /**
   * Helper method to determine whether a non-null, non-special grade string
   * has been specified.
   * 
   * @param grade
   *          the grade string to check
   * 
   * @return true iff the specified grade string is non-null, non-empty and not
   *         the special "!" symbol
   */
  private boolean isGradeSpecified(final String grade)
  {
    // "!" counts as no grade, the same as null or empty.
    return StringUtil.notEmpty(grade) && !grade.equals("!");
  }
  
  /**
   * A BbEnum used to determine the subclass used.
   * <p>
   * see each specific class for their description.
   * <p>
   * <ul>
   * <li>OutcomeDefinitionScaleTabular</li>
   * <li>OutcomeDefinitionScaleComplete</li>
   * <li>OutcomeDefinitionScalePercent</li>
   * <li>OutcomeDefinitionScaleNumeric</li>
   * <li>OutcomeDefinitionScaleTextual</li>
   * </ul>
   */
  public static abstract class Type extends BbEnum
  {

    /**
     * ID for Java serialization.
     */
    private static final long serialVersionUID = -5015861301806948886L;

    /**
     * Enum constant for TABULAR.
     */
    public static final Type TABULAR = new Type("TABULAR")
    {

      /**
       * Grab the class.
       * 
       * @return class
       */
      public Class<?> getObjectClass()
      {
        // Each constant ties a scale class to a factory that creates it; keep the two in step when
        // adding a type.
        return OutcomeDefinitionScaleTabular.class;
      }

      /**
       * Create a new instance.
       * 
       * @return newObject
       */
      public OutcomeDefinitionScale newInstance()
      {
        return new OutcomeDefinitionScaleTabular();
      }
    };

    /**
     * Enum constant for TEXT.
     */
    public static final Type TEXT = new Type("TEXT")
    {
      /**
       * Grab the class.
       * 
       * @return class
       */
      public Class<?> getObjectClass()
      {
        return OutcomeDefinitionScaleTextual.class;
      }

      /**
       * Create a new instance.
       * 
       * @return newObject
       */
      public OutcomeDefinitionScale newInstance()
      {
        return new OutcomeDefinitionScaleTextual();
      }
    };

    /**
     * Enum constant for PERCENT.
     */
    public static final Type PERCENT = new Type("PERCENT")
    {
      /**
       * Grab the class.
       * 
       * @return class
       */
      public Class<?> getObjectClass()
      {
        return OutcomeDefinitionScalePercent.class;
      }

      /**
       * Create a new instance.
       * 
       * @return newObject
       */
      public OutcomeDefinitionScale newInstance()
      {
        return new OutcomeDefinitionScalePercent();
      }
    };

    /**
     * Enum constant for SCORE.
     */
    public static final Type SCORE = new Type("SCORE")
    {
      /**
       * Grab the class.
       * 
       * @return class
       */
      public Class<?> getObjectClass()
      {
        return OutcomeDefinitionScaleNumeric.class;
      }

      /**
       * Create a new instance.
       * 
       * @return newObject
       */
      public OutcomeDefinitionScale newInstance()
      {
        return new OutcomeDefinitionScaleNumeric();
      }
    };

    /**
     * Enum constant for COMPLETE.
     */
    public static final Type COMPLETE = new Type("COMPLETE")
    {
      /**
       * Grab the class.
       * 
       * @return class
       */
      public Class<?> getObjectClass()
      {
        return OutcomeDefinitionScaleComplete.class;
      }

      /**
       * Create a new instance.
       * 
       * @return newObject
       */
      public OutcomeDefinitionScale newInstance()
      {
        return new OutcomeDefinitionScaleComplete();
      }
    };

    /**
     * Enum constant for Default.
     */
    public static final Type DEFAULT = (Type) defineDefault(SCORE);

    /**
     * Private constructor for enum creation.
     * 
     * @param str
     *          the enum information
     */
    private Type(String str)
    {
      // The constructor is private, so the only types are the anonymous constants declared in this
      // class.
      super(str);
    }

    /**
     * Returns all of the values.
     * 
     * @return a list of enum values
     */
    public static Type[] getValues()
    {
      // Lists every Type registered with BbEnum for this class, including the constants above.
      return (Type[]) (BbEnum.getValues(Type.class));
    }

    /**
     * Create a enum type from a specified string.
     * 
     * @param externalString
     *          the string of enum
     * @return a specified enum type
     * @throws IllegalArgumentException
     *           when it is not a valid string of this enum type
     */
    public static Type fromExternalString(String externalString)
        throws IllegalArgumentException
    {
      // Strings that do not name a registered Type cause IllegalArgumentException.
      return (Type) BbEnum.fromExternalString(externalString, Type.class);
    }

    /**
     * Grab the class.
     * 
     * @return class
     */
    public abstract Class<?> getObjectClass();

    /**
     * Create a new instance.
     * 
     * @return newObject
     */
    public abstract OutcomeDefinitionScale newInstance();
  }

}
