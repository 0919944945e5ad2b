package blackboard.platform.security;

import blackboard.esapi.validation.EsapiValidationHandler;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.event.SecurityEventManager;
import blackboard.platform.security.event.codes.SecurityEventCode;
import blackboard.platform.security.validation.ValidationHandler;
import blackboard.util.StringUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility for validating user input.  This is just a convenience wrapper around the
 * ValidationHandler implementation.
 */
@PublicAPI
public class ValidationUtility
{

  /**
   * ESAPI validations handler
   */
  private static final ValidationHandler ESAPI_HANDLER = new EsapiValidationHandler();

  /**
   * Error message format
   */
  private static final String ERROR_FORMAT = "Input Validation failure of type [%s] when validating [%s]";
  /**
   * These formats hold the rejected input and what it was checked against. The text goes into the
   * security event message.
   */
  private static final String COMPARE_FORMAT = "input {%s} compared to %s {%s}";
  private static final String COMPARE_AND_LEN_FORMAT = "input {%s} compared to %s {%s} and length {%s}";
  
  
  /**
   * Only the start is anchored. Since matches() needs the whole string to match, and isValidColor
   * also checks the length is 7, the rule is enforced exactly.
   */
  public static final String COLOR_HEX_REGEX = "^#[0-9A-Fa-f]{6}";
  /**
   * This is the length of "#" plus six hex digits, for example "#1a2B3c".
   */
  public static final int COLOR_HEX_NUM_CHAR = 7;
  /**
   * This is the length of "#" plus three hex digits, for example "#fff".
   */
  public static final int COLOR_HEX_NUM_CHAR_SHORTCUT = 4;
  private static final Pattern HEX_SHORTCUT_CHECK = Pattern.compile( "^#[0-9a-fA-F]{3}" );

  /**
   * Private constructor for preventing instantiation.  This class should
   * be used statically.
   */
  private ValidationUtility()
  {
    // nothing to do
  }

  /**
   * Accessor for the validation handler.
   * 
   * @return validation handler
   */
  private static ValidationHandler getHandler()
  {
    return ESAPI_HANDLER;
  }

  /**
   * Handle a failed validation.
   * 
   * @param isValid flag representing whether or not an attempted validation was valid
   * @param type string representation of the type of validation attempted
   * @param input string representation of input validation
   * @return same value as isValid parameter
   */
  private static boolean handleEvent(boolean isValid, String type, String input)
  {
    // A null exception selects the fireEvent overload that takes no exception argument.
    return handleEvent(isValid, type, input, null);
  }

  /** 
   * See {@link #handleEvent(boolean, String, String) }.
   * 
   * @param isValid flag representing whether or not an attempted validation was valid
   * @param type string representation of the type of validation attempted
   * @param input string representation of input validation
   * @param e exception thrown during validation
   * @return same value as isValid parameter
   */
  private static boolean handleEvent(boolean isValid, String type, String input, Exception e)
  {
    // A successful check returns at once, so no message is formatted and no event is fired.
    if (isValid)
    {
      return true;
    }

    // A failure always fires InvalidInputDetected carrying the type and the input text, then
    // returns false. Callers only ever see a boolean, never an exception.
    String msg = String.format(ERROR_FORMAT, type, input);
    if (e == null)
    {
      SecurityEventManager.Factory.getInstance().fireEvent(SecurityEventCode.InvalidInputDetected, msg,
          "log");
    }
    else
    {
      SecurityEventManager.Factory.getInstance().fireEvent(SecurityEventCode.InvalidInputDetected, msg,
        "log", e);
    }

    return false;
  }

  /**
   * Format comparisons for validation failures
   * @param input to be validated
   * @param descriptor to describe what input type was compared against
   * @param testParam value to perform the comparison against
   * @return formatted comparison
   */
  private static String getComparisonMessage(String input, String descriptor, String testParam)
  {
    return String.format(COMPARE_FORMAT, input, descriptor, testParam);
  }

  /**
   * Format comparisons for validation failures, including additional parameters
   * @param input to be validated
   * @param descriptor to describe what input type was compared against
   * @param testParam value to perform the comparison against
   * @param length value to perform the comparison against
   * @return formatted comparison with length
   */
  private static String getComparisonMessage(String input, String descriptor, String testParam, int length)
  {
    // The length is turned into a string to fill the fourth %s placeholder.
    return String.format(COMPARE_AND_LEN_FORMAT, input, descriptor, testParam, length + "");
  }

