/*
 * Reads theme types through the inherited SimpleDAO operations, such as loadById and loadAll,
 * which the theme type manager calls on the shared instance in DEFAULT.
 */
package blackboard.platform.branding.service;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.platform.branding.common.ThemeType;

/**
 * DAO for {@link ThemeType} (table branding_theme_type).
 */
public class ThemeTypeDAO extends SimpleDAO<ThemeType>
{
  /**
   * Gives the shared instance.
   */
  public static final IFactory<ThemeTypeDAO> DEFAULT = SingletonFactory.getFactory(new ThemeTypeDAO());

  public ThemeTypeDAO()
  {
    super(ThemeType.class);
  }
}
