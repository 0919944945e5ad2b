package blackboard.platform.branding.common;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

/**
 * A color palette: colors applied on top of a theme, with one generated style sheet per theme
 * type. Default palettes ship with the platform; custom ones are uploaded.
 */
@Table("branding_color_palette")
public class ColorPalette extends AbstractIdentifiable
{
  /**
   * Shared type key for palette records.
   */
  public static final DataType DATA_TYPE = new DataType(ColorPalette.class);

  /**
   * Mapped as multi-byte so that palette names are not limited to single-byte text.
   */
  @Column(value = "name", multiByte = true)
  private String _name;

  /**
   * Name of the palette's directory.
   */
  @Column("ext_ref")
  private String _extRef;

  /**
   * ColorPaletteManagerImpl passes this flag when it looks up the palette directory, so a default
   * palette and a custom palette with the same ext ref resolve to different directories.
   */
  @Column("default_ind")
  private boolean _isDefault;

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
   * @return true for a palette shipped with the platform
   */
  public boolean getIsDefault()
  {
    return _isDefault;
  }

  public void setIsDefault(boolean isDefault)
  {
    _isDefault = isDefault;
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
