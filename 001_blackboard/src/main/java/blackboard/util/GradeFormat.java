package blackboard.util;

import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;

/**
 * Static access to format numbers for display
 */
public final class GradeFormat
{
  /**
   * Values are truncated toward zero, never rounded up. For example, 2.999999 at 5 digits displays
   * as 2.99999.
   */
  public static final RoundingMode ROUNDING_MODE = RoundingMode.DOWN;

  /**
   * Built from a double, so its scale is 1 (value 100.0), which matters for any scale-sensitive
   * comparison such as equals.
   */
  public static final BigDecimal ONE_HUNDRED = BigDecimal.valueOf(100.0);
  public static final int MAX_CALC_SCALE = 15;

  // scale for score and point calculation and storage (NOT display)
  public static final int DEFAULT_SCORE_SCALE = 15;
  public static final int DEFAULT_POINT_SCALE = 15;

  public static final int MAX_DISPLAY_SCALE = 5;

  // Minimum number of fraction digits for display
  public static final int MIN_DISPLAY_SCALE = 2;

  // 0 minimum decimal digits for points and 2 for scores and percentages
  public static final int MAX_SCORE_DISPLAY_SCALE = MAX_DISPLAY_SCALE;
  public static final int MIN_SCORE_DISPLAY_SCALE = MIN_DISPLAY_SCALE;

  public static final int MAX_POINT_DISPLAY_SCALE = MAX_DISPLAY_SCALE;
  public static final int MIN_POINT_DISPLAY_SCALE = 0;

  public static final int MIN_PERCENT_DISPLAY_SCALE = MIN_DISPLAY_SCALE;
  public static final int MAX_PERCENT_DISPLAY_SCALE = MAX_DISPLAY_SCALE;

  private static final GradeFormat INSTANCE = new GradeFormat();

  /**
   * Format a BigDecimal number to points for display to users, considering locale.
   * Rounds to {@link #MAX_DISPLAY_SCALE} decimal places.
   *
   * @param pointsBD number of points
   * @return formatted points, "0" if {@code pointsBD} is {@code null}
   */
  public static String formatPointsForDisplay(BigDecimal pointsBD)
  {
    return formatPointsForDisplay(pointsBD, LocalizationUtil.getLocale());
  }

  /**
   * Format a BigDecimal number to points for display to users, considering specific locale.
   * Rounds to {@link #MAX_DISPLAY_SCALE} decimal places.
   *
   * @param pointsBD number of points
   * @param locale Locale to use
   * @return formatted points, "0" if {@code pointsBD} is {@code null}
   */
  public static String formatPointsForDisplay(BigDecimal pointsBD, BbLocale locale)
  {
    // Points show 0 to 5 fraction digits, so 7 displays as "7" and 7.5 as "7.5". A null value
    // displays as "0".
    return formatNumberForDisplay(pointsBD, MIN_POINT_DISPLAY_SCALE, MAX_DISPLAY_SCALE, "0", locale.getNumberFormat());
  }

  /**
   * Format a BigDecimal number to score for display to users, considering locale.
   * Rounds to {@link #MAX_DISPLAY_SCALE} decimal places.
   *
   * @param scoreBD score value
   * @return formatted score, maybe empty if {@code scoreBD} is {@code null}
   */
  public static String formatScoreForDisplay(BigDecimal scoreBD)
  {
    return formatScoreForDisplay(scoreBD, LocalizationUtil.getLocale());
  }

  /**
   * Format a BigDecimal number to score for display to users, considering specific locale.
   * Rounds to {@link #MAX_DISPLAY_SCALE} decimal places.
   *
   * @param scoreBD score value
   * @param locale Locale to use
   * @return formatted score, maybe empty if {@code scoreBD} is {@code null}
   */
  public static String formatScoreForDisplay(BigDecimal scoreBD, BbLocale locale)
  {
    // Scores always show at least 2 fraction digits, so 7 displays as "7.00". A null value
    // displays as an empty string.
    return formatNumberForDisplay(scoreBD, MIN_SCORE_DISPLAY_SCALE, MAX_DISPLAY_SCALE, "", locale.getNumberFormat());
  }

