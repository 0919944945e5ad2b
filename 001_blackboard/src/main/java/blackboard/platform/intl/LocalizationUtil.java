package blackboard.platform.intl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManager;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ContextCachingLoader;
import blackboard.util.ExceptionUtil;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.CollationKey;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Localization utility methods.
 *
 */
public class LocalizationUtil
{
  /**
   * A function interface for comparing strings. Used by
   * {@link #localeSort(List, GetString, boolean)} method.
   *
   * @param <T> Type of object to retrieve string from.
   */
  public interface GetString<T>
  {
    /**
     * Gets string from object.
     * 
     * @param t Object to retrieve string from.
     * @return The string from object.
     */
    public String get(T t);
  }

  /**
   * A comparator to allow for custom string comparisons
   *
   */
  public static abstract class StringComparator<T> implements Comparator<T>
  {

    private final Locale _locale;
    private final Collator _collator;
    private final boolean _ascending;
    private final boolean _ignoreCase;

    /**
     * Create new string comparator instance with the specified comparison options.
     *
     * @param ignoreCase Ignore string case.
     * @param ascending Use ascending sort order.
     */
    public StringComparator(boolean ignoreCase, boolean ascending) {
      this(ignoreCase, ascending, LocalizationUtil.getLocale().getLocaleObject());
    }

    /**
     * 
     * Create new string comparator instance with the specified comparison options.
     *
     * @param ignoreCase Ignore string case.
     * @param ascending Use ascending sort order.
     * @param locale Locale to sort.
     */
    public StringComparator(boolean ignoreCase, boolean ascending, Locale locale) {
      _ignoreCase = ignoreCase;
      _ascending = ascending;
      _locale = locale;
      _collator = Collator.getInstance(_locale);
    }

    @Override
    public int compare(T t1, T t2) {
      // Case folding and the space rule come from normalize, so this comparator orders strings
      // exactly as compareStringsIgnoreCase does with the same locale.
      int result = _collator.compare(normalize(toString(t1), _ignoreCase, _locale),
                                     normalize(toString(t2), _ignoreCase, _locale));
      // Descending order negates the collator result; collators return small values, so negation
      // does not overflow here.
      return _ascending ? result : result * -1;
    }

    protected abstract String toString(T t);
  }

  private static final String LOCALE_LOCK = "locale.lock";
  private static final int MAX_BUNDLE_NAME_LEN = 50;

  /**
   * Gets the string collator based on the current locale, if we just use the default, using Java's
   * Collator.getInstance() menthod we could run into invalid locale/collator combinations.
   * 
   * @return The collator object instance.
   */
  public static Collator getStringCollator() {
    return Collator.getInstance(getLocale().getLocaleObject());
  }

  /**
   * Compare given strings.
   * 
   * @param str1 First string.
   * @param str2 Second string.
   * @param bIgnoreCase true to ignore case, false to compare case-sensitively.
   * @return 0 if only if two strings are equal, less than 0 if the first argument is less than the
   *         second, or greater than 0 if the first argument is greater than the second.
   */
  public static int compareStrings(String str1, String str2, boolean bIgnoreCase) {
    if (bIgnoreCase) {
      return compareStringsIgnoreCase(str1, str2, null);
    } else {
      return getStringCollator().compare(normalize(str1), normalize(str2));
    }
  }

  /**
   * Perform case-insensitive string comparison.
   * 
   * @param str1 First string.
   * @param str2 Second string.
   * @param locale Language locale.
   * @return 0 if only if two strings are equal, less than 0 if the first argument is less than the
   *         second, or greater than 0 if the first argument is greater than the second.
   */
  public static int compareStringsIgnoreCase(String str1, String str2, Locale locale) {
    if (null == locale) {
      locale = getLocale().getLocaleObject();
    }

    Collator collator = Collator.getInstance(locale);
    return collator.compare(normalize(str1, true, locale), normalize(str2, true, locale));
  }

  /**
   * Replace all characters in given string with its lower case equivalents using locale rules.
   * <p/>
   * Unlike the default implementation, current implementation checks if given string is empty.
   * 
   * @param value String to modify.
   * @return The resultant string.
   */
  public static String toLowerCase(String value) {
    if (StringUtil.isEmpty(value)) {
      return value;
    }

    return value.toLowerCase(getLocale().getLocaleObject());
  }

  /**
   * Replace all characters in given string with its upper case equivalents using locale rules.
   * <p/>
   * Unlike the default implementation, current implementation checks if given string is empty.
   * 
   * @param value String to modify.
   * @return The resultant string.
   */
  public static String toUpperCase(String value) {
    if (StringUtil.isEmpty(value)) {
      return value;
    }

    return value.toUpperCase(getLocale().getLocaleObject());
  }

