package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.validation.constraints.Length;
import blackboard.util.GradeFormat;

import java.math.BigDecimal;

/**
 * Data bean for a Grading Schema Symbol
 */

public class BaseGradingSchemaSymbol extends AbstractIdentifiable {

  /**
   * Symbol
   */
  @Column(value = "symbol", multiByte = true)
  private String _symbol;

  /**
   * Lower Bound
   */
  @Column("lower_bound")
  private BigDecimal _lowerBound;

  /**
   * Upper Bound
   */
  @Column("upper_bound")
  private BigDecimal _upperBound;

  /**
   * Absolute Translation
   */
  @Column("absolute_translation")
  private BigDecimal _absoluteTranslation;

  /**
   * Get the absolute translation
   * 
   * @return absoluteTranslation
   */
  public BigDecimal getAbsoluteTranslation() {
    // an unset value is an error rather than null
    if (_absoluteTranslation == null) {
      // An Error, not an exception, is thrown, so an ordinary catch of Exception will not stop it.
      throw new IllegalAccessError();
    }
    return _absoluteTranslation;
  }

  public String getDisplayAbsoluteTranslation() {
    if (_absoluteTranslation == null) {
      throw new IllegalAccessError();
    }
    return GradeFormat.formatPointsForDisplay(_absoluteTranslation);
  }

  /**
   * Set the absolute translation
   * 
   * @param absoluteTranslation the absoluteTranslation to set
   */
  @Deprecated
  public void setAbsoluteTranslation(double absoluteTranslation) {
    setAbsoluteTranslation(BigDecimal.valueOf(absoluteTranslation));
  }

  public void setAbsoluteTranslation(BigDecimal absoluteTranslationBD) {
    if (absoluteTranslationBD != null) {
      // Stored values keep 5 decimals, so 85.123456 becomes 85.12346 under the shared rounding
      // mode.
      absoluteTranslationBD = absoluteTranslationBD.setScale(5, GradeFormat.ROUNDING_MODE);
    }
    this._absoluteTranslation = absoluteTranslationBD;
  }

  public void setDisplayAbsoluteTranslation(String absoluteTranslationString) {
    // Unlike the BigDecimal setter, this parses through LocalizationUtil; an unparsable string
    // that parses to null leaves the value unset.
    this._absoluteTranslation = LocalizationUtil.parseNumberAsBigDecimal(absoluteTranslationString);
    if (this._absoluteTranslation != null) {
      this._absoluteTranslation = this._absoluteTranslation.setScale(5, GradeFormat.ROUNDING_MODE);
    }
  }
  
  /**
   * Get the lower bound
   * @deprecated use {@link #getLowerBoundBigDecimal()} instead.
   * @return lowerBound
   */
  @Deprecated
  public double getLowerBound() {
    // An unset bound throws from getLowerBoundBigDecimal before the null check here can give 0.0.
    return getLowerBoundBigDecimal() == null ? 0.0d : getLowerBoundBigDecimal().doubleValue();
  }

  /**
   * Get the lower bound
   * 
   * @return lowerBound
   */
  public BigDecimal getLowerBoundBigDecimal() {
    // an unset value is an error rather than null
    if (_lowerBound == null) {
      throw new IllegalAccessError();
    }
    return _lowerBound;
  }

  public String getDisplayLowerBound() {
    if (_lowerBound == null) {
      throw new IllegalAccessError();
    }
    return GradeFormat.formatPointsForDisplay(_lowerBound);
  }

  /**
   * Set the lower bound
   * 
   * @param lowerBound the lowerBound to set
   */
  @Deprecated
  public void setLowerBound(double lowerBound) {
    setLowerBound(BigDecimal.valueOf(lowerBound));
  }

  public void setLowerBound(BigDecimal lowerBoundBD) {
    if (lowerBoundBD != null) {
      lowerBoundBD = lowerBoundBD.setScale(5, GradeFormat.ROUNDING_MODE);
    }
    this._lowerBound = lowerBoundBD;
  }

  public void setDisplayLowerBound(String lowerBound) {
    BbLocale bbLocale = LocaleManagerFactory.getInstance().getLocale();
    // Rejects a lower bound equal to or above the upper bound. The check must come before the
    // assignment so that a rejected value is never stored.
    if ((_upperBound != null) && (bbLocale.parseNumberAsBigDecimal(lowerBound).compareTo(_upperBound) >= 0)) {
      throw new IllegalAccessError();
    }
    // Unlike setLowerBound, the parsed value is not rounded to 5 decimals.
    this._lowerBound = LocalizationUtil.parseNumberAsBigDecimal(lowerBound);
  }

  /**
   * Get the Symbol
   * 
   * @return symbol
   */
  @Length(max = 32, message = "grading.schema.validation.symbol.length")
  public String getSymbol() {
    return _symbol;
  }

  /**
   * Set the Symbol
   * 
   * @param symbol the symbol to set
   */
  public void setSymbol(String symbol) {
    this._symbol = symbol;
  }

  /**
   * Get the upper bound
   * @return upperBound
   */
  @Deprecated
  public double getUpperBound() {
    // Throws when the upper bound is unset; there is no 0.0 fallback as the lower bound getter
    // has.
    return getUpperBoundBigDecimal().doubleValue();
  }

  /**
   * Get the upper bound
   * 
   * @return upperBound
   */
  public BigDecimal getUpperBoundBigDecimal() {
    // an unset value is an error rather than null
    if (_upperBound == null) {
      throw new IllegalAccessError();
    }
    return _upperBound;
  }

  /**
   * Set the upper bound
   * @param upperBound the upperBound to set
   */
  @Deprecated
  public void setUpperBound(double upperBound) {
    setUpperBound(BigDecimal.valueOf(upperBound));
  }

  /**
   * Set the upper bound
   * 
   * @param upperBoundBD the upperBound to set
   */
  public void setUpperBound(BigDecimal upperBoundBD) {
    if (upperBoundBD != null) {
      upperBoundBD = upperBoundBD.setScale(5, GradeFormat.ROUNDING_MODE);
    }
    this._upperBound = upperBoundBD;
  }

  public void setDisplayUpperBound(String upperBoundBD) {
    BbLocale bbLocale = LocaleManagerFactory.getInstance().getLocale();

    // Rejects an upper bound equal to or below the lower bound, so a symbol's range is never
    // empty.
    if ((_lowerBound != null) && (bbLocale.parseNumberAsBigDecimal(upperBoundBD).compareTo(_lowerBound) <= 0)) {
      throw new IllegalAccessError();
    }
    // Stored without rounding to 5 decimals, unlike setUpperBound.
    this._upperBound = LocalizationUtil.parseNumberAsBigDecimal(upperBoundBD);
  }

  public String getDisplayUpperBound() {
    if (_upperBound == null) {
      throw new IllegalAccessError();
    }
    return GradeFormat.formatPointsForDisplay(_upperBound);
  }

  public String getExternalId() {
    return getId().toExternalString();
  }
}