  /**
   * Format a BigDecimal number to percent for display to users, considering locale.
   * Rounds to {@link #MAX_DISPLAY_SCALE} decimal places.
   *
   * @param percentBD percent value
   * @return formatted percent, maybe empty if {@code percentBD} is {@code null}
   */
  public static String formatPercentForDisplay(BigDecimal percentBD)
  {
    return formatPercentForDisplay(percentBD, LocalizationUtil.getLocale());
  }

  /**
   * Format a BigDecimal number to percent for display to users, considering specific locale.
   * Rounds to {@link #MAX_DISPLAY_SCALE} decimal places.
   *
   * @param percentBD percent value
   * @param locale Locale to use
   * @return formatted percent, maybe empty if {@code percentBD} is {@code null}
   */
  public static String formatPercentForDisplay(BigDecimal percentBD, BbLocale locale)
  {
    // The percent format multiplies by 100, so 0.5 displays about as "50.00%"; pass a fraction,
    // not a percentage.
    return formatNumberForDisplay(percentBD, MIN_PERCENT_DISPLAY_SCALE, MAX_DISPLAY_SCALE, "", locale.getPercentFormat());
  }

  /**
   * Format a BigDecimal number for display to users, considering locale.
   *
   * @param numberBD number value
   * @param minSizeFromGradeFormatConstant minimum number of fraction digits displayed: from GradeFormat constant {@code min*DisplayScale}
   * @param maxSizeFromGradeFormatConstant maximum number of fraction digits displayed: from GradeFormat constant {@code max*DisplayScale}
   * @return formatted number, maybe empty if {@code numberBD} is {@code null}
   */
  public static String formatNumberForDisplay(BigDecimal numberBD, int minSizeFromGradeFormatConstant, int maxSizeFromGradeFormatConstant)
  {
    return formatNumberForDisplay(numberBD, minSizeFromGradeFormatConstant, maxSizeFromGradeFormatConstant,
        null, LocalizationUtil.getLocale().getNumberFormat() );
  }

  /**
   * Format a BigDecimal number for display to users, considering locale.
   *
   * @param numberBD number value
   * @param minSizeFromGradeFormatConstant minimum number of fraction digits displayed: from GradeFormat constant {@code min*DisplayScale}
   * @param maxSizeFromGradeFormatConstant maximum number of fraction digits displayed: from GradeFormat constant {@code max*DisplayScale}
   * @param nullCase Value to be returned if {@code numberBD} is {@code null}
   * @param format NumberFormat to use
   * @return formatted number, maybe empty if {@code numberBD} is {@code null}
   */
  private static String formatNumberForDisplay(BigDecimal numberBD, int minSizeFromGradeFormatConstant, int maxSizeFromGradeFormatConstant,
      String nullCase, NumberFormat format)
  {
    if( numberBD == null )
    {
      return nullCase != null ? nullCase : "";
    }

    // ensure maxSizeFromGradeFormatConstant is always the largest to respect the 'minimum' and 'maximum fraction digits'
    // restrictions.
    final int maxSize = Math.max(maxSizeFromGradeFormatConstant, minSizeFromGradeFormatConstant);
    // This mutates the NumberFormat that was passed in; it must not be shared between threads
    // while formatting.
    format.setMaximumFractionDigits(maxSize);
    format.setMinimumFractionDigits(minSizeFromGradeFormatConstant);
    format.setRoundingMode(ROUNDING_MODE);

    return format.format(numberBD);
  }

  /**
   * Scales the given points up or down to match {@link #MAX_POINT_DISPLAY_SCALE}.
   *
   * @param bigDecimal value to scale
   * @return new instance of BigDecimal with scaled value or same value if already scaled
   */
  public static BigDecimal safeScaleDisplayPoints(final BigDecimal bigDecimal)
  {
    return safeScale(bigDecimal, MAX_POINT_DISPLAY_SCALE);
  }

