/*
 * Property names that theme registry queries filter on, such as key and theme id.
 */
package blackboard.data.registry;

public interface ThemeRegistryEntryDef
{
  public static final String ID = "id";
  public static final String THEME_ID = "themeId";
  public static final String KEY = "key"; 
  public static final String VALUE = "value";
}