  /**
   * Get number format for locale.
   * 
   * @return The NumberFormat object for current locale.
   */
  public static NumberFormat getNumberFormat() {
    return getLocale().getNumberFormat();
  }

  /**
   * Get exponent number format for locale.
   * 
   * @return The NumberFormat object for current locale (scientific notation).
   */
  public static NumberFormat getExponentNumberFormat() {
    // The cast assumes the locale's number format is a DecimalFormat; the pattern gives at least
    // one integer digit, two to three fraction digits and a two-to-three-digit exponent.
    DecimalFormat nf = (DecimalFormat)getLocale().getNumberFormat();
    nf.applyPattern("0.00#E00#");
    return nf;
  }

  /**
   * Get percent format for locale.
   * 
   * @return The NumberFormat object for current locale.
   */
  public static NumberFormat getPercentFormat() {
    return getLocale().getPercentFormat();
  }

  /**
   * Format a number using the specified minimum/maximum number of integer and fraction digits.
   * 
   * @param num The number to be formatted.
   * @param maxintdigits The maximum number of integer digits for the number.
   * @param minintdigits The minimum number of integer digits for the number.
   * @param maxfractiondigits The maximum number of decimal points for the number.
   * @param minfractiondigits The minimum number of decimal points for the number.
   * @return The formatted number.
   */
  public static String formatNumberWithSpecifiedDigits( double num, int maxintdigits, int minintdigits, int maxfractiondigits, int minfractiondigits )
  {
    return formatNumberWithSpecifiedDigits( getLocale(), num, maxintdigits, minintdigits, maxfractiondigits, minfractiondigits );
  }

  /**
   * Format a number using the specified minimum/maximum number of integer and fraction digits.
   * 
   * @param locale The BbLocale object for formatting.
   * @param num The number to be formatted.
   * @param maxintdigits The maximum number of integer digits for the number.
   * @param minintdigits The minimum number of integer digits for the number.
   * @param maxfractiondigits The maximum number of decimal points for the number.
   * @param minfractiondigits The minimum number of decimal points for the number.
   * @return The formatted number.
   */
  public static String formatNumberWithSpecifiedDigits( BbLocale locale, double num, int maxintdigits, int minintdigits, int maxfractiondigits, int minfractiondigits )
  {
    // The digit limits are set on the format returned by the locale; each setter follows
    // NumberFormat rules, where a minimum above the current maximum also raises the maximum, so
    // call order matters when ranges overlap.
    NumberFormat numberformat = locale.getNumberFormat();
    numberformat.setMaximumIntegerDigits( maxintdigits );
    numberformat.setMinimumIntegerDigits( minintdigits );
    numberformat.setMaximumFractionDigits( maxfractiondigits );
    numberformat.setMinimumFractionDigits( minfractiondigits );
    return numberformat.format( num );
  }
  
  /**
   * Format a number using the specified minimum/maximum number of integer and fraction digits with
   * given {@link RoundingMode}. Null arguments leave the corresponding setting of the format unchanged.
   * 
   * @param format The NumberFormat object for formatting.
   * @param numBD The number to be formatted.
   * @param maxintdigits The maximum number of integer digits for the number.
   * @param minintdigits The minimum number of integer digits for the number.
   * @param maxfractiondigits The maximum number of decimal points for the number.
   * @param minfractiondigits The minimum number of decimal points for the number.
   * @param roundingMode A {@code RoundingMode} to determine how to round the {@code BigDecimal} to
   *          be parsed.
   * @return The formatted number.
   */
  @VisibleForTesting
  protected static String formatNumberWithSpecifiedDigits( NumberFormat format, BigDecimal numBD,
      Integer maxintdigits, Integer minintdigits, Integer maxfractiondigits,
      Integer minfractiondigits, RoundingMode roundingMode )
  {
    if ( maxintdigits != null )
    {
      format.setMaximumIntegerDigits( maxintdigits );
    }
    if ( minintdigits != null )
    {
      format.setMinimumIntegerDigits( minintdigits );
    }
    if ( maxfractiondigits != null )
    {
      format.setMaximumFractionDigits( maxfractiondigits );
    }
    if ( minfractiondigits != null )
    {
      format.setMinimumFractionDigits( minfractiondigits );
    }
    if ( roundingMode != null )
    {
      format.setRoundingMode( roundingMode );
    }
    return format.format( numBD );
  }