  /**
   * Scales the given score up or down to match {@link #MAX_SCORE_DISPLAY_SCALE}.
   *
   * @param bigDecimal value to scale
   * @return new instance of BigDecimal with scaled value or same value if already scaled
   */
  public static BigDecimal safeScaleDisplayScore(final BigDecimal bigDecimal)
  {
    return safeScale(bigDecimal, MAX_SCORE_DISPLAY_SCALE);
  }

  /**
   * Scales the given value up or down to match the given scale.
   *
   * @param bigDecimal value to scale
   * @param scale the scale to matched
   * @return new instance of BigDecimal with scaled value or same value if already scaled or {@code bigDecimal} was {@code null}
   */
  public static BigDecimal safeScale(final BigDecimal bigDecimal, final int scale)
  {
    // The scale is changed only when it differs, so an already-scaled value is returned as the
    // same instance. With DOWN rounding, 1.234567 at scale 5 becomes 1.23456.
    if( bigDecimal != null && bigDecimal.scale() != scale )
    {
      return bigDecimal.setScale(scale, ROUNDING_MODE);
    }

    return bigDecimal;
  }

  /**
   * The value returned by this method is useless.
   * @deprecated old method from original GradeFormat based on a NumberFormat instance; this method returns a constant value
   * @return instance of GradeFormat - this represents a singleton
   */
  @Deprecated
  public static GradeFormat getInstance(BbLocale locale)
  {
    return INSTANCE;
  }

  /**
   * The value returned by this method is useless.
   * @deprecated old method from original GradeFormat based on a NumberFormat instance; this method returns a constant value
   * @return instance of GradeFormat - this represents a singleton
   */
  @Deprecated
  public static GradeFormat getInstance()
  {
    return INSTANCE;
  }

  @Deprecated
  public NumberFormat getPointFormat()
  {
    NumberFormat format = LocaleManagerFactory.getInstance().getLocale().getNumberFormat();
    // scale to use:
    format.setMaximumFractionDigits(GradeFormat.MAX_DISPLAY_SCALE);
    return format;
  }

  @Deprecated
  public NumberFormat getPercentFormat()
  {
    NumberFormat format = LocaleManagerFactory.getInstance().getLocale().getPercentFormat();
    // scale to use:
    format.setMaximumFractionDigits(GradeFormat.MIN_PERCENT_DISPLAY_SCALE);
    return format;
  }

  /**
   * Format Double to String points.
   * @deprecated use {@link #formatPointsForDisplay(BigDecimal)}
   */
  @Deprecated
  public final String formatPoints(Double points)
  {
    // BigDecimal.valueOf(Double) uses the double's shortest decimal string, so 0.1 stays 0.1
    // rather than its binary expansion.
    return formatPointsForDisplay(points == null ? null : BigDecimal.valueOf(points));
  }

  /**
   * Format Float to String points.
   * @deprecated use {@link #formatPointsForDisplay(BigDecimal)}
   */
  @Deprecated
  public final String formatPoints(Float points)
  {
    // The Float is widened to a double, so values such as 0.1f become 0.10000000149011612 before
    // truncation to 5 digits.
    return formatPointsForDisplay(points == null ? null : BigDecimal.valueOf(points));
  }

  /**
   * Format points as a String for display in the user interface.
   * @deprecated redundant signature - use {@link #formatPointsForDisplay(BigDecimal)}
   */
  @Deprecated
  public final String displayFormatPoints(float points)
  {
    return formatPointsForDisplay(BigDecimal.valueOf(points));
  }

  /**
   * Format float to String points.
   * @deprecated use {@link #formatPointsForDisplay(BigDecimal)}
   */
  @Deprecated
  public final String formatPoints(float points)
  {
    return formatPointsForDisplay(BigDecimal.valueOf(points));
  }
}
