package blackboard.platform.intl;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A locale installed on the platform (a language pack), with the formatting of dates, times, numbers
 * and names that goes with it.
 */
@PublicAPI
public class BbLocale implements Serializable
{
  private static final long serialVersionUID = 1L;

  /** Date styles. */
  public enum Date
  {
    SHORT(DateFormat.SHORT), MEDIUM(DateFormat.MEDIUM), LONG(DateFormat.LONG), FULL(DateFormat.FULL);

    private final int _style;

    Date(int style)
    {
      _style = style;
    }

    /** @return the matching java.text.DateFormat style */
    public int getStyle()
    {
      return _style;
    }
  }

  /** Time styles. */
  public enum Time
  {
    SHORT(DateFormat.SHORT), MEDIUM(DateFormat.MEDIUM), LONG(DateFormat.LONG), FULL(DateFormat.FULL);

    private final int _style;

    Time(int style)
    {
      _style = style;
    }

    /** @return the matching java.text.DateFormat style */
    public int getStyle()
    {
      return _style;
    }
  }

  /** Name styles. */
  public enum Name
  {
    /** Given and family name. */
    SHORT,
    /** Title, given, middle and family name and suffix. */
    LONG,
    /** The style used when none is asked for: given and family name. */
    DEFAULT,
    /** Given name, initial of the middle name and family name. */
    GIVEN_INITIAL_FAMILY_NAME;

    /**
     * Finds a style by its constant name, ignoring case (the form report designs name it by).
     * @throws IllegalArgumentException when no style has that name
     */
    public static Name fromFieldName(String fieldName, Class<Name> cls)
    {
      // Matching is case-insensitive, so "short" and "SHORT" both give SHORT.
      for (Name n : cls.getEnumConstants())
      {
        if (n.name().equalsIgnoreCase(fieldName))
        {
          return n;
        }
      }
      throw new IllegalArgumentException("No name style " + fieldName);
    }
  }

  /** The name field that lists of people sort by, with the users table column holding it. */
  public enum NameField
  {
    GIVEN_NAME("firstname"), FAMILY_NAME("lastname");

    private final String _databaseColumn;

    private NameField(String databaseColumn)
    {
      _databaseColumn = databaseColumn;
    }

    public String getDatabaseColumn()
    {
      return _databaseColumn;
    }
  }

  /** Calendar systems that a language pack may declare in its manifest (element calendar_type). */
  public static final class CalendarType extends blackboard.base.BbEnum
  {
    private static final long serialVersionUID = 1L;

    public static final CalendarType GREGORIAN = new CalendarType("GREGORIAN");
    public static final CalendarType HIJRI = new CalendarType("HIJRI");
    public static final CalendarType HEBREW = new CalendarType("HEBREW");
    public static final CalendarType THAI_BUDDHIST = new CalendarType("THAI_BUDDHIST");
    public static final CalendarType JAPANESE_IMPERIAL = new CalendarType("JAPANESE_IMPERIAL");

    private CalendarType(String name)
    {
      super(name);
    }

    /** @return the calendar type of the field name, or null for an unknown name */
    public static CalendarType fromFieldName(String name)
    {
      return (CalendarType) blackboard.base.BbEnum.fromFieldName(name, CalendarType.class, false);
    }
  }

  /**
   * A new instance defaults to en_US. Equality and hashing use only this code.
   */
  private String _locale = "en_US";
  private String _name;
  private boolean _isLeftToRight = true;
  private boolean _isEditable;
  private boolean _isAvailable = true;
  private boolean _isUserEnabled = true;
  private boolean _isCourseEnabled = true;
  private boolean _isOrganizationEnabled = true;
  private String _alias;
  private String _basedOnLocale;
  private String _bbVersion;
  private blackboard.platform.plugin.Version _version;
  private String _vendorId;
  private String _vendorName;
  private String _vendorURL;
  private String _vendorDescription;
  private CalendarType _calendarType;
  private boolean _isUltraCompat;
  private String _ultraOverrideCode;