  /**
   * Format a BigDecimal using the specified minimum/maximum number of integer and fraction digits.
   * 
   * @param numBD The BigDecimal to be formatted.
   * @param maxintdigits The maximum number of integer digits for the number.
   * @param minintdigits The minimum number of integer digits for the number.
   * @param maxfractiondigits The maximum number of decimal points for the number.
   * @param minfractiondigits The minimum number of decimal points for the number.
   * @return The formatted number.
   */
  public static String formatNumberWithSpecifiedDigits( BigDecimal numBD, int maxintdigits,
      int minintdigits, int maxfractiondigits, int minfractiondigits )
  {
    return formatNumberWithSpecifiedDigits( getLocale(), numBD, maxintdigits, minintdigits,
        maxfractiondigits, minfractiondigits );
  }

  /**
   * Format a BigDecimal using the specified minimum/maximum number of integer and fraction digits.
   * 
   * @param locale The BbLocale object for formatting.
   * @param numBD The BigDecimal to be formatted.
   * @param maxintdigits The maximum number of integer digits for the number.
   * @param minintdigits The minimum number of integer digits for the number.
   * @param maxfractiondigits The maximum number of decimal points for the number.
   * @param minfractiondigits The minimum number of decimal points for the number.
   * @return The formatted number.
   */
  public static String formatNumberWithSpecifiedDigits( BbLocale locale, BigDecimal numBD, int maxintdigits, int minintdigits, int maxfractiondigits, int minfractiondigits )
  {
    // A null rounding mode keeps the format's own rounding mode.
    return formatNumberWithSpecifiedDigits( locale.getNumberFormat(), numBD, maxintdigits,
        minintdigits, maxfractiondigits, minfractiondigits, null );
  }  

  /**
   * Format date and time for locale given specified date and time styles.
   * 
   * @param date The date that is to be formatted.
   * @param date_style The desired date style.
   * @param time_style The desired time style.
   * @return The formatted date/time String.
   */
  public static String formatDateTime( Date date, BbLocale.Date date_style, BbLocale.Time time_style )
  {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return locale.formatDateTime( date, date_style, time_style );
  }

  /**
   * Format date and time for locale given specified date and time styles.
   * 
   * @param date The date that is to be formatted.
   * @param date_style The desired date style.
   * @param time_style The desired time style.
   * @return The formatted date/time String.
   */
  public static String formatDateTimeWithSpecialNearDates( Date date, BbLocale.Date date_style,
                                                           BbLocale.Time time_style )
  {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return locale.formatDateTimeWithSpecialNearDates( date, date_style, time_style );
  }

  /**
   * Format date for locale given specified date style.
   * 
   * @param date The date that is to be formatted.
   * @param date_style The desired date style.
   * @return The formatted date String.
   */
  public static String formatDate( Date date, BbLocale.Date date_style ) {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return locale.formatDate( date, date_style );
  }

  /**
   * Parse string as number.
   * 
   * @param str String to parse.
   * @return The double value.
   * @throws NumberFormatException
   */
  public static double parseNumber(String str) {
    return getLocale().parseNumber(str);
  }


  /**
   * Parse string as number and return a long value.
   * 
   * @param str String containing a numeric value.
   * @return The long value.
   * @throws NumberFormatException if the string is not a number, out of range, includes a decimal or uses scientific notation.
   */
  public static long parseNumberAsLong(String str) {
    return getLocale().parseNumberAsLong(str);
  }


  /**
   * Parse a localized numeric string and return it formatted with en_US notation.
   * 
   * @param str A String containing a localized numeric value.
   * @return A String containing a numeric value in en_US notation,
   *         such as 1000000.00.
   * @throws ParseException when cannot be parsed or if it's not a localized number
   */
  public static String parseNumberAsString(String str) throws ParseException
  {
    return getLocale().parseNumericString(str);
  }


 /**
  * Parse string as BigDecimal.
  * 
  * @param str Num String
  * @return The BigDecimal
  *
  * @throws NumberFormatException if the string is not a number or cannot be
  *         parsed for a numerical value.
  */
  public static BigDecimal parseNumberAsBigDecimal(String str)
  {
    return getLocale().parseNumberAsBigDecimal(str);
  }

  /**
   * Parse string as BigDecimal. If parsing fails, fallbackValue is returned.
   * No exception will be thrown.
   * 
   * @param str Num String
   * @param fallbackValue Value returned when parsing fails.
   * @return The BigDecimal
   */
   public static BigDecimal safeParseNumberAsBigDecimal(String str, BigDecimal fallbackValue)
   {
     BigDecimal bd = fallbackValue;
     try
     {
       bd = parseNumberAsBigDecimal(str);
     }
     catch(NumberFormatException e)
     {
       // Parse failures only log a warning and keep the fallback value; other exceptions from
       // parsing still propagate.
       LogServiceFactory.getInstance().logWarning("Failed to convert number, defaulting to fallback value.  Number was " + str);
     }
     return bd;
   }


