package blackboard.platform.security.validation;

import java.util.List;

/**
 * Checks untrusted input (request parameters, file names, URLs...) against the kinds of value the
 * platform expects. {@link blackboard.platform.security.ValidationUtility} fires a security event for
 * every failed check.
 */
public interface ValidationHandler
{
  /**
   * @return true when the input is a valid directory path
   */
  boolean isValidDirectoryPath(String input);

  /**
   * @return true when the input is a valid filename
   */
  boolean isValidFilename(String input);

  /**
   * @return true when the input is a valid guid
   */
  boolean isValidGuid(String input);

  /**
   * @return true when the input is a valid number
   */
  boolean isValidNumber(String input);

  /**
   * @return true when the input is a valid number
   */
  boolean isValidNumber(String input, int maxLength);

  /**
   * @return true when the input is a valid safe text
   */
  boolean isValidSafeText(String input);

  /**
   * @return true when the input is a valid safe text
   */
  boolean isValidSafeText(String input, int maxLength);

  /**
   * @return true when the input is a valid safe parameter
   */
  boolean isValidSafeParameter(String input);

  /**
   * @return true when the input is a valid safe parameter
   */
  boolean isValidSafeParameter(String input, int maxLength);

  /**
   * @return true when the input is a valid sort by
   */
  boolean isValidSortBy(String input);

  /**
   * @return true when the input is a valid pk id
   */
  boolean isValidPkId(String input);

  /**
   * @return true when the input is a valid email
   */
  boolean isValidEmail(String input);

  /**
   * @return true when the input is a valid u r l
   */
  boolean isValidURL(String input);

  /**
   * @return true when the input is a valid role id
   */
  boolean isValidRoleId(String input);

  /**
   * @return true when the input is a valid enumerated type
   */
  boolean isValidEnumeratedType(Enum<?> enumeratedType, String input);

  /**
   * @return true when the input is a valid local u r l
   */
  boolean isValidLocalURL(String host, String url);

  /**
   * @return true when the input is a valid untrusted text
   */
  boolean isValidUntrustedText(String input);

  /**
   * @return true when the input is a valid list item
   */
  boolean isValidListItem(String input, List<String> possibleValues);

  /**
   * @return true when the input is a valid input
   */
  boolean isValidInput(String input, String type);

  /**
   * @return true when the input is a valid input
   */
  boolean isValidInput(String input, String type, String whitelist);

  /**
   * @return true when the input is a valid input
   */
  boolean isValidInput(String input, String type, String whitelist, int maxLength);
}
