/*
 * Turns loosely formatted configuration strings into values for two anti-framing response headers:
 * X-Frame-Options and the Content-Security-Policy frame-ancestors directive. Both public methods
 * return null for empty input or for input that maps to no usable value. Otherwise they trim and
 * normalise the text. The CSP path hands the quoting of each comma-separated item to a
 * package-visible helper.
 */
package blackboard.platform.servlet;

import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;

import java.util.Arrays;
import java.util.stream.Collectors;

public class ClickjackingProtectionHelper
{

  private static final String SELF = "self";

  private static final String NONE = "none";

  private static final String FRAME_ANCESTORS_PLUS_SPACE = "frame-ancestors ";

  private static final String ALLOW_FROM = "ALLOW-FROM";
  private static final String SAMEORIGIN = "SAMEORIGIN";
  private static final String DENY = "DENY";

  /**
   * Mapping of value to x-frame-options header
   */
  public String getXFrameOptionsHeaderValue(String value)
  {
    String returnValue = null;
    if (StringUtil.isEmpty(value))
    {
      return returnValue;
    }
    value = value.trim();
    if (StringUtil.isEqualIgnoreCase(DENY, value))
    {
      returnValue = DENY;
    }
    else if (StringUtil.isEqualIgnoreCase(SAMEORIGIN, value))
    {
      returnValue = SAMEORIGIN;
    }
    else if (value.toUpperCase().startsWith(ALLOW_FROM))
    {
      int equalsIndex = value.indexOf("=");
      if (equalsIndex != -1)
      {
        returnValue = ALLOW_FROM + " " +
            value.substring(equalsIndex + 1).trim();
      }
    }

    // Any text that is not one of the three recognised forms yields null, meaning no header value.
    return returnValue;
  }

  /**
   * formats and returns the csp frame-ancestors header value.  Will return null when no value is configured
   */
  public String getCspFrameAncestorsHeaderValue(String value)
  {
    String returnValue = null;

    if (StringUtil.isEmpty(value))
    {
      return returnValue;
    }

    value = value.trim();
    returnValue = formatKeyWordsCspFrameAncestorHeaderValue(value);
    // Input that reduces to nothing, such as a lone ',', would otherwise produce a bare
    // 'frame-ancestors ' directive.
    if (StringUtil.isEmpty(returnValue)) {
      return null;
    }
    return FRAME_ANCESTORS_PLUS_SPACE + returnValue;
  }

  @VisibleForTesting
    /**
     * returns a spaced separated list of properly quoted csp values
     */
  String formatKeyWordsCspFrameAncestorHeaderValue(String value) {
    // For example 'self, NONE, origin' becomes "'self' 'none' origin": the two keywords are
    // matched in any case and emitted lower-case in single quotes, while other entries pass
    // through trimmed.
    String[] values = value.split(",");
    return Arrays.stream(values)
        .map(formatValue -> {
          formatValue = formatValue.trim();
          if (StringUtil.isEqualIgnoreCase(NONE, formatValue)) {
            formatValue =  "'none'";
          }
          else if (StringUtil.isEqualIgnoreCase(SELF, formatValue)) {
            formatValue =  "'self'";
          }
          return formatValue;
        })
        .collect(Collectors.joining(" "));
  }

}
