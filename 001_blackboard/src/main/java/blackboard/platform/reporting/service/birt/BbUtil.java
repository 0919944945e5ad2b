package blackboard.platform.reporting.service.birt;

import blackboard.base.NestedRuntimeException;
import blackboard.persist.DataType;
import blackboard.persist.PersistenceException;
import blackboard.platform.alignments.AlignmentServiceExtension;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.SessionFileManager;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.reporting.ParameterizedReport;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.service.RaterStatisticCalculator;
import blackboard.platform.reporting.service.RaterStatisticCalculatorFactory;
import blackboard.platform.reporting.service.ReportDefinitionDbLoader;
import blackboard.platform.session.impl.BbSessionImpl;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.io.File;
import java.math.BigDecimal;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.birt.report.engine.api.IParameterSelectionChoice;

/**
 * Utility functions and dynamic parameter data provider for BIRT Report Facade class.
 */
public class BbUtil
{

  /**
   * Context attribute key under which the report session key is stored.
   */
  public static final String REPORT_SESSION_KEY = "report.session.key";

  
  // ===== Private =====
  private static final String HTML = "HTML";
  private static final String FORMAT_STR = "formatStr";
  private static final String SUBMIT = "Submit";
  private static final String TOP_SUBMIT = "top_Submit";
  private static final String REPORT_TYPE = "report_type"; 
  private static final String REPORT_DEF_ID = "report_def_id";
  private static final String RUN = "Run";
  private static final String COMMAND = "command"; 
  private static final String ALIGNMENT_EXTENSION_POINT =  "blackboard.platform.alignmentServiceExtension";

