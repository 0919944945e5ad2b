/*
 * Pulls the New Relic application ID and license key out of the browser timing footer with regular
 * expressions. The header and footer are cached in static fields, and a missing match returns an
 * empty string.
 */
package blackboard.util;

import com.newrelic.api.agent.NewRelic;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pulls the New Relic application id and license key from the browser timing script.
 */
public class NewRelicUtil
{
  private static String newRelicHeader;
  private static String newRelicFooter;

  public static String getNewRelicApplicationId()
  {
    // Non-greedy \S+? stops at the first closing quote, so applicationID":"123" yields 123.
    Pattern appIdRe = Pattern.compile("applicationID\":\"(\\S+?)\"");
    return getValueFromNewRelic(appIdRe);
  }

  public static String getNewRelicLicenseKey()
  {
    Pattern licenseKeyRe = Pattern.compile("licenseKey\":\"(\\S+?)\"");
    return getValueFromNewRelic(licenseKeyRe);
  }

  private static String getNewRelicFooter()
  {
    // The cache is keyed on the header, so a null header refetches both on every call.
    if (newRelicHeader == null)
    {
      newRelicHeader = NewRelic.getBrowserTimingHeader();
      newRelicFooter = NewRelic.getBrowserTimingFooter();
    }
    return newRelicFooter;
  }

  private static String getValueFromNewRelic(Pattern pattern)
  {
    Matcher matcher = pattern.matcher(getNewRelicFooter());

    if (matcher.find() && matcher.groupCount() > 0)
    {
      return matcher.group(1);
    }
    return "";
  }

}
