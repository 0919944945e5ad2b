package blackboard.platform.branding.service;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.branding.common.Theme;

/**
 * DAO for {@link Theme} (table branding_theme).
 */
public class ThemeDAO extends SimpleDAO<Theme>
{
  /**
   * Gives the shared instance.
   */
  public static final IFactory<ThemeDAO> DEFAULT = SingletonFactory.getFactory(new ThemeDAO());

  public ThemeDAO()
  {
    super(Theme.class);
  }

  /**
   * @return the Theme with the given directory name, or null
   */
  public Theme getThemeByExtRef(String extRef)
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
      // A missing theme yields null rather than an exception, so callers must check the result.
      return null;
    }
  }
}
