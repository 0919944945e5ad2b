package blackboard.base;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.Locale;

/**
 * Class representing a currency value.
 * <p>
 * Amounts are stored as a whole number of the currency's smallest sub-units
 * (e.g. cents), as given by the currency's default fraction digits.
 * <p>
 * Usage notes on this class:
 * <ul>
 * <li>The default currency is USD. </li>
 * <li>Values created with a null currency will be set to the default
 * currency.</li>
 * <li>Results of add, subtract and multiply are always in the default
 * currency.</li>
 * </ul>
 */
public class Money implements Comparable<Money>
{
  /**
   * The default currency.
   */
  private static final Currency DEFAULT_CURRENCY = Currency.getInstance("USD");

  /**
   * Zero in the default currency.
   */
  public static final Money ZERO = new Money(0);

  /**
   * Sub-units of currency represented. When there no sub-units, this is simply
   * the integer part of the representation.
   */
  private long _subUnits = 0;

  /**
   * The type of currency to use as the base type for this object.
   */
  private Currency _currency = null;

  /**
   * Simple constructor for a given number of sub-units. This will create an
   * object of type DEFAULT_CURRENCY.
   *
   * @see #Money(long, Currency)
   * @param subUnits
   *          number of subunits.
   */
  public Money(long subUnits)
  {
    this(subUnits, null);
  }

  /**
   * Creates a money object from a number of sub-units in the given currency.
   * A null currency means the default currency.
   *
   * @param subUnits
   *          number of subunits expressed as a long.
   * @param currency
   *          the currency that the units are expressed in
   */
  public Money(long subUnits, Currency currency)
  {
    _currency = currency != null ? currency : DEFAULT_CURRENCY;
    _subUnits = subUnits;
  }

  /**
   * Simple constructor for a given number of units expressed as a floating
   * point number. This will create an object of type DEFAULT_CURRENCY.
   *
   * @see #Money(double, Currency)
   * @param units
   *          number of units to represent
   */
  public Money(double units)
  {
    this(units, null);
  }

  /**
   * Creates a money object representing value of the given units using the
   * given currency expressed as a floating point number. The value is rounded
   * half up to the nearest sub-unit.
   *
   * @param units
   *          number of units to represent
   * @param currency
   *          the currency that the units are expressed in
   * @see #convertUnitsToSubUnits(double, Currency)
   */
  public Money(double units, Currency currency)
  {
    _currency = currency != null ? currency : DEFAULT_CURRENCY;
    _subUnits = convertUnitsToSubUnits(units, _currency);
  }

  /**
   * Constructor taking a string representation of a currency value in the
   * default currency, parsed using {@link java.util.Locale#US}.
   * <p>
   * An exception is thrown if the string cannot be parsed.
   *
   * @see blackboard.base.Money#Money(String, Currency, Locale)
   * @param units
   *          a string representation of the currency in the default currency
   */
  public Money(String units) throws NumberFormatException
  {
    this(units, null);
  }

  /**
   * Creates a money object from the given string and currency by consulting
   * {@link blackboard.base.Money#Money(String, Currency, Locale)} and passing
   * a value of {@link java.util.Locale#US}.
   * <p>
   * This method will throw an exception if the values can not be parsed.
   *
   * @see #Money(String, Currency, Locale)
   * @param units
   *          a string representation of the currency
   * @param currency
   *          the currency to use
   */
  public Money(String units, Currency currency) throws NumberFormatException
  {
    this(units, currency, Locale.US);
  }

  /**
   * Creates a money object from the given string, currency, and locale.
   * <p>
   * The string is first parsed as a currency amount for the locale and, if
   * that fails, as a plain number. An empty string gives zero. If neither
   * parse succeeds, an exception is thrown.
   * <p>
   * <code>
   *   Money amount = new Money("$1,234.00");
   *   Money amount2 = new Money("1234");
   * </code>
   *
   * @param units a string representation of the currency
   * @param currency the currency to use
   * @param locale the locale to use
   */
  public Money(String units, Currency currency, Locale locale) throws NumberFormatException
  {
    _currency = currency != null ? currency : DEFAULT_CURRENCY;
    // Stays zero when the string is null or empty, giving zero sub-units.
    double val = 0;
    if (StringUtil.notEmpty(units))
    {
      try
      {
        NumberFormat nf = NumberFormat.getCurrencyInstance(locale);
        nf.setCurrency(_currency);
        // A minimum of zero lets whole amounts like "$1,234" parse.
        nf.setMinimumFractionDigits(0);
        // With no fraction-digit limit, the parse keeps any extra precision, and rounding then
        // happens once in convertUnitsToSubUnits.
        nf.setMaximumFractionDigits(Integer.MAX_VALUE);
        val = nf.parse(units).doubleValue();
      }
      catch (ParseException pe1)
      {
        try
        {
          // Fallback for input without the currency symbol, such as "1234" or "1,234.50".
          NumberFormat nf = NumberFormat.getInstance(locale);
          val = nf.parse(units).doubleValue();
        }
        catch (ParseException pe2)
        {
          LogServiceFactory.getInstance().logWarning("Money value parse failure.", pe2);
          // The parse error is logged and rethrown as the unchecked NumberFormatException the
          // constructors declare.
          throw new NumberFormatException(pe2.getMessage());
        }
      }
    }
    _subUnits = convertUnitsToSubUnits(val, _currency);
  }