  public BbLocale()
  {
  }

  /**
   * @param locale the locale code, such as en_US
   */
  public BbLocale(String locale)
  {
    setLocale(locale);
  }

  /** @return the locale code, such as en_US */
  public String getLocale()
  {
    return _locale;
  }

  public void setLocale(String locale)
  {
    _locale = locale;
  }

  /** @return the Java locale for the code */
  public Locale getLocaleObject()
  {
    // A null or empty code falls back to the server JVM's default locale.
    if (_locale == null || _locale.length() == 0)
    {
      return Locale.getDefault();
    }
    // The code splits on "_" or "-" into at most three parts, so the variant keeps the remainder.
    // For example, "en_US" gives language en and country US, and "no_NO_NY_x" gives variant
    // "NY_x".
    String[] parts = _locale.split("[_-]", 3);
    switch (parts.length)
    {
      case 1:
        return new Locale(parts[0]);
      case 2:
        return new Locale(parts[0], parts[1]);
      default:
        return new Locale(parts[0], parts[1], parts[2]);
    }
  }

  /** @return the display name of the locale */
  public String getName()
  {
    // Without a set name, the locale is named in its own language, such as "Deutsch (Deutschland)"
    // for de_DE.
    return (_name != null) ? _name : getLocaleObject().getDisplayName(getLocaleObject());
  }

  public void setName(String name)
  {
    _name = name;
  }

  public boolean getIsLeftToRight()
  {
    return _isLeftToRight;
  }

  public void setIsLeftToRight(boolean isLeftToRight)
  {
    _isLeftToRight = isLeftToRight;
  }

  /** @return true when administrators may edit the locale's bundles */
  public boolean getIsEditable()
  {
    return _isEditable;
  }

  public void setIsEditable(boolean isEditable)
  {
    _isEditable = isEditable;
  }

  /** @return true when the locale is available on the system */
  public boolean getIsAvailable()
  {
    return _isAvailable;
  }

  public void setIsAvailable(boolean isAvailable)
  {
    _isAvailable = isAvailable;
  }

  /** @return true when users may choose the locale */
  public boolean getIsUserEnabled()
  {
    return _isUserEnabled;
  }

  public void setIsUserEnabled(boolean isUserEnabled)
  {
    _isUserEnabled = isUserEnabled;
  }

  /** @return true when courses may be set to this locale */
  public boolean getIsCourseEnabled()
  {
    return _isCourseEnabled;
  }

  public void setIsCourseEnabled(boolean isCourseEnabled)
  {
    _isCourseEnabled = isCourseEnabled;
  }

  /** @return true when organizations may be set to this locale */
  public boolean getIsOrganizationEnabled()
  {
    return _isOrganizationEnabled;
  }

  public void setIsOrganizationEnabled(boolean isOrganizationEnabled)
  {
    _isOrganizationEnabled = isOrganizationEnabled;
  }

  /** @return a new number format for the locale */
  public NumberFormat getNumberFormat()
  {
    // NumberFormat.getNumberInstance returns a fresh instance each call, so parse can change its
    // settings without affecting other callers.
    return NumberFormat.getNumberInstance(getLocaleObject());
  }

  /** @return a new percent format for the locale */
  public NumberFormat getPercentFormat()
  {
    return NumberFormat.getPercentInstance(getLocaleObject());
  }

  /**
   * @return the name field that people are sorted by in this locale: the given name in Icelandic
   *         (where directories list people by given name), the family name elsewhere
   */
  public NameField getNameFieldSort()
  {
    return "is".equals(getLocaleObject().getLanguage()) ? NameField.GIVEN_NAME : NameField.FAMILY_NAME;
  }

  /** Formats a decimal number with the locale's number format, without going through double. */
  public String formatNumber(BigDecimal number)
  {
    // Digits beyond double precision survive, but the format's default of three fraction digits
    // still rounds, so 1.23456 gives "1.235" in en_US.
    return getNumberFormat().format(number);
  }

