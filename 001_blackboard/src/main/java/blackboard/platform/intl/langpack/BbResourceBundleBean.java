package blackboard.platform.intl.langpack;

import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerExFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One bundle (properties file) of a language pack, as the bundle editor lists and edits it.
 */
public class BbResourceBundleBean
{
  /**
   * A line that sets a key: group 1 is the key. Comment lines (# or !) and blank lines do not match.
   */
  public static final Pattern KEY_PATTERN = Pattern.compile("^\\s*([^#!\\s=:][^=:\\s]*)\\s*[=:]");

  private final String _bundleName;
  private final String _locale;
  private final File _file;

  /**
   * @param bundleName the bundle's name (the file name without .properties)
   * @param locale the code of the locale the file belongs to
   * @param file the bundle's file
   */
  public BbResourceBundleBean(String bundleName, String locale, File file)
  {
    _bundleName = bundleName;
    _locale = locale;
    _file = file;
  }

  /**
   * The bundle of the locale's platform bundle folder.
   */
  public BbResourceBundleBean(String bundleName, String locale)
  {
    this(bundleName, locale, null);
  }

  public String getBundleName()
  {
    return _bundleName;
  }

  public String getLocale()
  {
    return _locale;
  }

  /**
   * @return the bundle's file: the one given, or &lt;name&gt;.properties in the platform bundle
   *         folder of the locale
   */
  public File getFile()
  {
    if (_file != null)
    {
      return _file;
    }
    BbLocale locale;
    try
    {
      // An unknown locale still yields a path, built from a plain locale of the code.
      locale = LocaleManagerFactory.getInstance().getLocale(_locale);
    }
    catch (blackboard.platform.intl.BbLocaleNotFoundException e)
    {
      locale = new BbLocale(_locale);
    }
    return new File(BundleManagerExFactory.getInstance().getBundleDir(locale), _bundleName + ".properties");
  }

  /**
   * @return this bundle as read in the given locale
   */
  public BbResourceBundle getResourceBundle(BbLocale locale)
  {
    return BundleManagerFactory.getInstance().getBundle(_bundleName, locale.getLocale());
  }

  /**
   * @return the logical lines of the bundle's file in order (a line continued with a trailing
   *         backslash is joined with the next); empty when the file cannot be read
   */
  public List<String> getLineList()
  {
    File file = getFile();
    List<String> raw;
    try
    {
      // The file is read as UTF-8. An unreadable or non-UTF-8 file yields the empty list.
      raw = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }
    catch (IOException e)
    {
      LogServiceFactory.getInstance().logError("Unable to read bundle file " + file, e);
      return Collections.emptyList();
    }
    List<String> lines = new ArrayList<>();
    StringBuilder current = null;
    for (String line : raw)
    {
      if (current != null)
      {
        // A continued line loses its leading whitespace, as in the properties format.
        current.append(line.stripLeading());
      }
      else
      {
        current = new StringBuilder(line);
      }
      String start = current.toString().stripLeading();
      // Only the first physical line decides if this is a comment. A comment ending in a backslash
      // is never joined with the next line.
      boolean comment = start.startsWith("#") || start.startsWith("!");
      if (!comment && endsWithContinuation(current))
      {
        // This drops the continuation backslash. For example, "a=1\" followed by "  2" gives
        // "a=12".
        current.setLength(current.length() - 1);
        continue;
      }
      lines.add(current.toString());
      current = null;
    }
    // A last line that still expects a continuation is kept, without its backslash.
    if (current != null)
    {
      lines.add(current.toString());
    }
    return lines;
  }

  private static boolean endsWithContinuation(CharSequence line)
  {
    // Trailing backslashes are counted. An odd count continues ("a\", "a\\\"); an even count is
    // escaped backslashes ("a\\").
    int slashes = 0;
    for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--)
    {
      slashes++;
    }
    return slashes % 2 == 1;
  }
}
