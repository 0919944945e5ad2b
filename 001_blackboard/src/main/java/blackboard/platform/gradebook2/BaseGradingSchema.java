package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.PrimaryKey;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.rest.receipt.LocalizableMessage;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.constraints.NotNull;
import blackboard.util.GradeFormat;
import blackboard.util.StringUtil;

import java.math.BigDecimal;
import java.util.List;

/**
 * Data bean for a Grading Schema
 */

@Table(value = "gradebook_translator")
public class BaseGradingSchema extends AbstractIdentifiable {

  /**
   * Grade Translator PK
   */
  @PrimaryKey
  @Column(value = "pk1")
  private Id _gradingSchemaPk1Id;

  /**
   * Grade Translator Name
   */
  @Column(value = "title", multiByte = true)
  private String _title;

  @Column("scale_type")
  private Type _scaleType;

  /**
   * Pairs a score with its grade.
   */
  private static class GradeAndScore {
    private BigDecimal _score;
    private String _grade;

    @Deprecated
    public GradeAndScore(double score, String grade) {
      this(BigDecimal.valueOf(score), grade);
    }

    public GradeAndScore(BigDecimal scoreBD, String grade) {
      if (scoreBD != null) {
        // Scores keep a fixed scale of 15 so that values built from a double and from a BigDecimal
        // compare alike; a null score is stored as null and left unscaled.
        scoreBD = scoreBD.setScale(15, GradeFormat.ROUNDING_MODE);
      }
      _score = scoreBD;
      _grade = grade;
    }

    @Deprecated
    public double getScore() {
      // A null score reads as 0.0 here, so a caller cannot tell a missing score from a zero one.
      return getScoreBigDecimal() == null ? 0.0 : getScoreBigDecimal().doubleValue();
    }

    public BigDecimal getScoreBigDecimal() {
      return _score;
    }

    public String getGrade() {
      return _grade;
    }
  }

  /**
   * Scale type of a grading schema
   */
  @EnumValueMapping(values = { "P", "S", "T", "X", "C" })
  public enum Type {

