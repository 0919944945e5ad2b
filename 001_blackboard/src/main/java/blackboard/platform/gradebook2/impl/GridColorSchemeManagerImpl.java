/*
 * Reads and stores a course's grid color scheme through a private shared DAO. The getter takes the
 * first row found for the course. It returns null when the course has no row, or when that row's
 * version is no newer than the book version the caller already holds.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.GridColorScheme;
import blackboard.platform.gradebook2.GridColorSchemeManager;

import java.util.List;

/**
 * Grid color scheme manager; one scheme row per course.
 */
public class GridColorSchemeManagerImpl implements GridColorSchemeManager
{
  @Override
  public GridColorScheme getGridColorSchemeByCourseId(Id courseId, long bookVersion)
  {
    List<GridColorScheme> schemes = SchemeDAO.INSTANCE.loadByCourseId(courseId);
    if (schemes.isEmpty())
    {
      return null;
    }
    // The query has no ordering, so if a course has several rows, which one comes first depends on
    // the database.
    GridColorScheme scheme = schemes.get(0);
    // Example: with bookVersion 5, a scheme at version 5 gives null and one at version 6 is
    // returned; a bookVersion of 0 always returns the scheme.
    return (bookVersion > 0 && scheme.getVersion() <= bookVersion) ? null : scheme;
  }

  @Override
  public void persistGridColorScheme(GridColorScheme scheme)
  {
    SchemeDAO.INSTANCE.persist(scheme);
  }

  private static final class SchemeDAO extends SimpleDAO<GridColorScheme>
  {
    /**
     * One shared instance is enough because the DAO keeps no per-call state.
     */
    private static final SchemeDAO INSTANCE = new SchemeDAO();

    private SchemeDAO()
    {
      super(GridColorScheme.class, "GradebookSettings");
    }

    List<GridColorScheme> loadByCourseId(Id courseId)
    {
      SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
      q.addWhere("courseId", courseId);
      return getDAOSupport().loadList(q);
    }
  }
}
