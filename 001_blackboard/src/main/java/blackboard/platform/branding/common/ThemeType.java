package blackboard.platform.branding.common;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A theme type: the family of themes (and so of color palette style sheets) that fit together.
 */
@Table("branding_theme_type")
public class ThemeType extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(ThemeType.class);

  @Column(value = "name", multiByte = true)
  private String _name;

  /**
   * This value is also the type key returned by getType and the base name of the palette style
   * sheets for this type. Renaming it orphans existing generated sheets.
   */
  @Column("ext_ref")
  private String _extRef;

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
   * @return the type key of the theme type (its external reference), as style sheet keys and
   *         pages name it
   */
  public String getType()
  {
    // Returns the same field as getExtRef. The two must stay identical.
    return _extRef;
  }
}