  /** Formats a number with the locale's number format. */
  public String formatNumber(double number)
  {
    return getNumberFormat().format(number);
  }

  /** Formats a date in the medium style. */
  public String formatDate(java.util.Date date)
  {
    return formatDate(date, Date.MEDIUM);
  }

  /** Formats a date in the given style. */
  public String formatDate(java.util.Date date, Date style)
  {
    return DateFormat.getDateInstance(style.getStyle(), getLocaleObject()).format(date);
  }

  /** Formats a time of day in the given style. */
  public String formatTime(java.util.Date date, Time style)
  {
    return DateFormat.getTimeInstance(style.getStyle(), getLocaleObject()).format(date);
  }

  /** Formats a date and time in the given styles. */
  public String formatDateTime(java.util.Date date, Date dateStyle, Time timeStyle)
  {
    return DateFormat.getDateTimeInstance(dateStyle.getStyle(), timeStyle.getStyle(), getLocaleObject()).format(date);
  }

  /**
   * Formats a date and time like {@link #formatDateTime}, but writes the date of yesterday, today and
   * tomorrow as a word (keys date.yesterday, date.today and date.tomorrow of the bundle "common" in
   * the locale folder).
   */
  public String formatDateTimeWithSpecialNearDates(java.util.Date date, Date dateStyle, Time timeStyle)
  {
    // "Today" is taken in the server's default time zone, not the user's. Days are counted by
    // calendar date, so 23:59 yesterday counts as yesterday even one minute later.
    java.time.ZoneId zone = java.time.ZoneId.systemDefault();
    java.time.LocalDate day = date.toInstant().atZone(zone).toLocalDate();
    long offset = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(zone), day);
    String key = (offset == -1) ? "date.yesterday" : (offset == 0) ? "date.today" : (offset == 1) ? "date.tomorrow" : null;
    if (key == null)
    {
      return formatDateTime(date, dateStyle, timeStyle);
    }
    // For near dates the date style is ignored and only the time is formatted.
    return getCommonString(key) + " " + formatTime(date, timeStyle);
  }

  /**
   * Reads a string of the locale's "common" bundle (falling back to the default locale's file, then to
   * the key). The file is read directly, not through the bundle manager, so that this class needs only
   * the configuration service.
   */
  private String getCommonString(String key)
  {
    ConfigurationService config = ConfigurationServiceFactory.getInstance();
    String fallback = config.getBbProperty("bbconfig.default.locale", "en_US");
    // The locale's own file is tried first, then the configured default, which is en_US when not
    // set. When both are the same code, the file is read twice.
    for (String code : new String[] { getLocale(), fallback })
    {
      File file = new File(new File(new File(config.getLocaleDir(code), code), "bundles"), "common.properties");
      if (file.isFile())
      {
        Properties props = new Properties();
        // The file is read as UTF-8. Properties.load on a raw stream would assume ISO-8859-1.
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
        {
          props.load(in);
        }
        catch (IOException e)
        {
          // An unreadable file is skipped in favour of the next candidate.
          continue;
        }
        if (props.getProperty(key) != null)
        {
          return props.getProperty(key);
        }
      }
    }
    // The key itself is returned when no file has it, so the output is never empty. Files are
    // re-read on every call.
    return key;
  }

  /**
   * Formats a name from its parts; empty or null parts are left out.
   */
  public String formatName(String givenName, String middleName, String familyName, String title, String otherName,
                           String suffix, Name style)
  {
    StringBuilder sb = new StringBuilder();
    // A null style throws NullPointerException at the switch. SHORT and DEFAULT produce the same
    // output.
    switch (style)
    {
      case LONG:
        append(sb, title);
        append(sb, givenName);
        append(sb, middleName);
        append(sb, familyName);
        append(sb, suffix);
        break;
      case GIVEN_INITIAL_FAMILY_NAME:
        append(sb, givenName);
        // The initial is taken from the trimmed middle name without changing its case, so "Marie"
        // gives "M.".
        if (middleName != null && middleName.trim().length() > 0)
        {
          append(sb, middleName.trim().substring(0, 1) + ".");
        }
        append(sb, familyName);
        break;
      default:
        append(sb, givenName);
        append(sb, familyName);
        break;
    }
    return sb.toString();
  }

  /**
   * Formats the name of a person object, usually a {@link blackboard.data.user.User}: any JavaBean with
   * the String properties givenName, middleName, familyName, title, otherName and suffix (missing ones
   * count as empty). The parameter is typed Object because this class must not depend on the data model:
   * the log service, which everything uses, depends on this class.
   *
   * @param person the person; null gives an empty string
   * @param style the name style
   * @return the formatted name
   */
  public String formatName(Object person, Name style)
  {
    if (person == null)
    {
      return "";
    }
    Map<String, String> parts = new HashMap<String, String>();
    try
    {
      for (PropertyDescriptor pd : Introspector.getBeanInfo(person.getClass()).getPropertyDescriptors())
      {
        Method getter = pd.getReadMethod();
        // Only String getters with one of the listed names are read. Other properties, and name
        // properties of other types, count as missing.
        if (getter != null && getter.getReturnType() == String.class && NAME_PROPERTIES.contains(pd.getName()))
        {
          parts.put(pd.getName(), (String) getter.invoke(person));
        }
      }
    }
    catch (IntrospectionException | ReflectiveOperationException e)
    {
      // A getter that throws surfaces as IllegalArgumentException.
      throw new IllegalArgumentException("Cannot read the name of " + person.getClass().getName(), e);
    }
    return formatName(parts.get("givenName"), parts.get("middleName"), parts.get("familyName"), parts.get("title"),
                      parts.get("otherName"), parts.get("suffix"), style);
  }

  private static final Set<String> NAME_PROPERTIES = new HashSet<String>(
      Arrays.asList("givenName", "middleName", "familyName", "title", "otherName", "suffix"));

  private static void append(StringBuilder sb, String part)
  {
    // Null or blank parts are skipped. Others are trimmed and joined by a single space.
    if (part != null && part.trim().length() > 0)
    {
      if (sb.length() > 0)
      {
        sb.append(' ');
      }
      sb.append(part.trim());
    }
  }

  /**
   * Parses a localized number; the whole string must be a number.
   *
   * @throws NumberFormatException when it is not
   */
  public double parseNumber(String str)
  {
    // Converting to double may drop digits that the parsed decimal held.
    return parse(str).doubleValue();
  }

  /**
   * Parses a localized whole number.
   *
   * @throws NumberFormatException when the string is not a number, has a fraction or is out of range
   */
  public long parseNumberAsLong(String str)
  {
    BigDecimal value = parseNumberAsBigDecimal(str);
    try
    {
      // Fractions are rejected, but zero fractions are not: "2.0" gives 2, while "1.5" and values
      // beyond the long range throw.
      return value.longValueExact();
    }
    catch (ArithmeticException e)
    {
      throw new NumberFormatException("Not a whole number in range: " + str);
    }
  }

  /**
   * Parses a localized number as a float.
   *
   * @throws NumberFormatException when it is not a number
   */
  public float parseNumberAsFloat(String str)
  {
    // A value beyond the float range becomes infinity rather than throwing.
    return parse(str).floatValue();
  }

  /**
   * Parses a localized number as an exact decimal.
   *
   * @throws NumberFormatException when it is not a number
   */
  public BigDecimal parseNumberAsBigDecimal(String str)
  {
    return parse(str);
  }

  /**
   * Parses a localized number and returns it in en_US notation without grouping, such as 1000000.00.
   *
   * @throws ParseException when it is not a number
   */
  public String parseNumericString(String str) throws ParseException
  {
    try
    {
      return parse(str).toPlainString();
    }
    catch (NumberFormatException e)
    {
      // The error offset is always 0, not the position where parsing stopped.
      throw new ParseException(e.getMessage(), 0);
    }
  }

  private BigDecimal parse(String str)
  {
    // Null or blank input is rejected before parsing. Surrounding whitespace is trimmed.
    if (str == null || str.trim().length() == 0)
    {
      throw new NumberFormatException("Empty number");
    }
    String text = str.trim();
    NumberFormat nf = getNumberFormat();
    if (nf instanceof java.text.DecimalFormat)
    {
      ((java.text.DecimalFormat) nf).setParseBigDecimal(true);
    }
    ParsePosition pos = new ParsePosition(0);
    Number n = nf.parse(text, pos);
    // The position check rejects trailing text: "12abc" would otherwise parse as 12.
    if (n == null || pos.getIndex() != text.length())
    {
      throw new NumberFormatException("Not a number: " + str);
    }
    // Other Number types, such as Long, are converted through their string form.
    return (n instanceof BigDecimal) ? (BigDecimal) n : new BigDecimal(n.toString());
  }

  /** @return the alias shown for the locale, often the same as its name */
  public String getAlias()
  {
    return _alias;
  }

  public void setAlias(String alias)
  {
    _alias = alias;
  }

  /** @return the code of the locale this one was copied from, or null */
  public String getBasedOnLocale()
  {
    return _basedOnLocale;
  }

  public void setBasedOnLocale(String basedOnLocale)
  {
    _basedOnLocale = basedOnLocale;
  }

  /** @return the platform version the language pack was made for */
  public String getBbVersion()
  {
    return _bbVersion;
  }

  public void setBbVersion(String bbVersion)
  {
    _bbVersion = bbVersion;
  }

  /** @return the language pack's own version, or null */
  public blackboard.platform.plugin.Version getVersion()
  {
    return _version;
  }

  public void setVersion(blackboard.platform.plugin.Version version)
  {
    _version = version;
  }

  public String getVendorId()
  {
    return _vendorId;
  }

  public void setVendorId(String vendorId)
  {
    _vendorId = vendorId;
  }

  public String getVendorName()
  {
    return _vendorName;
  }

  public void setVendorName(String vendorName)
  {
    _vendorName = vendorName;
  }

  public String getVendorURL()
  {
    return _vendorURL;
  }

  public void setVendorURL(String vendorURL)
  {
    _vendorURL = vendorURL;
  }

  public String getVendorDescription()
  {
    return _vendorDescription;
  }

  public void setVendorDescription(String vendorDescription)
  {
    _vendorDescription = vendorDescription;
  }

  /** @return the calendar the locale uses, or null for the default one */
  public CalendarType getCalendarType()
  {
    return _calendarType;
  }

  public void setCalendarType(CalendarType calendarType)
  {
    _calendarType = calendarType;
  }

  /** @return true when the locale also serves the Ultra interface */
  public boolean getIsUltraCompat()
  {
    return _isUltraCompat;
  }

  public void setIsUltraCompat(boolean isUltraCompat)
  {
    _isUltraCompat = isUltraCompat;
  }

  /** @return the locale code the Ultra interface uses in place of this one, or null */
  public String getUltraOverrideCode()
  {
    return _ultraOverrideCode;
  }

  public void setUltraOverrideCode(String ultraOverrideCode)
  {
    _ultraOverrideCode = ultraOverrideCode;
  }

  @Override
  public boolean equals(Object o)
  {
    // Codes are compared exactly, so "en_US" and "en-US" are different locales. Two null codes are
    // equal, since both read as "null".
    return (o instanceof BbLocale) && String.valueOf(_locale).equals(String.valueOf(((BbLocale) o)._locale));
  }

  @Override
  public int hashCode()
  {
    return String.valueOf(_locale).hashCode();
  }

  @Override
  public String toString()
  {
    return String.valueOf(_locale);
  }
}