  /**
   * Returns true if input is a valid directory path per canonicalization rules.
   * 
   * @param input
   *          that will be validated
   * @return true, if the input validated against the type
   */
  public static boolean isValidDirectoryPath(String input)
  {
    try
    {
      // The handler's result passes through handleEvent, so a plain rejection is also reported as
      // a security event.
      return handleEvent(getHandler().isValidDirectoryPath(input), "Directory Path", input);
    }
    catch (Exception e)
    {
      // Any exception from the handler counts as a failed validation. It is reported together with
      // the exception and never rethrown.
      return handleEvent(false, "Directory Path", input, e);
    }
  }

  /**
   * Returns true if input is a valid filename per canonicalization rules.
   * 
   * @param input
   *          that will be validated
   * @return true, if the input validated against the type
   */
  public static boolean isValidFilename(String input)
  {
    try
    {
      return handleEvent(getHandler().isValidFilename(input), "Filename", input);
    }
    catch (Exception e)
    {
      return handleEvent(false, "Filename", input, e);
    }
  }

  /**
   * Returns true if input is a valid guid per regular expression.
   * 
   * @param input
   *          that will be validated
   * @return true, if the input validated against the type
   */
  public static boolean isValidGuid(String input)
  {
    try
    {
      return handleEvent(getHandler().isValidGuid(input), "Guid", input);
    }
    catch (Exception e)
    {
      return handleEvent(false, "Guid", input, e);
    }
  }

  /**
   * Returns true if input is a valid number per regular expression.
   * 
   * @param input
   *          that will be validated
   * @return true, if the input validated against the type
   */
  public static boolean isValidNumber(String input)
  {
    try
    {
      return handleEvent(getHandler().isValidNumber(input), "Number", input);
    }
    catch (Exception e)
    {
      return handleEvent(false, "Number", input, e);
    }
  }
  
  /**
   * Checks if input is a valid number per regular expression.
   * Throws BbSecurityException on failure.
   * @param input
   *          that will be validated
   * @throws BbSecurityException
   */
  public static void checkValidNumber(String input) throws BbSecurityException
  {
    if(!isValidNumber(input))
    {
      // The rejected input is included in the exception message.
      throw new BbSecurityException("Validation Check for Number failed : " + input);
    }
  }

  /**
   * Returns true if input is a valid number per regular expression with a max value per length.
   * 
   * @param input
   *          that will be validated
   * @param maxLength
   *          maximum length of characters allowed.
   * @return true, if the input validated against the type
   */
  public static boolean isValidNumber(String input, int maxLength)
  {
    // The message is built before the try block. It embeds the limit, for example "input {123}
    // compared to length {5}".
    String msg = getComparisonMessage(input, "length", maxLength + "");
    try
    {
      return handleEvent(getHandler().isValidNumber(input, maxLength), "Number", msg);
    }
    catch (Exception e)
    {
      return handleEvent(false, "Number", msg, e);
    }
  }

  /**
   * Returns true if input is valid text (no HTML-encoding required) per regular expression.
   * 
   * @param input
   *          that will be validated
   * @return true, if the input validated against the type
   */
  public static boolean isValidSafeText(String input)
  {
    try
    {
      return handleEvent(getHandler().isValidSafeText(input), "Safe Text", input);
    }
    catch (Exception e)
    {
      return handleEvent(false, "Safe Text", input, e);
    }
  }

  /**
   * Returns true if input is valid text (no HTML-encoding required) per regular expression with a max value per length.
   * 
   * @param input
   *          that will be validated
   * @param maxLength
   *          maximum length of characters allowed.
   * @return true, if the input validated against the type
   */
  public static boolean isValidSafeText(String input, int maxLength)
  {
    String msg = getComparisonMessage(input, "length", maxLength + "");
    try
    {
      return handleEvent(getHandler().isValidSafeText(input, maxLength), "Safe Text", msg);
    }
    catch (Exception e)
    {
      return handleEvent(false, "Safe Text", msg, e);
    }
  }

  /**
   * Returns true if input is a valid safe parameter per regular expression.
   * 
   * @param input
   *          that will be validated
   * @return true, if the input validated against the type
   */
  public static boolean isValidSafeParameter(String input)
  {
    try
    {
      return handleEvent(getHandler().isValidSafeParameter(input), "Safe Parameter", input);
    }
    catch (Exception e)
    {
      return handleEvent(false, "Safe Parameter", input, e);
    }
  }