  // ===== Variables ======
  private static final Log LOG = LogServiceFactory.getInstance();
  /**
   * SimpleDateFormat is not thread-safe and this instance is static, so every use below locks on
   * it.
   */
  private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); //not local specific;
  private final BbLocale _locale;
  private final ParameterizedReport _pReport;
  private String _reportSubDirName;
  /**
   * This is per instance and not synchronized, so one BbUtil should not be shared across threads
   * that translate content types.
   */
  private TranslatedStringCache _translatedStringCache = new TranslatedStringCache();

    /**
     * An LRU cache of Translated String
     */
  private static class TranslatedStringCache extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;
    private static final int SIZELIMIT = 100;
    protected TranslatedStringCache() {
      // The true access-order flag makes get() move an entry to the newest position, so eviction
      // drops the least recently used entry, not the oldest inserted.
      super(SIZELIMIT,75f,true);
    }

    protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
      // Evicts after each put once the cache passes 100 entries, so it never holds more than 100.
      return size() > SIZELIMIT;
    }
  }

  private static final int WEEK_DAY_COUNT = 7;
  private static final BundleManager bundleMgr = BundleManagerFactory.getInstance();
  private static final BbResourceBundle _commonBundle = bundleMgr.getBundle("common");

  /**
   * Constructor.
   * 
   * @param locale <code>BbLocale</code>
   * @param pReport <code>ParameterizedReport</code>
   * @param outputDir The base directory of the current report output. This may be null if this BbUtil is used for
   * processing only the report parameters.
   */
  public BbUtil(final BbLocale locale, final ParameterizedReport pReport, final File outputDir)
  {
    _locale = locale;
    _pReport = pReport;
    if (outputDir != null)
    {
      // Only the last path element is kept, e.g. "/tmp/out/run42" gives "run42". It stays null
      // when there is no output directory.
      _reportSubDirName = FileUtil.getFileName(outputDir.getPath());
    }
  }


  /**
   * translate text based on the English label name. If there are
   * parameters localization strings, for example label{param0}
   * @param bundle <code>key</code>
   * @param key label name
   * @return String text - translated label
   */
  public String translate(final String bundle, final Object key)
  {
    if (key == null)
    {
      return "";
    }
    try
    {
      // The bundle lookup runs with this class's own permissions, not those of the calling report
      // code.
      return (String)AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        public Object run()
        {
          return LocalizationUtil.getSafeBundleString(bundle, String.valueOf(key));
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      // If the lookup fails, the key itself is returned, so callers always get some text.
      return String.valueOf(key);
    }
  }
  
  
  /**
   * Translates the label name into a locale-specific label name. If the label name is empty, 
   * the default label name is used instead.
   * 
   * @param bundle <code>key</code>
   * @param key label name
   * @param defaultKey default label name
   * @return text - translated local-specific label name
   */
  public String translate(final String bundle, Object key, final Object defaultKey)
  {
    // A null key becomes the string "null" here, so it is not treated as empty and the default is
    // not used.
    if (StringUtil.isEmpty(String.valueOf(key)))
    {
      key = defaultKey;
    }
    return translate(bundle, key);
  }  
  

  /**
   * Formats <code>value</code> according to the default pattern specific to 
   * the current locale.
   * 
   * @param value label name 
   */
  public String format(final Object value)
  {
    return String.valueOf(formatValue(value));
  }

  /**
   * Format a string that contains a message pattern. The value may be an array to substitute 
   * for multiple parameters.
   * 
   * @param key The original string (the message pattern)
   * @param value A value or array of values to substitute for the pattern's parameters.
   */
  public String format(String key, Object value)
  {
    return formatMessage(key, value);
  }

  /**
   * Format a string that contains a message pattern. This method will use the registered BbResourceBundles to translate
   * the string. The value may be an array to substitute for multiple parameters.
   * 
   * @param bundle The name of the bundle
   * @param key The original string (the message pattern)
   * @param value A value or array of values to substitute for the pattern's parameters.
   */
  public String format(final String bundle, final Object key, final Object value)
  {
    String msg = translate(bundle, key);
    return formatMessage(msg, value);
  }


  /**
   * Constructs the report URL, using the report name key string as well as the set of parameter-value
   * pairs, as retrieved through BIRT Report's API.
   * @param reportNameKey the report name key
   * @param parameters the set of parameter-value pairs
   * @return String the constructed report URL, for Course Management Report Center
   * @deprecated use {@link #createReportUrl(String, Collection)}
   */
  @Deprecated
  public String ceateReportUrl(final String reportNameKey, final Collection<IParameterSelectionChoice> parameters)
  {
    return createReportUrl(reportNameKey, parameters);
  }

  /**
   * Constructs the report URL, using the report name key string as well as the set of parameter-value
   * pairs, as retrieved through BIRT Report's API.
   * @param reportNameKey the report name key
   * @param parameters the set of parameter-value pairs
   * @return String the constructed report URL, for Course Management Report Center, or null if there is
   * no report request to build it from
   */
  public String createReportUrl(final String reportNameKey, final Collection<IParameterSelectionChoice> parameters)
  {
    // Without a servlet path there is no web request to base a URL on, so null is returned, for
    // example during offline runs.
    if (_pReport != null && _pReport.getServletPath() != null)
    {
      String url = _pReport.getRequestURL();

      try
      {
        // construction of the URL we need is as follows:
        // base url
        url = UrlUtil.addParameterToUrl(url, COMMAND, RUN, false);

        // A missing definition here would fail on getId(). Persistence errors are rethrown
        // unchecked so the report run stops.
        final ReportDefinition rptDef = ReportDefinitionDbLoader.Default.getInstance().loadByName(reportNameKey, null);
        url = UrlUtil.addParameterToUrl(url, REPORT_DEF_ID, rptDef.getId().getExternalString(), true);
        final String reportType = _pReport.getReportType();
        url = UrlUtil.addParameterToUrl(url, REPORT_TYPE, reportType, true);
        url = UrlUtil.addParameterToUrl(url, TOP_SUBMIT, SUBMIT, true);
        url = UrlUtil.addParameterToUrl(url, FORMAT_STR, HTML, true);

        // each paramter
        for(final IParameterSelectionChoice param : parameters)
        {
          // Each parameter value must be a String, or this cast throws ClassCastException.
          final String strValue = (String)param.getValue();
          url = UrlUtil.addParameterToUrl(url, param.getLabel(), strValue, true);
        }
        return url;
      }
      catch (final PersistenceException e)
      {
        LOG.logDebug(e.getMessage(), e);
        throw new RuntimeException(e);
      }
    }
    return null;
  }

  /**
   * Returns the subdirectory name into which the report is generated.
   *
   * @return String The subdirectory name.
   */
  public String getReportSubDirName()
  {
    return _reportSubDirName;
  }

  /**
   * Formats the String specified by <code>msg</code> using the specified <code>value</code>.
   * <code>value</code> may be an array in the case where there are multiple variables in that String.
   *
   * @param msg the message pattern; returned unchanged if formatting fails
   * @param value The object to format, may be an array.
   */
  private String formatMessage(String msg, Object value)
  {
    try
    {
     // Arguments are locale-formatted before substitution, so dates and numbers appear in the
     // user's locale.
     return MessageFormat.format(msg, formatValues(value));
    }
    catch (Throwable t)
    {
      // ThreadDeath is passed on; any other failure is only logged at debug level, and the raw
      // pattern is returned.
      ExceptionUtil.checkForThreadDeath(t);
      LOG.logDebug(t.getMessage(), t);
    }
    return msg;
  }


  /**
   * Formats the specified Object, or each element if it is an array, and returns the
   * results as an array of message arguments.
   *
   * @param value The object to format, may be an array.
   */
  private Object[] formatValues(Object value)
  {
    Object[] ret;
    // A primitive array passes isArray but fails the Object[] cast. That error is caught in
    // formatMessage, which then returns the raw pattern.
    if (value != null && value.getClass().isArray())
    {
      Object[] values = (Object[])value;
      ret = new Object[values.length];
      for (int i = 0; i < values.length; i++)
      {
        ret[i] = formatValue(values[i]);
      }
    }
    else
    {
      ret = new Object[1];
      ret[0] = formatValue(value);
    }
    return ret;
  }


  /**
   * Formats the specified Object. Dates and numbers are formatted by the BbLocale
   * class when a locale is available; null becomes an empty string and any other
   * value is returned unchanged.
   *
   * @param value The object to format.
   */
  private Object formatValue(Object value)
  {
    if (value == null)
    {
      return "";
    }
    else if (_locale != null)
    {
      if (value instanceof Date)
      {
        return _locale.formatDate((Date)value);
      }
      else if (value instanceof Number)
      {
        Number number = (Number)value;
        // The value goes through double, so very large longs or high-precision BigDecimals can
        // lose digits before formatting.
        BigDecimal bgNumber = BigDecimal.valueOf(number.doubleValue());
        return _locale.formatNumber(bgNumber);
      }
    }
    // Without a locale, dates and numbers are returned unformatted, and MessageFormat then applies
    // its own default formatting.
    return value;
  }

  /**
   * Iterates <code>inDate</code> by <code>incrementValue</code> days.
   *
   * @param inDate The date to increment, or null for current date.
   * @param incrementValue The number of days to increment.
   */
  public String incrementDateParameter(java.sql.Date inDate, int incrementValue)
  {
    final java.util.Date jDate;
    if(inDate != null)
    {
      // The calendar uses the JVM default time zone, so the returned day reflects that zone.
      jDate = new java.util.Date(inDate.getTime());
    }
    else
    {
      jDate = new java.util.Date();
    }
    final Calendar cal = new GregorianCalendar();
    cal.setTime(jDate);
    // A negative incrementValue moves back in time, e.g. 2024-03-01 with -1 gives 2024-02-29.
    cal.add(Calendar.DATE, incrementValue);
    synchronized(sdf)
    {
      return sdf.format(cal.getTime());
    }
  }


  /**
   * Formats <code>inDate</code> with the fixed yyyy-MM-dd pattern.
   * 
   * @param inDate the date to format, may be null
   */
  public String formatDate(final java.sql.Date inDate)
  {
    if (inDate == null)
    {
      return null;
    }
    synchronized(sdf)
    {
      return sdf.format(inDate);
    }
  }

  /**
   * Formats <code>inDate</code> according to the short pattern specific to 
   * the current locale.
   *
   * @param inDate the date to format, may be null
   */
  public String formatShortDate(java.sql.Date inDate)
  {
    if (inDate == null)
    {
      return null;
    }
    // This assumes a locale was given; a BbUtil built without one throws NullPointerException here
    // for a non-null date.
    return _locale.formatDate(inDate, BbLocale.Date.SHORT);
  }

  /**
   * Translates the Content Type label name into a locale-specific label name, by potentially
   * delegating to the alignment service extension. If this method fails to translate the type
   * name, then it defaults to the English name.
   * 
   * @param typeLabel The English content type name 
   * 
   * @return text - translated local-specific label name
   */
  public String translateContentType(final String typeLabel)
  {
    String translatedTypeName = translate("lrn_standard_reports", typeLabel);
    
    // A result that differs from the label is taken as a bundle hit. A missing key comes back as
    // the label itself, which then falls through to the extensions.
    if(!translatedTypeName.equals(typeLabel))
    {
      return translatedTypeName;
    }
    
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    // The key includes the locale, so one label can hold a separate translation in the cache for
    // each locale.
    String cacheKey = typeLabel + locale.getLocale();
    translatedTypeName = _translatedStringCache.get(cacheKey);
    if (translatedTypeName != null)
    {
      return translatedTypeName;
    }

    Collection<AlignmentServiceExtension> extensions = ExtensionRegistryFactory.getInstance().getExtensions(ALIGNMENT_EXTENSION_POINT);
    Iterator<AlignmentServiceExtension> it = extensions.iterator();
    AlignmentServiceExtension extension;
    
    while(it.hasNext())
    {
      extension = it.next();
      DataType[] supportedDataTypes = extension.getSupportedDataTypes();
      
      for (DataType type : supportedDataTypes)
      {
        // DataTypes are matched by their toString value. The first extension that gives a non-null
        // translation wins, and extensions are tried in registry order.
        if(type.toString().equals(typeLabel))
        {
          translatedTypeName = extension.translateContentType(type);
          if(translatedTypeName != null)
          {
            _translatedStringCache.put(cacheKey, translatedTypeName);
            return translatedTypeName;
          }
        }
      }
    }
    
    // fallback to English
    return typeLabel;
  }

  /**
   * Create a URL for a session-scoped file based on its path on disk. Subject to restrictions about what scopes and
   * inputs are allowed in the ResourceUtil class.
   *
   * @param path a path to the file; its parent directory name and file name are used to build the URL
   *
   * @return the full URL of the file.
   *
   * @throws IllegalArgumentException if the input path was an empty or null string.
   * @throws NestedRuntimeException if the URL could not be generated.
   */
  public String createUrlForSessionPath(String path)
  {
    // Null or empty paths are rejected before any file lookup, as the javadoc states.
    if (StringUtil.isEmpty(path))
    {
      throw new IllegalArgumentException(path);
    }

    File localFile = new File(FileUtil.formatPath(path));

    SessionFileManager mgr = (SessionFileManager)FileSystemServiceFactory.getInstance().getFileManager(BbSessionImpl.DATA_TYPE);

    try
    {
      // Only the parent directory name and file name go into the URL, under the report session key
      // stored in the current context.
      String relativePath = ResourceUtil.normalizeResourceLocation(mgr.getWebRootDirectory(),
          (String)ContextManagerFactory.getInstance().getContext().getAttribute(BbUtil.REPORT_SESSION_KEY),
          localFile.getParentFile().getName(), localFile.getName());
      return UrlUtil.calculateFullUrl(relativePath, _pReport.getServerName());
    }
    catch (Exception e)
    {
      String msg = String.format("Failure generating session path for [%s]", path);
      throw new NestedRuntimeException(msg, e);
    }
  }

  /**
   * Get the locale-specific day the week starts on.
   */
  public static int getFirstDayOfWeek()
  {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    BbResourceBundle localeBundle = bundleMgr.getBundle("LocaleSettings", locale.getLocale());
    String firstDayOfWeek = localeBundle.getString("LOCALE_SETTINGS.FIRST_DAY_OF_WEEK.03207");
    // Throws NumberFormatException if the bundle value is not an integer.
    return Integer.valueOf(firstDayOfWeek);
  }

  /**
   * Get the locale-specific short names for the 7 days of the week.
   */
  public static String[] getShortWeekDays()
  {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    BbResourceBundle localeBundle = bundleMgr.getBundle("LocaleSettings", locale.getLocale());
    String days = localeBundle.getString("LOCALE_SETTINGS.DAY_SHORT.02097");
    StringTokenizer st = new StringTokenizer(days);
    // The bundle string must hold at most seven whitespace-separated tokens, or the loop overruns
    // the array. With fewer than seven, the remaining slots are null.
    String[] defaultDayNames =  new String[WEEK_DAY_COUNT];
    int j = 0;
    while (st.hasMoreTokens())
    {
      defaultDayNames[j] = st.nextToken();
      j++;
    }
    return defaultDayNames;
  }

  /**
   * Localize date for the current display locale
   * @param inputDate java.util.Date
   */
  public String localizeDate(Date inputDate)
  {
    return _locale.formatDate(inputDate);
  }

  /**
   * Formats a name using the current display locale
   * @param givenName First name in the name 
   * @param middleName (optional, may be null) Middle name 
   * @param familyName Last name of the name
   * @param title Title to use with name (e.g. Dr.)
   * @param otherName Other name
   * @param nameSuffix Suffix name for a name (e.g. Jr. or I).  
   * @param formattingStyle The style for the name (firstLast, lastFirst , lastFirstComma ) 
   */
  public String formatName(String givenName, String middleName, String familyName, String title, String otherName,
      String nameSuffix, String formattingStyle)
  {
    return _locale.formatName(givenName, middleName, familyName, title, otherName, nameSuffix, BbLocale.Name.fromFieldName(formattingStyle, BbLocale.Name.class));
  }

  /**
   * Formats a name using the current display locale with associated ID string
   * @param id An id identifying the user
   * @param givenName First name in the name 
   * @param middleName (optional, may be null) Middle name 
   * @param familyName Last name of the name
   * @param title Title to use with name (e.g. Dr.)
   * @param otherName Other name
   * @param nameSuffix Suffix name for a name (e.g. Jr. or I).  
   * @param formattingStyle The style for the name (firstLast, lastFirst , lastFirstComma ) 
   */
  public String formatNameWithId(String id, String givenName, String middleName, String familyName, String title, String otherName,
      String nameSuffix, String formattingStyle)
  {
    String name = _locale.formatName(givenName, middleName, familyName, title, otherName, nameSuffix, BbLocale.Name.fromFieldName(formattingStyle, BbLocale.Name.class));
    // The id is shown next to the formatted name according to the common "common.pair.paren"
    // pattern.
    return _commonBundle.getString("common.pair.paren", name, id);
  }

  /**
   * Get the column name of the fieldName used to sort by name using the current display locale
   */
  public String getNameFieldSortColumn()
  {
    return _locale.getNameFieldSort().getDatabaseColumn();
  }

  /**
   * The following method calculates the Krippendorff's alpha statistic, given
   * a matrix of cognitive levels.  The intended use is where a small group of raters rate
   * a series of questions with a categorical rating schema (like blooms).
   *
   * @param ratings A two dimensional array of ratings.  The index of the first dimension of 
   *                the array is the rater number.  The secod dimension is the question number.
   *                The value stored in the matrix [i][j] is the 0 based rating level assigned by
   *                rater i to question j.
   *
   * @return float value representing the alpha coeffecient calculated
   */
   public float calculateKrippendorffsAlpha(float[][] ratings)
   {
     // The calculator is looked up by name on every call; ratings[i][j] is rater i's 0-based level
     // for question j.
     RaterStatisticCalculator calculator = RaterStatisticCalculatorFactory.getInstance("KrippendorffsAlpha");
     return calculator.calculate(ratings);
   }

}