  /**
   * Try to get bundle string.I.e.same as {@link #getBundleString(String, String)} except never cause a runtime exception.
   * <p>
   * If the resource is not found, the key will be returned instead
   * 
   * @param strBundle Bundle name.
   * @param key Bundle key.
   * @return The localized string or the key if not found.
   */
  public static String getSafeBundleString(String strBundle, String key)
  {
    try
    {
      return getBundleString(strBundle,  key);
    }
    catch(Throwable t)
    {
      // Rethrows ThreadDeath through ExceptionUtil so that only other failures are turned into the
      // key fallback.
      ExceptionUtil.checkForThreadDeath(t);
      return key;
    }
  }


  /**
   * Get bundle resource.
   * 
   * @param strBundle The bundle name.
   * @return The bundle object.
   */
  public static BbResourceBundle getBundle( String strBundle ) {
    return BundleManagerFactory.getInstance().getBundle( strBundle );
  }

  /**
   * Get bundle string.
   * 
   * @param strBundle Bundle name.
   * @param key Bundle key.
   * @return The localized string.
   */
  public static String getBundleString(String strBundle, String key) {
    // An empty or null key is returned as is, without looking up a bundle.
    if (StringUtil.isEmpty(key)) {
      return key;
    }
    
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(strBundle);
    return bundle.getStringWithDefault(key);
  }

  /**
   * Try to get string from bundle. I.e. same as {@link #getBundleString} except
   * that no exception is thrown on an invalid bundle or string
   * 
   * @param strBundle   Bundle name.
   * @param key         Bundle key.
   * @param locale      Language locale.
   * @return            The string if found, or key if not found
   */
  public static String getSafeBundleString(String strBundle,
      String key,
      String locale)
  {
    try
    {
      return getBundleString(strBundle, key, locale);
    }
    catch(Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      return key;
    }
  }

  /**
   * Get localized bundle string.
   * 
   * @param strBundle Bundle name.
   * @param key Bundle key.
   * @param locale Language locale.
   * @return The localized string.
   */
  public static String getBundleString(String strBundle, String key, String locale) {
    if (StringUtil.isEmpty(key)) {
      return key;
    }
    
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(strBundle, locale);
    return bundle.getStringWithDefault(key);
  }

  /**
   * Try to get string from bundle. I.e. same as {@link #getBundleString} except
   * that no exception is thrown on an invalid bundle or string
   * 
   * @param strBundle   Bundle name.
   * @param key         Bundle key.
   * @param pluginId    Plugin ID.
   * @return  The string if found, or key if not found
   */
  public static String getSafeBundleString(
      String strBundle,
      String key,
      Id pluginId)
  {
    try
    {
      return getBundleString(strBundle, key, pluginId);
    }
    catch(Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      return key;
    }
  }

  /**
   * Get plugin string.
   * 
   * @param strBundle Bundle name.
   * @param key Bundle key.
   * @param pluginId Plugin ID.
   * @return The localized string.
   */
  public static String getBundleString( String strBundle, String key, Id pluginId ) {
    if (StringUtil.isEmpty(key)) {
      return key;
    }

    BbResourceBundle bundle;
    // A plugin id takes precedence, and strBundle is then ignored.
    if ( null != pluginId ) {
      bundle = BundleManagerFactory.getInstance().getPluginBundle( pluginId );
    } else {
      bundle = BundleManagerFactory.getInstance().getBundle(strBundle);
    }

    return bundle.getStringWithDefault(key);
  }

  /**
   * Get tool string.
   * 
   * @param key Bundle key.
   * @param proxyToolId Proxy tool ID.
   * @return The localized string.
   */
  public static String getBundleString( String key, Id proxyToolId )
  {
    if ( null == proxyToolId || StringUtil.isEmpty(key))
    {
      return key;
    }
    
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getProxyToolBundle( proxyToolId );
    
    // A missing proxy tool bundle yields the key, not an exception.
    if ( null == bundle )
    {
      return key;
    }

    return bundle.getStringWithDefault(key);
  }


  /**
   * Get localized string while honoring course/organization service levels.
   * 
   * @param strBundle Bundle name.
   * @param key String key (.org, .course or .crsorg will be added depending on service level).
   * @return The localized string.
   */
  public static String getServiceBundleString(String strBundle, String key)
  {
    Course crs = ContextManagerFactory.getInstance().getContext().getCourse();
    Optional<Course.ServiceLevel> serviceLevel = Optional.fromNullable((null == crs) ? null : crs.getServiceLevelType());
    return getServiceBundleString(strBundle, key, serviceLevel);
 }