  /**
   * Returns true if input is a valid safe parameter per regular expression and length.
   * 
   * @param input
   *          that will be validated
   * @param maxLength
   *          maximum length of characters allowed.
   * @return true, if the input validated against the type
   */
  public static boolean isValidSafeParameter(String input, int maxLength)
  {
    String msg = getComparisonMessage(input, "length", maxLength + "");
    try
    {
      return handleEvent(getHandler().isValidSafeParameter(input, maxLength), "Safe Parameter", msg);
    }
    catch (Exception e)
    {
      return handleEvent(false, "Safe Parameter", msg, e);
    }
  }

  /**
   * Returns true if input is a valid sort-by parameter.
   * 
   * @param input
   *          that will be validated
   * @return true, if the input validated against the type
   */
  public static boolean isValidSortBy(String input)
  {
    try
    {
      return handleEvent(getHandler().isValidSortBy(input), "Sort By", input);
    }
    catch (Exception e)
    {
      return handleEvent(false, "Sort By", input, e);
    }
  }

  /**
   * Returns true if input is a valid primary key for a learn object per regular expression.
   * 
   * @param input
   *          that will be validated
   * @return true, if the input validated against the type
   */
  public static boolean isValidPkId(String input)
  {
    try
    {
      return handleEvent(getHandler().isValidPkId(input), "Learn Id", input);
    }
    catch (Exception e)
    {
      return handleEvent(false, "Learn Id", input, e);
    }
  }

  /**
   * Returns true if input is a valid email address per whitelist.
   * 
   * @param input
   *          that will be validated
   * @return true, if the input validated against the type
   */
  public static boolean isValidEmail(String input)
  {
    try
    {
      return handleEvent(getHandler().isValidEmail(input), "Email", input);
    }
    catch (Exception e)
    {
      return handleEvent(false, "Email", input, e);
    }
  }

  /**
   * Returns true if input is a valid absolute URL.
   * 
   * @param input
   *          that will be validated
   * @return true, if the input validated against the type
   */
  public static boolean isValidURL(String input)
  {
    try
    {
      return handleEvent(getHandler().isValidURL(input), "URL", input);
    }
    catch (Exception e)
    {
      return handleEvent(false, "URL", input, e);
    }
  }

  /**
   * Returns true if input is a valid role ID.
   * 
   * @param input
   *          that will be validated
   * @return true, if the input validated against the type
   */
  public static boolean isValidRoleId(String input)
  {
    try
    {
      return handleEvent(getHandler().isValidRoleId(input), "Learn Role Id", input);
    }
    catch (Exception e)
    {
      return handleEvent(false, "Learn Role Id", input, e);
    }
  }

  /**
   * Returns true if input is a member of an enumerated type.
   * 
   * @param enumeratedType
   *          implementation of the Enum interface.
   * @param input
   *          that will be validated
   * @return true, if the input validated against the type
   */
  public static boolean isValidEnumeratedType(Enum<?> enumeratedType, String input)
  {
    StringBuilder enumElements = new StringBuilder();
    // The constant names are appended with no separator, for example "ABC" for A, B and C. This
    // text is used only in the failure message.
    for (Enum<?> e : enumeratedType.getDeclaringClass().getEnumConstants())
    {
      enumElements.append(e.name());
    }
    String msg = getComparisonMessage(input, "possible values", enumElements.toString());
    try
    {
      return handleEvent(getHandler().isValidEnumeratedType(enumeratedType, input), "Enumerated Type", msg);
    }
    catch (Exception e)
    {
      return handleEvent(false, "Enumerated Type", msg, e);
    }
  }

  /**
   * Returns true if url is a valid local URL.
   * 
   * @param host
   *          host the url is checked against
   * @param url
   *          that will be validated
   * @return true, if the input validated against the type
   */
  public static boolean isValidLocalURL(String host, String url)
  {
    // Both values are recorded in the message so a failure shows which host the URL was checked
    // against.
    String msg = String.format("host {%s} and url {%s}", host, url);
    try
    {
      return handleEvent(getHandler().isValidLocalURL(host, url), "Local URL", msg);
    }
    catch (Exception e)
    {
      return handleEvent(false, "Local URL", msg, e);
    }
  }

