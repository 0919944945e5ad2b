package blackboard.data.registry;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.branding.common.Theme;

/**
 * Class representing values that can be stored in the theme registry.
 */
@Table("theme_registry")
public class ThemeRegistryEntry extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new blackboard.persist.DataType(ThemeRegistryEntry.class);

  /**
   * Each annotated field maps to a column of the theme_registry table.
   */
  @Column("registry_key")
  private String _key;
  @Column("registry_value")
  private String _value;
  /**
   * Refers to a Theme's primary key; when unset it is Id.UNSET_ID, not null.
   */
  @Column("theme_pk1")
  @RefersTo(Theme.class)
  private Id _themeId;

  /**
   * Initialization values.
   */
  public ThemeRegistryEntry()
  {
    // Key and value start null, and the theme id starts as Id.UNSET_ID.
    this(null, null);
  }

  /**
   * Initialization values.
   * 
   * @param strKey
   * @param strValue 
   */
  public ThemeRegistryEntry(String strKey, String strValue)
  {
    setKey(strKey);
    setValue(strValue);
    // Lets an entry be built before it is tied to a theme.
    setThemeId(Id.UNSET_ID);
  }

  /**
   * Initialization values.
   * 
   * @param strKey
   * @param strValue 
   * @param themeId 
   */
  public ThemeRegistryEntry(String strKey, String strValue, Id themeId)
  {
    setKey(strKey);
    setValue(strValue);
    setThemeId(themeId);
  }

  /**
   * Returns the registry key.
   * 
   * @return the key of the registry entry
   */
  public String getKey()
  {
    return _key;
  }

  /**
   * Sets the registry key.
   * 
   * @param key the key to use
   */
  public void setKey(String key)
  {
    _key = key;
  }

  /**
   * Returns the registry value.
   * 
   * @return the value of the registry entry
   */
  public String getValue()
  {
    return _value;
  }

  /**
   * Sets the registry value.
   * 
   * @param strValue the value to use
   */
  public void setValue(String strValue)
  {
    _value = strValue;
  }

  /**
   * Gets the theme id.
   * 
   * @return Id theme id
   */
  public Id getThemeId()
  {
    return _themeId;
  }

  /**
   * Sets the theme id.
   * 
   * @param themeId
   */
  public void setThemeId(Id themeId)
  {
    _themeId = themeId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