  /**
   * Returns a new money object representing the sum of the two objects being
   * operated on. The resulting object is in the default currency.
   *
   * @param money
   *          the money object to add.
   */
  public Money add(Money money)
  {
    // The result takes the default currency and the other operand's currency is ignored, so adding
    // two non-USD values gives a USD value. No overflow check is made on the long sum.
    return new Money(_subUnits + money._subUnits);
  }

  /**
   * Returns a new money object representing the difference between the two
   * objects being operated on. The resulting object is in the default
   * currency.
   *
   * @param money
   *          the money object to subtract.
   * @return cash - money.
   */
  public Money subtract(Money money)
  {
    // Same rule as add: the result is in the default currency, whatever either operand's currency
    // is.
    return new Money(_subUnits - money._subUnits);
  }

  /**
   * Returns a new money object representing the product of this money object
   * and the number parameter. The resulting object is in the default
   * currency.
   *
   * @param nValue
   *          number to multiply by
   * @return cash * nValue
   */
  public Money multiply(int nValue)
  {
    // The long product can overflow silently for very large amounts.
    return new Money(_subUnits * nValue);
  }

  /**
   * Gets the monetary value, in cents or localized equivalent of cents.
   * <p>
   * Use this value in preference to getUnits.
   *
   * @see blackboard.base.Money#getUnits()
   */
  public long getSubUnits()
  {
    return _subUnits;
  }

  /**
   * Gets the monetary value, in <tt>currency</tt> units, rounded to the
   * currency's default fraction digits.
   * <p>
   * <b>This method is deprecated</b>. Use {@link #getSubUnits()} instead.
   *
   * @see blackboard.base.Money#getSubUnits()
   */
  @Deprecated
  public double getUnits()
  {
    return convertSubUnitsToUnits(_subUnits, _currency);
  }

  /**
   * Return the currency associated with this value.
   * <p>
   * There is no means to change the currency associated with a value at this
   * time.
   *
   * @return the currency of this value.
   */
  public Currency getCurrency()
  {
    return _currency;
  }

  /**
   * Convenience method for showing the text representation of this object.
   *
   * @see blackboard.base.Money#toString(boolean)
   */
  @Override
  public String toString()
  {
    return toString(true);
  }

  /**
   * Returns the currency value formatted for {@link java.util.Locale#US} and
   * trimmed of white space. The currency symbol and grouping are only used
   * when requested by the bIncludeFormatting flag.
   * <p>
   *
   * @param bIncludeFormatting
   *          whether to add the currency symbol
   * @return a string representation of the currency value with or without
   *         internationalized symbol.
   */
  public String toString(boolean bIncludeFormatting)
  {
    return toString(bIncludeFormatting, Locale.US);
  }