  /**
   * Get localized string while honoring course/organization service levels. Provided for reuse by services with course
   * context.
   * 
   * @param strBundle Bundle name.
   * @param key String key (.org, .course or .crsorg will be added depending on service level).
   * @param serviceLevel {@code Course.ServiceLevel} to lookup.
   * @return The localized string.
   */
  public static String getServiceBundleString(String strBundle, String key, Optional<Course.ServiceLevel> serviceLevel)
  {
    String msg = getBundleString(strBundle, key);
    // Only messages containing the service level token get a variant key; others are returned
    // as-is without a second lookup.
    if (!msg.contains("@X@course.service_level_label"))
    {
      return msg;
    }
    
    // For example key "a.b" becomes "a.b.org" for a COMMUNITY course or "a.b.course" for any other
    // level.
    String basekey = key;
    if (serviceLevel.isPresent())
    {
      if (serviceLevel.get() == Course.ServiceLevel.COMMUNITY)
      {
        key = basekey + ".org";
      }
      else
      {
        key = basekey + ".course";
      }
      return getBundleString(strBundle, key);
    }
    else
    {
      // With no course, the suffix depends on licensing: ".crsorg" if any community or portal
      // component is licensed, else ".course".
      LicenseManager licenseMgr = LicenseManagerFactory.getInstance();
      if (licenseMgr.isLicensed(LicenseComponent.ENTERPRISE_COMMUNITY) 
          || licenseMgr.isLicensed(LicenseComponent.ENTERPRISE_PORTAL)
          || licenseMgr.isLicensed(LicenseComponent.STANDALONE_PORTAL))
        key = basekey + ".crsorg";
      else
        key = basekey + ".course"; 
    
      String newmsg = getBundleString(strBundle, key);
      // A lookup returning the key itself is taken as "not found", so the original tokenized
      // message is kept.
      if ( !newmsg.equals(key) )
      {
        return newmsg;
      }
    }
    // no alternate key, just return the localized message with the service token
    return msg;
  }

  /**
   * Retrieves embedded string.
   * <p/>
   * Embedded strings look like: |bundleName|bundleKey|arg,arg,arg|
   * <ul>
   * <li>bundleName, required</li>
   * <li>bundleKey, required</li>
   * <li>arguments, optional.</li>
   * </ul>
   * 
   * @param value String to parse.
   * @return The localized variable string (or original argument if not valid format, or class
   *         bundle not found, or bundle key not found).
   * @see #getBundleString(String strBundle, String key)
   */
  public static String getEmbeddedBundleString( String value )
  {
    return getEmbeddedBundleString( value, null );
  }

  /**
   * Retrieves embedded string using the given locale.
   * @param value String to parse.
   * @param locale Language locale.
   * @return The localized variable string, or the original argument if it cannot be resolved.
   */
  public static String getEmbeddedBundleString( String value, String locale )
  {
    if ( StringUtil.isEmpty( value ) )
    {
      return value;
    }
    if ( !value.contains( "|" ) )
    {
      return value;
    }

    // Consecutive "|" separators yield no empty tokens, so "||a|b|" still parses as bundle "a" and
    // key "b". Tokens after the third are ignored.
    StringTokenizer tkn = new StringTokenizer( value, "|" );
    int tokenCnt = tkn.countTokens();
    if ( tokenCnt < 2 )
    {
      return value;
    }

    String strBundle = tkn.nextToken();
    // Bundle names over 50 characters are rejected and the input is returned unchanged, so
    // ordinary text containing pipes is not treated as a bundle lookup.
    if ( strBundle.length() > MAX_BUNDLE_NAME_LEN )
    {
      return value;
    }
    String key = tkn.nextToken();
    String[] args = null;
    if ( tokenCnt > 2 )
    {
      String txt = tkn.nextToken();
      // For example "x,y" becomes two arguments; an argument cannot itself contain a comma.
      args = txt.split( "," );
    }

    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle( strBundle, locale );
    if ( null == bundle )
    {
      return value;
    }
    // This lookup only tests that the key exists; when arguments are present the string is fetched
    // again with them substituted.
    String str = bundle.getString( key, true );
    if ( null == str )
    {
      return value;
    }
    if ( null != args )
    {
      return bundle.getString( key, args );
    }
    else
    {
      return str;
    }
  }

  /**
   * Check if given context represents embedded course context, e.g. tab from main page.
   * 
   * @param ctx The context to check.
   * @return true if course context is embedded, false otherwise.
   */
  public static boolean hasEmbeddedCourseContext( Context ctx )
  {
    String queryString = (String)ctx.getAttribute( "query.string" );
    String courseId = UrlUtil.getRequestParameter( queryString, "course_id" );
    return StringUtil.notEmpty( courseId );
  }


