/*
 * Reads and writes custom views together with their aliases. Loading fills each view's alias map
 * from the alias rows. Saving persists the view and then replaces all its alias rows, writing each
 * target into the one foreign-key column that matches its data type. Deleting removes the alias
 * rows before the view row.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookCustomView;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingPeriod;

import java.util.List;
import java.util.Map;

/**
 * Data access for custom views and their aliases (gb_custom_view_alias rows: alias name and the
 * group, column, category or grading period it stands for).
 */
public class GradebookCustomViewDAO extends SimpleDAO<GradebookCustomView>
{
  /**
   * loadAliases reads columns 2 to 5 in this order to decide which kind of target a row holds.
   */
  private static final String LOAD_ALIASES =
      "SELECT alias, groups_pk1, gradebook_main_pk1, gradebook_type_pk1, gb_grading_period_pk1"
      + " FROM gb_custom_view_alias WHERE gb_custom_view_pk1 = ?";

  private static final String DELETE_ALIASES = "DELETE FROM gb_custom_view_alias WHERE gb_custom_view_pk1 = ?";

  private static final String INSERT_ALIAS =
      "INSERT INTO gb_custom_view_alias (gb_custom_view_pk1, alias, groups_pk1, gradebook_main_pk1,"
      + " gradebook_type_pk1, gb_grading_period_pk1) VALUES (?, ?, ?, ?, ?, ?)";

  private static final String IDS_FOR_COURSE = "SELECT pk1 FROM gradebook_custom_view WHERE crsmain_pk1 = ?";

  public GradebookCustomViewDAO()
  {
    super(GradebookCustomView.class, "GradebookCustomView");
  }

  public static GradebookCustomViewDAO get()
  {
    return new GradebookCustomViewDAO();
  }

  @Override
  public GradebookCustomView loadById(Id id) throws PersistenceRuntimeException, KeyNotFoundException
  {
    // The base load returns the view without aliases; they are added to its map before it is
    // returned.
    GradebookCustomView view = super.loadById(id);
    loadAliases(view);
    return view;
  }

  /**
   * @param bookVersion only views changed after this book version are returned; 0 or less gives all
   * @return the views of the course with their aliases, ordered by title
   */
  public List<GradebookCustomView> getCustomViews(Id courseId, long bookVersion)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("courseId", courseId);
    q.addOrderBy("title", true);
    List<GradebookCustomView> views = getDAOSupport().loadList(q);
    // The version filter runs in memory after every view of the course is loaded: with bookVersion
    // 5, views of version 5 or lower are dropped and version 6 and up are kept.
    if (bookVersion > 0)
    {
      views.removeIf(view -> view.getVersion() <= bookVersion);
    }
    for (GradebookCustomView view : views)
    {
      loadAliases(view);
    }
    return views;
  }

  /**
   * @return the ids of every view of the course
   */
  public List<Id> getIdsForCourse(Id courseId)
  {
    return new JdbcQueryHelper(IDS_FOR_COURSE).setId(1, courseId).getAllIds(GradebookCustomView.DATA_TYPE);
  }

  /**
   * Saves the view and replaces its aliases.
   */
  public void persistWithAliases(GradebookCustomView view)
  {
    persist(view);
    // Deleting every alias row and inserting the current map makes aliases removed from the map
    // disappear from storage.
    new JdbcQueryHelper(DELETE_ALIASES).setId(1, view.getId()).executeUpdate();
    for (Map.Entry<String, Id> alias : view.getAliases().entrySet())
    {
      Id target = alias.getValue();
      JdbcQueryHelper insert = new JdbcQueryHelper(INSERT_ALIAS).setId(1, view.getId()).setString(2, alias.getKey());
      // At most one of columns 3 to 6 gets the target, chosen by its data type; a null target or
      // one of any other type leaves all four null, and loadAliases then skips that row.
      insert.setId(3, isOf(target, Group.DATA_TYPE) ? target : null);
      insert.setId(4, isOf(target, GradableItem.DATA_TYPE) ? target : null);
      insert.setId(5, isOf(target, GradebookType.DATA_TYPE) ? target : null);
      insert.setId(6, isOf(target, GradingPeriod.DATA_TYPE) ? target : null);
      insert.executeUpdate();
    }
  }

  @Override
  public void deleteById(Id id)
  {
    // Alias rows are removed first so none are left pointing at the deleted view.
    new JdbcQueryHelper(DELETE_ALIASES).setId(1, id).executeUpdate();
    super.deleteById(id);
  }

  private static boolean isOf(Id id, blackboard.persist.DataType dataType)
  {
    // A null id matches no data type.
    return id != null && dataType.equals(id.getDataType());
  }

  private void loadAliases(GradebookCustomView view)
  {
    Map<String, Id> aliases = view.getAliases();
    // Rows are merged into the view's existing map, so an alias name read twice keeps the last
    // row's target.
    new JdbcQueryHelper(LOAD_ALIASES).setId(1, view.getId()).forEach(row -> {
      String alias = row.getString(1);
      Id id = row.getId(2, Group.DATA_TYPE);
      // Checked in the order group, column, category, grading period; the first non-null id is
      // taken.
      if (id == null)
      {
        id = row.getId(3, GradableItem.DATA_TYPE);
      }
      if (id == null)
      {
        id = row.getId(4, GradebookType.DATA_TYPE);
      }
      if (id == null)
      {
        id = row.getId(5, GradingPeriod.DATA_TYPE);
      }
      if (id != null)
      {
        aliases.put(alias, id);
      }
    });
  }
}
