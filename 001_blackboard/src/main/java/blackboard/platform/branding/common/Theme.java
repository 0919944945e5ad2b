package blackboard.platform.branding.common;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

/**
 * A theme: the style sheets that give the user interface its look. Default themes ship with the
 * platform; custom ones are uploaded.
 */
@Table("branding_theme")
public class Theme extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(Theme.class);

  /**
   * Mapped as multi-byte so that theme names are not limited to single-byte text.
   */
  @Column(value = "name", multiByte = true)
  private String _name;

  /**
   * Name of the theme's directory.
   */
  @Column("ext_ref")
  private String _extRef;

  /**
   * True only for shipped themes; custom uploads keep false.
   */
  @Column("default_ind")
  private boolean _isDefault;

  /**
   * Links the theme to its ThemeType row. The theme type's ext ref names the palette style sheet
   * that fits this theme, so changing the type changes which palette sheet applies.
   */
  @Column("theme_type_pk1")
  @RefersTo(ThemeType.class)
  private Id _themeTypeId;

  /**
   * Web path, not a file path; it is used for left-to-right pages.
   */
  @Column("css_location")
  private String _cssLocation;

  /**
   * Web path of the right-to-left counterpart of the css location; keep the two in step.
   */
  @Column("rtl_css_location")
  private String _rtlCssLocation;

  /**
   * Web path of the directory that relative image references in the theme resolve against.
   */
  @Column("base_location")
  private String _baseLocation;

  /**
   * Maps the dtmodified column.
   */
  @Column("dtmodified")
  private Calendar _dateModified;

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getExtRef()
  {
    return _extRef;
  }

  public void setExtRef(String extRef)
  {
    _extRef = extRef;
  }

  /**
   * @return true for a theme shipped with the platform
   */
  public boolean getIsDefault()
  {
    return _isDefault;
  }

  public void setIsDefault(boolean isDefault)
  {
    _isDefault = isDefault;
  }

  public Id getThemeTypeId()
  {
    return _themeTypeId;
  }

  public void setThemeTypeId(Id themeTypeId)
  {
    _themeTypeId = themeTypeId;
  }

  /**
   * @return web path of the theme's style sheet
   */
  public String getCssLocation()
  {
    return _cssLocation;
  }

  public void setCssLocation(String cssLocation)
  {
    _cssLocation = cssLocation;
  }

  /**
   * @return web path of the theme's right-to-left style sheet
   */
  public String getRtlCssLocation()
  {
    return _rtlCssLocation;
  }

  public void setRtlCssLocation(String rtlCssLocation)
  {
    _rtlCssLocation = rtlCssLocation;
  }

  /**
   * @return web path of the theme's directory, for its images
   */
  public String getBaseLocation()
  {
    return _baseLocation;
  }

  public void setBaseLocation(String baseLocation)
  {
    _baseLocation = baseLocation;
  }

  public Calendar getDateModified()
  {
    return _dateModified;
  }

  public void setDateModified(Calendar dateModified)
  {
    _dateModified = dateModified;
  }
}