  private final static GetString<String> THIS_GETTER = new GetString<String>() {
    public String get(String str) {
      return str;
    }
  };

  /**
   * Sort list of strings using current locale.
   * 
   * @param listToSort List of strings to sort.
   * @param asc true to sort in ascending order, false for descending order.
   */
  public static void localeSort(List<String> listToSort, boolean asc)
  {
    localeSort(listToSort, THIS_GETTER, asc);
  }

  /**
   * Sort list of objects of type T using current locale and utility to retrieve string from object
   * of type T.
   * 
   * @param listToSort List of objects to sort.
   * @param stringGetter Utility to retrieve string from object of type T.
   * @param asc true to sort in ascending order, false for descending order.
   */
  public static <T> void localeSort(List<T> listToSort, final GetString<T> stringGetter, final boolean asc)
  {
    final Collator collator = getStringCollator();
    // Collation keys are cached per string for the length of one sort, so each distinct string is
    // keyed once rather than on every comparison; null strings share the key for "".
    final Map<String, CollationKey> stringToKey = new HashMap<String, CollationKey>(listToSort.size());
    Comparator<T> comparator = new Comparator<T>()
    {
      public int compare(T arg0, T arg1)
      {
        String s0 = stringGetter.get(arg0);
        if (null == s0)
        {
          s0 = "";
        }
        String s1 = stringGetter.get(arg1);
        if (null == s1)
        {
          s1 = "";
        }
        
        CollationKey k0 = stringToKey.get(s0);
        if (null == k0)
        {
          k0 = collator.getCollationKey(s0);
          stringToKey.put(s0, k0);
        }
        
        CollationKey k1 = stringToKey.get(s1);
        if (null == k1)
        {
          k1 = collator.getCollationKey(s1);
          stringToKey.put(s1, k1);
        }
        
        // Descending order swaps the operands instead of negating, so it stays correct for any
        // compareTo result.
        return asc ? k0.compareTo(k1) : k1.compareTo(k0);
      }
    };

    Collections.sort(listToSort, comparator);
  }

  /**
   * Retrieves the current context.
   * 
   * @return The current context.
   */
  private static Context getContext()
  {
    return ContextManagerHolder.CONTEXT_MANAGER.getContext();
  }

  /**
   * Negotiate session locale.
   * 
   * @param queryString The request query string.
   * @return The negotiated locale.
   */
  public static BbLocale negotiateLocale(
      final String queryString)
  {
    Supplier<BbLocale> supplier = () -> {
      return renegotiateLocale(queryString);
    };

    // The result is cached per query string through ContextCachingLoader, so renegotiation only
    // runs when no cached locale exists for this query string.
    return ContextCachingLoader.getCachedObject(
        BbLocale.class,
        "LocalizationUtil", 
        "locale", 
        queryString, 
        supplier);
  }
  
