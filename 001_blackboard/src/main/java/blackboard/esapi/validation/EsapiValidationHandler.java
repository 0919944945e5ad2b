/*
 * Checks strings against named whitelist rules. Each public check picks a rule from the static
 * RULES table and a length limit, then calls matches. matches requires non-empty input within the
 * limit that the rule's pattern matches in full. Some checks add tests after the pattern, such as
 * rejecting '..' or parsing the string as a URI. isValidInput either uses a caller's own pattern
 * or looks up a rule by name regardless of case.
 */
package blackboard.esapi.validation;

import blackboard.platform.security.validation.ValidationHandler;
import blackboard.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Validation rules in the style of the OWASP ESAPI validator: each rule is a whitelist pattern that
 * the whole input must match, within a maximum length. Empty input is not valid. Rules are named
 * (SafeText, Email, URL...) so that callers can ask for one with {@link #isValidInput(String, String)}.
 */
public class EsapiValidationHandler implements ValidationHandler
{
  /**
   * Length limit used by the checks that take no limit of their own.
   */
  private static final int DEFAULT_MAX_LENGTH = 4096;

  /**
   * Keys are lower-case, and isValidInput lower-cases the requested type before lookup, so
   * "SafeText" and "safetext" find the same rule; the map is filled once in the static block and
   * only read afterwards.
   */
  private static final Map<String, Pattern> RULES = new HashMap<>();
  static
  {
    RULES.put("safetext", Pattern.compile("[\\p{L}\\p{N}\\p{Zs}.,:;\\-_'()!?@#/&+=*%$\\[\\]]*"));
    RULES.put("safeparameter", Pattern.compile("[\\p{L}\\p{N}._\\-:,]*"));
    // This pattern caps a filename at 255 characters on its own, the same limit isValidFilename
    // passes to matches.
    RULES.put("filename", Pattern.compile("[\\p{L}\\p{N}!@#$%^&{}\\[\\]()_+\\-=,.~' ]{1,255}"));
    RULES.put("directorypath", Pattern.compile("[\\p{L}\\p{N}:/\\\\._\\- ]*"));
    // Accepts 32 bare hex digits or the dashed 8-4-4-4-12 form; the 36-character limit in
    // isValidGuid fits the dashed form exactly.
    RULES.put("guid", Pattern.compile("[0-9a-fA-F]{32}|[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"));
    RULES.put("number", Pattern.compile("-?[0-9]+(\\.[0-9]+)?"));
    RULES.put("sortby", Pattern.compile("[A-Za-z0-9_.]+"));
    // Matches keys such as _12_1: an underscore, digits, an underscore, digits.
    RULES.put("pkid", Pattern.compile("_[0-9]+_[0-9]+"));
    RULES.put("email", Pattern.compile("[A-Za-z0-9._%'+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}"));
    RULES.put("url", Pattern.compile("(https?|ftp)://[^\\s<>\"]+"));
    RULES.put("roleid", Pattern.compile("[A-Za-z0-9_.\\-]+"));
    // The negated class matches any character, line breaks included, except angle brackets, double
    // and single quotes and backticks.
    RULES.put("untrustedtext", Pattern.compile("[^<>\"'`]*", Pattern.DOTALL));
  }

  @Override
  public boolean isValidDirectoryPath(String input)
  {
    // The pattern allows dots and slashes, so a path such as a/../b passes it and is rejected only
    // by the '..' test.
    return matches("directorypath", input, DEFAULT_MAX_LENGTH) && !input.contains("..");
  }

  @Override
  public boolean isValidFilename(String input)
  {
    // A name such as ..txt passes the filename pattern and is rejected only by the '..' test.
    return matches("filename", input, 255) && !input.contains("..");
  }

  @Override
  public boolean isValidGuid(String input)
  {
    return matches("guid", input, 36);
  }

  @Override
  public boolean isValidNumber(String input)
  {
    return matches("number", input, DEFAULT_MAX_LENGTH);
  }

  @Override
  public boolean isValidNumber(String input, int maxLength)
  {
    return matches("number", input, maxLength);
  }

  @Override
  public boolean isValidSafeText(String input)
  {
    return matches("safetext", input, DEFAULT_MAX_LENGTH);
  }

  @Override
  public boolean isValidSafeText(String input, int maxLength)
  {
    return matches("safetext", input, maxLength);
  }

  @Override
  public boolean isValidSafeParameter(String input)
  {
    return matches("safeparameter", input, DEFAULT_MAX_LENGTH);
  }

  @Override
  public boolean isValidSafeParameter(String input, int maxLength)
  {
    return matches("safeparameter", input, maxLength);
  }

  @Override
  public boolean isValidSortBy(String input)
  {
    return matches("sortby", input, 255);
  }

  @Override
  public boolean isValidPkId(String input)
  {
    return matches("pkid", input, 255);
  }

  @Override
  public boolean isValidEmail(String input)
  {
    return matches("email", input, 254);
  }

  @Override
  public boolean isValidURL(String input)
  {
    if (!matches("url", input, DEFAULT_MAX_LENGTH))
    {
      return false;
    }
    try
    {
      new URI(input);
      return true;
    }
    catch (URISyntaxException e)
    {
      return false;
    }
  }

  @Override
  public boolean isValidRoleId(String input)
  {
    return matches("roleid", input, 255);
  }

  @Override
  public boolean isValidEnumeratedType(Enum<?> enumeratedType, String input)
  {
    if (enumeratedType == null || StringUtil.isEmpty(input))
    {
      return false;
    }
    // Compares the input case-sensitively with the names of all constants of the given constant's
    // enum type; the passed constant only selects that type.
    for (Enum<?> constant : enumeratedType.getDeclaringClass().getEnumConstants())
    {
      if (constant.name().equals(input))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * A local URL is a relative path, or an absolute URL on the given host.
   */
  @Override
  public boolean isValidLocalURL(String host, String url)
  {
    if (StringUtil.isEmpty(url))
    {
      return false;
    }
    try
    {
      URI uri = new URI(url);
      // A URI without a host counts as local only if it also has no scheme, which excludes forms
      // such as mailto:x.
      if (uri.getHost() == null)
      {
        // scheme-relative ("//evil") and scheme-only URLs are not local
        return uri.getScheme() == null && !url.startsWith("//") && !url.startsWith("\\\\");
      }
      return uri.getHost().equalsIgnoreCase(host);
    }
    catch (URISyntaxException e)
    {
      return false;
    }
  }

  @Override
  public boolean isValidUntrustedText(String input)
  {
    return matches("untrustedtext", input, DEFAULT_MAX_LENGTH);
  }

  @Override
  public boolean isValidListItem(String input, List<String> possibleValues)
  {
    // Exact, case-sensitive membership test; a null input or a null list gives false.
    return input != null && possibleValues != null && possibleValues.contains(input);
  }

  @Override
  public boolean isValidInput(String input, String type)
  {
    return isValidInput(input, type, null, DEFAULT_MAX_LENGTH);
  }

  @Override
  public boolean isValidInput(String input, String type, String whitelist)
  {
    return isValidInput(input, type, whitelist, DEFAULT_MAX_LENGTH);
  }

  /**
   * @param type the name of a rule, used when no whitelist is given
   * @param whitelist a pattern the whole input must match, instead of the rule
   */
  @Override
  public boolean isValidInput(String input, String type, String whitelist, int maxLength)
  {
    // A non-empty whitelist replaces the named rule, so type is not consulted at all; the
    // whitelist is compiled on each call and must match the whole input.
    if (StringUtil.notEmpty(whitelist))
    {
      return StringUtil.notEmpty(input) && input.length() <= maxLength && Pattern.matches(whitelist, input);
    }
    // A null or unknown type throws instead of returning false, so a misspelt rule name surfaces
    // as an exception.
    if (type == null || !RULES.containsKey(type.toLowerCase(Locale.ROOT)))
    {
      throw new IllegalArgumentException("Unknown validation type: " + type);
    }
    return matches(type.toLowerCase(Locale.ROOT), input, maxLength);
  }

  private static boolean matches(String rule, String input, int maxLength)
  {
    // Null or empty input fails every rule, and the length limit is tested before the pattern is
    // run.
    return StringUtil.notEmpty(input) && input.length() <= maxLength && RULES.get(rule).matcher(input).matches();
  }
}
