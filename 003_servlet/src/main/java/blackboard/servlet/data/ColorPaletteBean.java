package blackboard.servlet.data;

import java.util.Collections;
import java.util.Map;

/**
 * What the color palette picker shows of one palette: its label and the preview styles of each
 * theme (type). The style maps are keyed "theme_type_" plus a theme type or theme ext ref ("theme_type_"
 * alone for no theme type); each maps a CSS class name to its declarations.
 */
public class ColorPaletteBean
{
  private final String _extRef;
  private final String _label;
  private final String _activeThemeType;
  private final String _themeExtRef;
  private final Map<String, Map<String, String>> _cssMaps;

  public ColorPaletteBean(String extRef, String label, String activeThemeType, String themeExtRef,
                          Map<String, Map<String, String>> cssMaps)
  {
    _extRef = extRef;
    _label = label;
    _activeThemeType = activeThemeType;
    _themeExtRef = themeExtRef;
    // A null map becomes an immutable empty map; any other map is kept as given, not copied.
    _cssMaps = cssMaps == null ? Collections.<String, Map<String, String>> emptyMap() : cssMaps;
  }

  public String getExtRef()
  {
    return _extRef;
  }

  public String getLabel()
  {
    return _label;
  }

  /**
   * @return the theme type of the site, or null
   */
  public String getActiveThemeType()
  {
    return _activeThemeType;
  }

  /**
   * @return the ext ref of the theme the palette belongs to; empty for palettes of all theme types
   */
  public String getThemeExtRef()
  {
    return _themeExtRef;
  }

  public Map<String, Map<String, String>> getCssMaps()
  {
    return _cssMaps;
  }

  /**
   * @return the preview styles of the active theme type (or of the palette's theme), falling back to
   *         the styles for no theme type
   */
  public Map<String, String> getActiveCssMap()
  {
    // A non-empty theme ext ref wins over the active theme type. Example: ext ref null and theme
    // type "x" give "theme_type_x"; both null give "theme_type_".
    String key = "theme_type_" + (_themeExtRef != null && !_themeExtRef.isEmpty() ? _themeExtRef
                                                                                 : (_activeThemeType == null ? "" : _activeThemeType));
    Map<String, String> map = _cssMaps.get(key);
    if (map == null)
    {
      // Falls back to the styles for no theme type when the chosen key has no entry.
      map = _cssMaps.get("theme_type_");
    }
    // Never returns null, so callers can read the map directly.
    return map == null ? Collections.<String, String> emptyMap() : map;
  }
}