  /**
   * Renegotiate locale.
   * 
   * @param queryString The query string.
   * @return The re-negotiated locale.
   */
  private static BbLocale renegotiateLocale(String queryString)
  {
    try
    {
      // Runs the negotiation with this class's own privileges; a PrivilegedActionException also
      // falls back to the default locale.
      return AccessController.doPrivileged( new PrivilegedExceptionAction<BbLocale>()
      {
        @Override
        public BbLocale run() 
        {
          // A context attribute works as a re-entry guard: if locale negotiation is already
          // running on this context (for example a lookup below asks for the current locale
          // again), the inner call gets the default locale instead of recursing.
          Context ctx = getContext();
          if ( null != ctx.getAttribute( LOCALE_LOCK ) )
          {
            return LocaleManagerFactory.getInstance().getDefaultLocale();
          }
          
          // Set before any lookup below so that nested negotiation triggered by those lookups sees
          // the guard.
          ctx.setAttribute( LOCALE_LOCK, "Y" );
          
          try
          {
            String courseId = extractCourseId(queryString);
            
            BbLocale userLocale = null;
            if ( ctx.hasRequestContext() && ( null != ctx.getGuestSessionLocale() ) )
            {
              userLocale = getLocale( ctx.getGuestSessionLocale() );
            }
    
            // A non-guest user's own locale overrides the guest session locale set just above, so
            // the order of these two checks decides which wins.
            if ( ctx.hasUserContext() && !ctx.getUser().isGuest() )
            {
              userLocale = getLocale( ctx.getLocale( ) );
            }
            
            // With no course in context and no course_id in the request, only the user locale
            // matters; it is used only if it is both available and enabled for users.
            if ( !ctx.hasCourseContext() && StringUtil.isEmpty( courseId ) )
            {
              if ( (null != userLocale) && userLocale.getIsAvailable() && userLocale.getIsUserEnabled() ){
                return userLocale;
              }
              else
              {
                return LocaleManagerFactory.getInstance().getDefaultLocale();
              }
            }
            
            // This branch runs when the context course differs from the course_id in the request,
            // including when courseId is null; the course from context is used, not the one named
            // in the request.
            if ((ctx.hasCourseContext())
                && !(ctx.getCourseId().toExternalString().equals(courseId)))
            {
              Course crs = null;
              // From the admin panel the course locale is not consulted, so courseLocale stays
              // null and the user or default locale is chosen.
              if (ctx.getContextOverride() != Context.OverrideType.ADMIN_PANEL )
              {
                crs = ctx.getCourse();
              }
              BbLocale courseLocale = null;
              if (null != crs)
              {
                courseLocale = getLocale(crs.getLocale());
              }
              // Reads the course from context directly, so this still needs a course even when crs
              // was left null for the admin panel.
              boolean isFull = (ctx.getCourse().getServiceLevelType() == Course.ServiceLevel.FULL);
              
              return negotiateLocale(courseLocale, userLocale, isFull, ctx
                  .getCourse().getIsLocaleEnforced());
            }
            
            // Reached either without a course in context or when the request names the same course
            // as the context; the course is reloaded from the database by its external id.
            Id crsId = Id.generateId(Course.DATA_TYPE, courseId);
            Course crs = CourseDbLoader.Default.getInstance()
                .loadById(crsId);
            
            BbLocale courseLocale = getLocale(crs.getLocale());
            // An unresolved course locale falls back to the user locale when usable, else the
            // default; the same rule as in negotiateLocale below.
            if (null == courseLocale)
            {
              if (null == userLocale)
              {
                return LocaleManagerFactory.getInstance().getDefaultLocale();
              } else if (userLocale.getIsAvailable()
                  && userLocale.getIsUserEnabled())
              {
                return userLocale;
              } else
              {
                return LocaleManagerFactory.getInstance().getDefaultLocale();
              }
            }
            
            boolean isFull = (crs.getServiceLevelType() == Course.ServiceLevel.FULL);
            // The admin panel override suppresses the course locale here as well, leaving the user
            // or default locale.
            if ( ( ctx.getContextOverride() != Context.OverrideType.ADMIN_PANEL ) && isCourseLocaleNeeded(
                courseLocale, userLocale, isFull, crs.getIsLocaleEnforced()) )
            {
              return courseLocale;
            }
            
            if (null == userLocale)
            {
              return LocaleManagerFactory.getInstance().getDefaultLocale();
            } else if (userLocale.getIsAvailable()
                && userLocale.getIsUserEnabled())
            {
              return userLocale;
            } else
            {
              return LocaleManagerFactory.getInstance().getDefaultLocale();
            }
    
          }
          // for any locale resolution error, return default locale
          catch (Exception e1)
          {
            LogServiceFactory.getInstance().logDebug( "negotiateLocale", e1 );
          }
          finally 
          {
            // The guard must be cleared on every exit, including early returns and exceptions, or
            // later negotiations on the same context would always fall back to the default locale.
            ctx.removeAttribute( LOCALE_LOCK );
          }

          return LocaleManagerFactory.getInstance().getDefaultLocale();
      
        }
      });
    }
    catch ( PrivilegedActionException e )
    {
      return LocaleManagerFactory.getInstance().getDefaultLocale();
    }
    
  }

  /**
   * Negotiates from the course alone with no user locale, so a usable course locale wins even when
   * not enforced; a null course gives the default locale.
   */
  public static BbLocale negotiateCourseLocale( Course crs )
  {
    if ( null != crs )
    {
      BbLocale courseLocale = getLocale( crs.getLocale() );
      boolean isFull = ( crs.getServiceLevelType() == Course.ServiceLevel.FULL );
      return negotiateLocale( courseLocale, null, isFull, crs.getIsLocaleEnforced() );
    }
    return LocaleManagerFactory.getInstance().getDefaultLocale();
  }
  
  /**
   * The course locale wins only if it is available, is either enforced or the user has no locale
   * of their own, and is enabled for the course's kind: full courses check the course flag, other
   * service levels the organization flag.
   */
  private static boolean isCourseLocaleNeeded( BbLocale courseLocale, BbLocale userLocale, boolean bIsCourse, boolean bLocaleEnforced )
  {
    boolean courseEnabled = bIsCourse && courseLocale.getIsCourseEnabled();
    boolean orgEnabled = !bIsCourse && courseLocale.getIsOrganizationEnabled();
    return courseLocale.getIsAvailable()
    && ( bLocaleEnforced || ( null == userLocale ) )
    && ( courseEnabled || orgEnabled );
  }
  