    PERCENT("P", "Percentage.title") {

      @Override
      public String getSchemaValue(BigDecimal score, BigDecimal pointsPossible, List<GradingSchemaSymbol> symbols) {
        return getSchemaValue(score, pointsPossible, symbols, LocaleManagerFactory.getInstance().getLocale());
      }

      @Override
      public String getSchemaValue(BigDecimal score, BigDecimal pointsPossible, List<GradingSchemaSymbol> symbols, BbLocale bbLocale) {
        // A zero or missing points possible yields an empty string rather than a divide by zero.
        if ((score == null) || (pointsPossible == null) || (pointsPossible.compareTo(BigDecimal.ZERO) == 0)) {
          return "";
        }

        // Gives the fraction, not the percent: 45 of 50 becomes 0.9, and the percent formatter is
        // expected to scale it for display.
        BigDecimal percentBD = score.divide(pointsPossible, 15, GradeFormat.ROUNDING_MODE);
        return GradeFormat.formatPercentForDisplay(percentBD, bbLocale);
      }

      @Override
      public BigDecimal getScore(String value, BigDecimal pointsPossibleBD, List<GradingSchemaSymbol> symbols) {
        if ((value == null) || ((pointsPossibleBD == null) || (pointsPossibleBD.compareTo(BigDecimal.ZERO) == 0))) {
          return null;
        }
        // The percent sign is stripped before parsing, so "90%" and "90" are read alike; 90
        // against 50 points possible gives 90 * 50 / 100 = 45.
        value = value.replace("%", "");
        try {
          BigDecimal percentageBD = LocaleManagerFactory.getInstance().getLocale().parseNumberAsBigDecimal(value);
          return percentageBD.multiply(pointsPossibleBD).divide(GradeFormat.ONE_HUNDRED, 15, GradeFormat.ROUNDING_MODE);
        } catch (NumberFormatException e) {
          return null;
        }
      }

      @Override
      public BigDecimal getScore(BigDecimal score, BigDecimal pointsPossible, List<GradingSchemaSymbol> symbols) {
        if ((score == null) || (pointsPossible == null) || (pointsPossible.compareTo(BigDecimal.ZERO) == 0)) {
          return null;
        }
        // Turns a raw score into a percent: 45 of 50 gives 0.9 * 100 = 90.
        return score.divide(pointsPossible, 15, GradeFormat.ROUNDING_MODE).multiply(GradeFormat.ONE_HUNDRED);
      }

      @Override
      public boolean isDisplayValuePurelyNumeric() {
        return true;
      }

      @Override
      public boolean getRequiresSchemaKnowledgeToDisplay() {
        return true;
      }

    },
    SCORE("S", "Score.title") {

      @Override
      public String getSchemaValue(BigDecimal score, BigDecimal pointsPossible, List<GradingSchemaSymbol> symbols) {
        return getSchemaValue(score, pointsPossible, symbols, LocaleManagerFactory.getInstance().getLocale());
      }

      @Override
      public String getSchemaValue(BigDecimal score, BigDecimal pointsPossible, List<GradingSchemaSymbol> symbols, BbLocale bbLocale) {
        // Any non-null score is shown as is; points possible is not needed to display a raw score.
        if (score == null) {
          return "";
        }

        return GradeFormat.formatScoreForDisplay(score, bbLocale);
      }

      @Override
      public BigDecimal getScore(String value, BigDecimal pointsPossibleBD, List<GradingSchemaSymbol> symbols) {
        if (StringUtil.isEmpty(value)) {
          return null;
        }
        try {
          return LocaleManagerFactory.getInstance().getLocale().parseNumberAsBigDecimal(value);
        } catch (NumberFormatException e) {
          return null;
        }
      }

      @Override
      public BigDecimal getScore(BigDecimal score, BigDecimal pointsPossible, List<GradingSchemaSymbol> symbols) {
        return score;
      }

      @Override
      public boolean isDisplayValuePurelyNumeric() {
        return true;
      }

      @Override
      public boolean getRequiresSchemaKnowledgeToDisplay() {
        return false;
      }

    },
    TABULAR("T", "Letter.title") {

      @Override
      public String getSchemaValue(BigDecimal score, BigDecimal pointsPossible, List<GradingSchemaSymbol> symbols) {
        return getSchemaValue(score, pointsPossible, symbols, LocaleManagerFactory.getInstance().getLocale());
      }

      @Override
      public String getSchemaValue(BigDecimal score, BigDecimal pointsPossible, List<GradingSchemaSymbol> symbols, BbLocale bbLocale) {
        if ((score == null) || (pointsPossible == null) || (pointsPossible.compareTo(BigDecimal.ZERO) == 0)) {
          return "";
        }

        String value = GradeFormat.formatScoreForDisplay(score, bbLocale);

        // Bounds are compared as percents: 42 of 50 gives 84, which lands in a symbol whose range
        // is 80 to 89.99.
        BigDecimal percentValue = score.multiply(GradeFormat.ONE_HUNDRED).divide(pointsPossible, 15, GradeFormat.ROUNDING_MODE);
        int symbolsLen = symbols.size();
        int symbolsCnt = 0;
        // Symbols are expected from highest range to lowest: the first one also catches percents
        // above its upper bound, and the last one catches percents below its lower bound.
        for (GradingSchemaSymbol symbol : symbols) {
          symbolsCnt++;
          BigDecimal lowerBoundBigDecimal = symbol.getLowerBoundBigDecimal();
          BigDecimal upperBoundBigDecimal = symbol.getUpperBoundBigDecimal();
          // Both bounds are inclusive, so where two ranges touch, the symbol that comes first in
          // the list wins.
          if ((percentValue != null) && (lowerBoundBigDecimal != null) && (upperBoundBigDecimal != null)
              && (percentValue.compareTo(lowerBoundBigDecimal) >= 0) && (percentValue.compareTo(upperBoundBigDecimal) <= 0)) {
            return symbol.getSymbol();
          } else if ((1 == symbolsCnt) && (percentValue != null) && (upperBoundBigDecimal != null)
              && (percentValue.compareTo(upperBoundBigDecimal) > 0)) {
            return symbol.getSymbol();
          } else if ((symbolsLen == symbolsCnt) && (lowerBoundBigDecimal != null) && (percentValue.compareTo(lowerBoundBigDecimal) < 0)) {
            return symbol.getSymbol();
          }

        }

        // With no matching symbol, such as an empty list or a gap between ranges, the score is
        // shown as a number instead of a letter.
        return value;
      }

      @Override
      public BigDecimal getScore(String value, BigDecimal pointsPossible, List<GradingSchemaSymbol> symbols) {
        if ((value == null) || (pointsPossible == null) || (pointsPossible.compareTo(BigDecimal.ZERO) == 0)) {
          return null;
        }

        try {
          // A numeric entry is taken as raw points and is not checked against the symbol ranges.
          return LocaleManagerFactory.getInstance().getLocale().parseNumberAsBigDecimal(value);
        } catch (NumberFormatException e) {
          // not a number, maybe letter?
          for (GradingSchemaSymbol symbol : symbols) {
            // Symbols are matched exactly and case-sensitively, and the first match wins.
            if (symbol.getSymbol().equals(value)) {
              BigDecimal symbolAbsoluteTranslation = symbol.getAbsoluteTranslation();
              // The absolute translation is a percent: a symbol at 85 with 50 points possible
              // gives 85 * 0.5 = 42.5. It throws if that symbol has no translation set.
              return symbolAbsoluteTranslation.multiply(pointsPossible.divide(GradeFormat.ONE_HUNDRED, 15, GradeFormat.ROUNDING_MODE));
            }
          }
          return null;
        }

      }

      @Override
      public BigDecimal getScore(BigDecimal scoreBD, BigDecimal pointsPossibleBD, List<GradingSchemaSymbol> symbols) {
        // Tabular scores are stored as raw points, so no conversion is done.
        return scoreBD;
      }

      @Override
      public boolean isDisplayValuePurelyNumeric() {
        return false;
      }

      @Override
      public boolean getRequiresSchemaKnowledgeToDisplay() {
        return false;
      }

    },
    TEXT("X", "Text.title") {

      @Override
      public String getSchemaValue(BigDecimal score, BigDecimal pointsPossible, List<GradingSchemaSymbol> symbols) {
        return getSchemaValue(score, pointsPossible, symbols, LocaleManagerFactory.getInstance().getLocale());
      }

      @Override
      public String getSchemaValue(BigDecimal score, BigDecimal pointsPossible, List<GradingSchemaSymbol> symbols, BbLocale bbLocale) {
        if (score == null) {
          return "";
        }
        // Always shows two decimals in the given locale, e.g. 7.5 becomes "7.50" in an English
        // locale.
        return String.format(bbLocale.getLocaleObject(), "%.2f", score);
      }

      @Override
      public BigDecimal getScore(String value, BigDecimal pointsPossible, List<GradingSchemaSymbol> symbols) {
        // Unlike the other types, an empty or unparsable entry gives zero instead of null.
        if (StringUtil.isEmpty(value)) {
          return BigDecimal.ZERO;
        }

        try {
          return LocaleManagerFactory.getInstance().getLocale().parseNumberAsBigDecimal(value);
        } catch (NumberFormatException e) {
          return BigDecimal.ZERO;
        }
      }

      @Override
      public BigDecimal getScore(BigDecimal score, BigDecimal pointsPossible, List<GradingSchemaSymbol> symbols) {
        return score;
      }

      @Override
      public boolean isDisplayValuePurelyNumeric() {
        return false;
      }

      @Override
      public boolean getRequiresSchemaKnowledgeToDisplay() {
        return false;
      }

    },
    /**
     * Null scores---> Complete or blank. Cannot get score from scheme value.
     */
    COMPLETE("C", "Complete/Incomplete.title") {

      @Override
      public String getSchemaValue(final BigDecimal score, BigDecimal pointsPossible, List<GradingSchemaSymbol> symbols) {

        // A lookup failure is rethrown without its cause, so the original exception is lost.
        BundleManager bundleMgr = null;
        try {
          bundleMgr = BundleManagerFactory.getInstance();
        } catch (Exception e) {
          throw new IllegalStateException("Error looking up BundleManager Service");
        }
        BbResourceBundle bundle = bundleMgr.getBundle("gradebook2");

        // Any non-null score, even zero, shows as complete; only a missing score shows blank.
        if (score != null) {
          return bundle.getString("gradebook.complete");
        }

        return "";
      }

      @Override
      public String getSchemaValue(BigDecimal score, BigDecimal pointsPossible, List<GradingSchemaSymbol> symbols, BbLocale bbLocale) {
        // The locale is ignored; the bundle text comes from the default lookup.
        return getSchemaValue(score, pointsPossible, symbols);
      }

      @Override
      public BigDecimal getScore(String value, BigDecimal pointsPossible, List<GradingSchemaSymbol> symbols) {
        // Complete or incomplete text cannot be turned into points, so callers must not parse
        // input for this type.
        throw new UnsupportedOperationException("Complete value cannot be mapped to a score");
      }

      @Override
      public BigDecimal getScore(BigDecimal score, BigDecimal pointsPossible, List<GradingSchemaSymbol> symbols) {
        return score;
      }

      @Override
      public boolean isDisplayValuePurelyNumeric() {
        return false;
      }

      @Override
      public boolean getRequiresSchemaKnowledgeToDisplay() {
        return true;
      }

    };

