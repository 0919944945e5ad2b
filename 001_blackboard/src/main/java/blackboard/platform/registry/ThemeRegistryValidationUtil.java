package blackboard.platform.registry;

import blackboard.data.ValidationException;
import blackboard.data.registry.ThemeRegistry;
import blackboard.data.registry.ThemeRegistryEntry;
import blackboard.platform.security.ValidationUtility;
import blackboard.util.StringUtil;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.commons.lang.BooleanUtils;

/**
 * A utility class used to enforce restrictions of user input when creating/updating ThemeRegistryEntry objects.
 */
public class ThemeRegistryValidationUtil
{
  /**
   * Type of validation
   */
  private enum ThemeRegistryValidationEnum
  {
    IS_BOOLEAN,
    IS_COLOR
  }

  /**
   * These key strings must match the entry keys exactly, because the whitelist lookup is a plain
   * map lookup.
   */
  public static final String KEY_PRIMARY_COLOR = "UltraUI.primaryColor";
  public static final String KEY_USE_PRIMARY_COLOR_ON_ALL_BASE_NAV = "UltraUI.usePrimaryColorOnAllBaseNav";

  /**
   * Acceptable keys and their corresponding validation type.
   */
  private static final Map<String,ThemeRegistryValidationEnum> KEY_WHITELIST = ImmutableMap.<String,ThemeRegistryValidationEnum>builder()
    .put(KEY_PRIMARY_COLOR, ThemeRegistryValidationEnum.IS_COLOR)
    .put(KEY_USE_PRIMARY_COLOR_ON_ALL_BASE_NAV, ThemeRegistryValidationEnum.IS_BOOLEAN)
    .build();

  /**
   * Validates registry to insure it matches restrictions on theme registry for the user.
   * @param registryToCheck
   * @throws ValidationException for any invalid entry
   */
  public static void validateRegistry(ThemeRegistry registryToCheck) throws ValidationException
  {
    for (ThemeRegistryEntry registryEntry : registryToCheck.getEntries())
    {
      // Any key that is not in the whitelist makes the whole registry fail on the first such
      // entry, and nothing after it is checked.
      if (!KEY_WHITELIST.containsKey(registryEntry.getKey()))
      {
        throw new ValidationException("Invalid theme registry key");
      }

      // An empty or null value is accepted for any whitelisted key, so a value can be cleared
      // without being validated.
      if (StringUtil.notEmpty(registryEntry.getValue()))
      {
        switch (KEY_WHITELIST.get(registryEntry.getKey()))
        {
          case IS_BOOLEAN:
            // toBooleanObject returns null for text it does not recognize; it accepts words such
            // as "true", "yes" and "on" in addition to "false"-style words.
            if (BooleanUtils.toBooleanObject(registryEntry.getValue()) == null)
            {
              throw new ValidationException("Invalid boolean value for theme registry entry ");
            }
            break;

          case IS_COLOR:
            if (!ValidationUtility.isValidColor(registryEntry.getValue()))
            {
              throw new ValidationException("Invalid hex color value for theme registry entry");
            }
            break;

          // This branch is reached only when a type is added to the enum but not handled here.
          default:
            // Found for a whitelisted key, but no validation type defined.
            throw new ValidationException("Invalid theme registry key");
        }
      }
    }
  }
}