  /**
   * Returns true if input is valid untrusted text.
   * 
   * @param input
   *          that will be validated
   * @return true, if the input validated against the type
   */
  public static boolean isValidUntrustedText(String input)
  {
    try
    {
      return handleEvent(getHandler().isValidUntrustedText(input), "Untrusted Text", input);
    }
    catch (Exception e)
    {
      return handleEvent(false, "Untrusted Text", input, e);
    }
  }

  /**
   * Returns true if the input is a valid list item. Similar to an enumerated type, but allows any set of strings to be used.
   * 
   * @param input
   *          that will be validated
   * @param possibleValues
   *          list of valid values for this field.
   * @return true if input is within the list.
   */
  public static boolean isValidListItem(String input, List<String> possibleValues)
  {
    StringBuilder elements = new StringBuilder();
    // The values are joined with no separator, only for the failure message. A null list throws
    // here, outside the try block.
    for (String s : possibleValues)
    {
      elements.append(s);
    }
    String msg = getComparisonMessage(input, "possible values", elements.toString());
    try
    {
      return handleEvent(getHandler().isValidListItem(input, possibleValues), "List Item", msg);
    }
    catch (Exception e)
    {
      return handleEvent(false, "List Item", msg, e);
    }
  }

  /**
   * Returns true if input is a valid input according to the validation rule type asked for.
   * 
   * @param input
   *          that will be validated
   * @param type
   *          name of the type of validation rule setting, e.g. SafeText
   * @return true, if the input validated against the type
   */
  public static boolean isValidInput(String input, String type)
  {
    String msg = getComparisonMessage(input, "validation type", type);
    try
    {
      return handleEvent(getHandler().isValidInput(input, type), "Input", msg);
    }
    catch (Exception e)
    {
      return handleEvent(false, "Input", msg, e);
    }
  }

  /**
   * Returns true if input is a valid input according to the validation rule or character whitelist asked for.
   * 
   * @param input
   *          that will be validated
   * @param type
   *          name of the type of validation rule setting, e.g. SafeText, or HTML
   * @param whitelist
   *          character whitelist
   * @return true, if the input validated against the type
   */
  public static boolean isValidInput(String input, String type, String whitelist)
  {
    String msg = getComparisonMessage(input, "whitelist", whitelist);
    try
    {
      return handleEvent(getHandler().isValidInput(input, type, whitelist), "Input", msg);
    }
    catch (Exception e)
    {
      return handleEvent(false, "Input", msg, e);
    }
  }

  /**
   * Returns true if input is a valid input according to the validation rule or character whitelist asked for,
   * within the given length.
   * 
   * @param input
   *          that will be validated
   * @param type
   *          name of the type of validation rule setting, e.g. SafeText, or HTML
   * @param whitelist
   *          character whitelist
   * @param maxLength
   *          maximum length of characters allowed.
   * @return true, if the input validated against the type
   */
  public static boolean isValidInput(String input, String type, String whitelist, int maxLength)
  {
    // This uses the four-argument format, so the message shows both the whitelist and the length
    // limit.
    String msg = getComparisonMessage(input, "whitelist", whitelist, maxLength);
    try
    {
      return handleEvent(getHandler().isValidInput(input, type, whitelist, maxLength), "Input", msg);
    }
    catch (Exception e)
    {
      return handleEvent(false, "Input", msg, e);
    }
  }
  
  /**
   * Accepts an empty value, a six or three digit hex color, "transparent" or "#xxxxxx".
   * 
   * @param color
   * @return true, if the color is accepted
   */
  public static boolean isValidColor(String color)
  {
    // The checks run left to right. The empty check comes first, so null never reaches the later
    // calls. A three-digit value must also be exactly 4 characters long. "transparent" must match
    // exactly, but "#xxxxxx" is accepted in any case.
    if( StringUtil.isEmpty( color ) ||
         (color.length() == COLOR_HEX_NUM_CHAR && color.matches(COLOR_HEX_REGEX)) || 
         (color.length() == COLOR_HEX_NUM_CHAR_SHORTCUT && checkColorHexShortcut(color)) ||
         color.equals("transparent") ||
         color.toLowerCase().equals("#xxxxxx"))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Checks whether the value is a three digit hex color such as "#fff".
   * 
   * @param colorHex
   * @return true, if the value matches
   */
  public static boolean checkColorHexShortcut( String colorHex)
  {
    Matcher fitHex = HEX_SHORTCUT_CHECK.matcher(colorHex);
    
    // matches() needs the whole string to fit, so "#fff0" is rejected even though the pattern has
    // no end anchor.
    return fitHex.matches();    
  }
  
}