    // Also the fallback that setAppropriateScaleType uses when the legacy flags match no other
    // type.
    public static final Type DEFAULT = Type.SCORE;

    private final String _shortName;
    private final String _title;

    private Type(String shortName, String title) {
      _shortName = shortName;
      _title = title;
    }

    public String getShortName() {
      return _shortName;
    }

    public String getTitle() {
      return _title;
    }

    // Returns null for an unknown short name rather than throwing.
    public static Type fromShortName(String shortName) {
      for (Type type : Type.values()) {
        if (type.getShortName().equals(shortName)) {
          return type;
        }
      }
      return null;
    }

    public static Type fromTitle(String title) {
      for (Type type : Type.values()) {
        if (type.getTitle().equals(title)) {
          return type;
        }
      }
      return null;
    }

    /**
     * Create a value for the grading scheme.
     * 
     * @param score the score on which to base the value.
     * @param pointsPossible the point value to base the schema value on.
     * @param symbols required for the TABULAR scheme, symbols to base the value on. ignored otherwise. 
     * @return the resulting schema value for the score, according to this scheme.
     */
    @Deprecated
    public String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols) {
      // NaN and infinite doubles cannot become a BigDecimal, so they are passed on as a null
      // score.
      return getSchemaValue(score != null && !score.isNaN() && !score.isInfinite() ? BigDecimal.valueOf(score.doubleValue()) : null, BigDecimal.valueOf(pointsPossible),
          symbols);
    }