  /**
   * Looks for course_id first in the query string itself, then inside a nested "url" parameter;
   * returns null when neither yields a non-empty value.
   */
  private static String extractCourseId(String queryString)
  {
    if (StringUtil.isEmpty(queryString))
    {
      return null;
    }
    String courseId = UrlUtil.getRequestParameter(queryString, "course_id");
    if (StringUtil.notEmpty(courseId))
    {
      return courseId;
    }

    String url = UrlUtil.getRequestParameter(queryString, "url");
    courseId = UrlUtil.getRequestParameter(url, "course_id");
    if (StringUtil.notEmpty(courseId))
    {
      return courseId;
    }
    return null;
  }

  /**
   * Precedence: an applicable course locale, then an available and user-enabled user locale, then
   * the system default. A null course locale skips straight to the user check.
   */
  private static BbLocale negotiateLocale(
      BbLocale courseLocale,
      BbLocale userLocale, boolean bIsCourse, boolean bIsLocaleEnforced
      )
  {
    if ( null == courseLocale )
    {
      if ( null == userLocale )
      {
        return LocaleManagerFactory.getInstance().getDefaultLocale();
      }
      else if ( userLocale.getIsAvailable() && userLocale.getIsUserEnabled() )
      {
        return userLocale;
      }
      else
      {
        return LocaleManagerFactory.getInstance().getDefaultLocale();

      }

    }

    if ( isCourseLocaleNeeded( courseLocale, userLocale, bIsCourse, bIsLocaleEnforced ) )
    {
      return courseLocale;
    }

    if ( null == userLocale )
    {
      return  LocaleManagerFactory.getInstance().getDefaultLocale();
    }
    else if ( userLocale.getIsAvailable() && userLocale.getIsUserEnabled() )
    {
      return  userLocale;
    }
    else
   {
      return  LocaleManagerFactory.getInstance().getDefaultLocale();

    }

 }
  
  
  /**
   * Parse string as float.
   *
   * @param str String to parse.
   * @return The float value.
   * @throws NumberFormatException
   */
  public static synchronized float parseNumberAsFloat( String str )
  {
    return getLocale().parseNumberAsFloat( str );
  }
  


  public static String getDirAttribute()
  {
    // Right-to-left locales get a leading and trailing space around the attribute so it can be
    // inserted directly into a tag.
    return getLocale().getIsLeftToRight() ? "" : " dir=\"rtl\" ";
  }


  public static BbLocale getLocale()
  {
    return LocaleManagerFactory.getInstance().getLocale();
  }
  
  
  /**
   * Returns null for a null-like name or for any lookup failure, so callers treat an unknown
   * locale the same as no locale.
   */
  private static BbLocale getLocale(String strLocale)
  {
    if ( RequestUtil.isNull( strLocale ) )
    {
      return null;
    }
    try
    {
      return LocaleManagerFactory.getInstance().getLocale( strLocale );
    }
    catch ( Exception ignore )
    {
      return null;
    }
  }
 
  /**
   * Holder for context manager instance.
   * 
   */
  private static final class ContextManagerHolder
  {

    /**
     * Holder class defers fetching the context manager until the first negotiation needs it.
     */
    private final static ContextManager CONTEXT_MANAGER = getContextManager();

    private final static ContextManager getContextManager()
    {
      return ContextManagerFactory.getInstance();
    }

  }

  /**
   * Normalize string for locale sensitive string comparison.
   * 
   * @param str String to normalize.
   * @return Normalized string.
   */
  private static final String normalize(String str)
  {
    return normalize(str, false, null);
  }

  /**
   * Normalize string for locale sensitive string comparison.
   * 
   * @param str String to normalize.
   * @param ignoreCase true to ignore case, false to keep case.
   * @param locale Language locale.
   * @return Normalized string.
   */
  private static final String normalize(String str, boolean ignoreCase, Locale locale)
  {
    // Null sorts as the empty string, so null and "" compare as equal.
    if (null == str)
    {
      str = "";
    }
    else
    {
      if (ignoreCase)
      {
        if (null == locale)
        {
          locale = getLocale().getLocaleObject();
        }
        str = str.toLowerCase(locale);
      }

      // Spaces become underscores before collating, so spaces are not skipped by collators that
      // ignore them. For example "a b" and "ab" then compare as different.
      str = str.replace(' ', '_');
    }
    return str;
  }
}
