package blackboard.platform.branding.service;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.branding.common.ColorPalette;

/**
 * DAO for {@link ColorPalette} (table branding_color_palette).
 */
public class ColorPaletteDAO extends SimpleDAO<ColorPalette>
{
  /**
   * Gives the shared instance.
   */
  public static final IFactory<ColorPaletteDAO> DEFAULT = SingletonFactory.getFactory(new ColorPaletteDAO());

  public ColorPaletteDAO()
  {
    super(ColorPalette.class);
  }

  /**
   * @return the ColorPalette with the given directory name, or null
   */
  public ColorPalette getColorPaletteByExtRef(String extRef)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    // Filters on the mapped extRef property, which is column ext_ref.
    q.addWhere("extRef", extRef);
    try
    {
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
      // A missing palette yields null rather than an exception, so callers must check the result.
      return null;
    }
  }
}