    /**
     * Create a value for the grading scheme.
     * 
     * @param score the score on which to base the value.
     * @param pointsPossible the point value to base the schema value on.
     * @param symbols required for the TABULAR scheme, symbols to base the value on. ignored otherwise. 
     * @return the resulting schema value for the score, according to this scheme.
     */
    public abstract String getSchemaValue(BigDecimal score, BigDecimal pointsPossible, List<GradingSchemaSymbol> symbols);
    
    /**
     * Create a value for the grading scheme, formatted for the given locale.
     * 
     * @param score the score on which to base the value.
     * @param pointsPossible the point value to base the schema value on.
     * @param symbols required for the TABULAR scheme, symbols to base the value on. ignored otherwise. 
     * @param bbLocale the locale used to format the value
     * @return the resulting schema value for the score, according to this scheme.
     */
    @Deprecated
    public String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols, BbLocale bbLocale) {
      return getSchemaValue(score != null && !score.isNaN() && !score.isInfinite() ? BigDecimal.valueOf(score.doubleValue()) : null, BigDecimal.valueOf(pointsPossible),
          symbols, bbLocale);
    }

    /**
     * Create a value for the grading scheme, formatted for the given locale.
     * 
     * @param score The BigDecimal value on which to base the value.
     * @param pointsPossible the point value to base the schema value on.
     * @param symbols required for the TABULAR scheme, symbols to base the value on. ignored otherwise. 
     * @param bbLocale the locale used to format the value
     * @return the resulting schema value for the score, according to this scheme.
     */
    public abstract String getSchemaValue(BigDecimal score, BigDecimal pointsPossible, List<GradingSchemaSymbol> symbols, BbLocale bbLocale);

    /**
     * Returns the score value based on the display value
     * 
     * @param gradingSchemeValue the display value such as "A"
     * @param pointsPossible points possible for the score being edited against this grading scheme
     * @param symbols grading schemes might need symbol knowledge such as for Tabular scheme
     * @return the computed score, or null
     */
    @Deprecated
    public Double getScore(String gradingSchemeValue, double pointsPossible, List<GradingSchemaSymbol> symbols) {
      BigDecimal bdScore = getScore(gradingSchemeValue, BigDecimal.valueOf(pointsPossible), symbols);
      // Null passes through, so a failed parse stays null instead of becoming zero.
      return bdScore == null ? null : bdScore.doubleValue();
    }

    public abstract BigDecimal getScore(String gradingSchemeValue, BigDecimal pointsPossible, List<GradingSchemaSymbol> symbols);

    @Deprecated
    public Double getScore(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols) {
      BigDecimal bdScore = getScore(score != null && !score.isNaN() && !score.isInfinite() ? BigDecimal.valueOf(score.doubleValue()) : null,
          BigDecimal.valueOf(pointsPossible), symbols);
      
      return bdScore == null ? null : bdScore.doubleValue();
    }

    public abstract BigDecimal getScore(BigDecimal score, BigDecimal pointsPossible, List<GradingSchemaSymbol> symbols);

    /**
     * Is the display value a number?
     * 
     * @return isPurelyNumeric boolean
     */
    public abstract boolean isDisplayValuePurelyNumeric();

    /**
     * Does displaying a value require knowledge of the schema?
     */
    public abstract boolean getRequiresSchemaKnowledgeToDisplay();
  }

  /**
   * Is or was this grading scheme tabular?
   * 
   * This value is kept for backward compatibility. The preferred route is to use _scaleType
   */
  @Column(value = "table_ind")
  private boolean _tabular = true;

  /**
   * Is or was this grading scheme percent based?
   * 
   * This value is kept for backward compatibility. The preferred route is to use _scaleType
   */
  @Column(value = "percentage_ind")
  private Boolean _percentage = false;

  /**
   * Is or was this grading scheme numeric?
   * 
   * This value is kept for backward compatibility. The preferred route is to use _scaleType
   */
  @Column("numeric_ind")
  private Boolean _numeric = true;

  public Id getGradingSchemaId() {
    return _gradingSchemaPk1Id;
  }

  /**
   * @param schemaId the schemaId to set
   */
  public void setGradingSchemaId(Id schemaId) {
    this._gradingSchemaPk1Id = schemaId;
  }

  /**
   * @return the scale type
   */
  public Type getScaleType() {
    return _scaleType;
  }

  /**
   * @param type the scale type to set
   */

  public void setScaleType(Type type) {
    _scaleType = type;
  }

  /**
   * Returns the Grade Translator Title
   * 
   * @return the title
   */
  @Length(max = 64, message = "grading.schema.validation.title.length")
  @NotNull(message = "grading.schema.validation.title.not.null", bundle = "gradebook2")
  public String getTitle() {
    return _title;
  }

  public LocalizableMessage getLocalizableTitle() {
    // Returns null when the title has no bundle entry, meaning it is plain user text that needs no
    // localizing.
    if (getTitle().equals(getLocalizedTitle())) {
      return null;
    }
    return new LocalizableMessage("gradebook2", _title, null);
  }

  public String getLocalizedTitle() {
    // The title is used as a bundle key; when there is no entry, getStringWithDefault is expected
    // to fall back to the key itself.
    return BundleManagerFactory.getInstance().getBundle("gradebook2").getStringWithDefault(getTitle());
  }

  /**
   * @param title the title to set
   */
  public void setTitle(String title) {
    this._title = title;
  }

  public String getExternalId() {
    // Throws if the schema has no id yet, so call this only on a persisted or id-assigned bean.
    return getId().toExternalString();
  }

  /**
   * @return the tabular
   */
  public boolean isTabular() {
    return _tabular;
  }

  /**
   * @param tabular the tabular to set
   */
  public void setTabular(boolean tabular) {
    this._tabular = tabular;

  }

  /**
   * @return the percentage
   */
  public boolean isPercentage() {
    // Unboxing throws if _percentage was left null, for example by a null database column;
    // setAppropriateScaleType guards against this, this getter does not.
    return _percentage;
  }

  /**
   * @param percentage the percentage to set
   */
  public void setPercentage(boolean percentage) {
    this._percentage = percentage;
  }

  /**
   * @return the numeric
   */
  public boolean isNumeric() {
    return _numeric;
  }

  /**
   * @param numeric the numeric to set
   */
  public void setNumeric(boolean numeric) {
    this._numeric = numeric;
  }

  /**
   * Based on the styles of the different 3 boolean legacy values, set the appropriate scale type.
   */
  public void setAppropriateScaleType() {
    // An explicit scale type always takes priority; the legacy flags are read only when none is
    // stored.
    if (_scaleType != null) {
      return;
    }

    _scaleType = Type.DEFAULT;

    // Null legacy flags count as false.
    boolean percentage = _percentage == null ? false : _percentage;
    boolean numeric = _numeric == null ? false : _numeric;
    // Mapping from tabular, percentage and numeric: true, false, true gives TABULAR; false, true,
    // true gives PERCENT; false, false, false gives TEXT. Every other mix gives SCORE.
    if (_tabular) {
      if (!percentage && numeric) {
        _scaleType = Type.TABULAR;
      }
    } else {
      if (percentage) {
        if (numeric) {
          _scaleType = Type.PERCENT;
        }
      } else {
        if (!numeric) {
          _scaleType = Type.TEXT;
        }
      }
    }
  }

}