  /**
   * Returns the currency value formatted for a given locale and trimmed of
   * white space. The currency symbol and grouping are only used when
   * requested by the bIncludeFormatting flag.
   * <p>
   *
   * @param bIncludeFormatting
   *          whether to add the currency symbol
   * @param locale
   *          the locale to use
   * @return a string representation of the currency value with or without
   *         internationalized symbol.
   */
  public String toString(boolean bIncludeFormatting, Locale locale)
  {
    // Format the amount in a currency format.
    NumberFormat nf = NumberFormat.getCurrencyInstance(locale);
    nf.setCurrency(_currency);
    // Min and max are fixed to the currency's digits, e.g. 5 cents shows as "0.05" and not "0.050"
    // or ".05".
    nf.setMinimumFractionDigits(_currency.getDefaultFractionDigits());
    nf.setMaximumFractionDigits(_currency.getDefaultFractionDigits());
    if (!bIncludeFormatting)
    {
      if (nf instanceof DecimalFormat)
      {
        DecimalFormat df = (DecimalFormat)nf;
        DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
        // Clearing the symbol leaves the locale's spacing or sign placement, which the trim below
        // removes.
        symbols.setCurrencySymbol("");
        df.setDecimalFormatSymbols(symbols);
        df.setGroupingUsed(false);
      }
      else
      {
        // Plain number format for locales whose currency format is not a DecimalFormat; it still
        // uses the currency's fraction digits.
        nf = NumberFormat.getInstance(locale);
        nf.setMinimumFractionDigits(_currency.getDefaultFractionDigits());
        nf.setMaximumFractionDigits(_currency.getDefaultFractionDigits());
        nf.setGroupingUsed(false);
      }
    }
    return nf.format(convertSubUnitsToUnits(_subUnits, _currency)).trim();
  }

  /**
   * Tests this Money object with another object for equality. An object will
   * be considered equal to this object when it contains a Money representation
   * and when its internal representation and currency are equivalent
   * <p>
   * {@inheritDoc}
   *
   * @param obj
   *          the other object to test for this one.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof Money)
    {
      Money money = (Money)obj;
      return (money._subUnits == _subUnits && money._currency.equals(_currency));
    }
    return false;
  }

  /**
   * Returns a hash code built from the currency code and the sub-units.
   * <p>
   * {@inheritDoc}
   *
   * @return a hash code value for this object.
   */
  @Override
  public int hashCode()
  {
    // Joins the code and the count as text, e.g. "USD" and 150 give "USD150", so the hash agrees
    // with equals.
    return (_currency.getCurrencyCode() + _subUnits).hashCode();
  }

  /**
   * Compares by sub-units only; the currency is not taken into account.
   */
  @Override
  public int compareTo(Money money)
  {
    // Values in different currencies compare by raw sub-units, so this ordering can disagree with
    // equals, which also checks currency.
    return Long.valueOf(_subUnits).compareTo(money._subUnits);
  }

  /**
   * Converts the supplied currency value expressed as a floating point
   * representation of a currency value using the supplied
   * <tt>currency</tt> into an integer number of sub-units of the
   * <tt>currency</tt>, rounding half up.
   *
   * @param units
   *          amount to convert to greatest denominator.
   * @param currency
   *          the currency that the units are expressed in
   * @return the same amount expressed in sub-units.
   * @see #convertSubUnitsToUnits(long, Currency)
   */
  private static long convertUnitsToSubUnits(double units, Currency currency)
  {
    // BigDecimal.valueOf uses the double's shortest decimal string, so 1.005 stays 1.005 rather
    // than its binary expansion, and the half-up rounding below sees the intended digit.
    BigDecimal multiplier = BigDecimal.valueOf(units);
    BigDecimal multiplicand = getConversionFactor(currency);

    BigDecimal product = multiplier.multiply(multiplicand);

    // Half-up rounding to a whole sub-unit, e.g. 1.005 USD times 100 gives 100.5, stored as 101
    // cents.
    return product.setScale(0, RoundingMode.HALF_UP).longValue();
  }

  /**
   * Converts the supplied amount of sub-units to currency units expressed as
   * a double value, rounded half up to the currency's default fraction
   * digits.
   *
   * @param subUnits
   *          amount of sub-units to convert to units.
   * @param currency
   *          the currency that the units are expressed in
   */
  private static double convertSubUnitsToUnits(long subUnits, Currency currency)
  {
    BigDecimal dividend = BigDecimal.valueOf(subUnits);
    BigDecimal divisor = getConversionFactor(currency);

    // Division is exact here since the factor is a power of ten; e.g. 12345 cents gives 123.45 at
    // scale 2.
    BigDecimal quotient = dividend.divide(divisor, currency.getDefaultFractionDigits(), RoundingMode.HALF_UP);

    return quotient.doubleValue();
  }

  /**
   * Returns the number of sub-units in one unit of the currency, i.e. ten to
   * the power of its default fraction digits.
   *
   * @param currency
   *          the currency that the units are expressed in
   */
  private static BigDecimal getConversionFactor(Currency currency)
  {
    // For USD (two fraction digits) this is 100; for a currency with none it is 1. A currency with
    // no default digits returns -1 and pow would throw.
    return BigDecimal.TEN.pow(currency.getDefaultFractionDigits());
  }
}
