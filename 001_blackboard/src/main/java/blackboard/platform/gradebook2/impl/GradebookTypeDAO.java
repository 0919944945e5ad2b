package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.GradebookType;

import java.util.List;

/**
 * Data access for gradebook categories (gradebook_type rows).
 */
public class GradebookTypeDAO extends SimpleDAO<GradebookType>
{
  /**
   * Columns of a deleted category remain, with no category.
   */
  private static final String UNLINK_ITEMS = "UPDATE gradebook_main SET gradebook_type_pk1 = NULL WHERE gradebook_type_pk1 = ?";
  private static final String DELETE_FORMULA_ALIAS = "DELETE FROM gradebook_formula_alias WHERE gradebook_type_pk1 = ?";

  public GradebookTypeDAO()
  {
    super(GradebookType.class, "GradebookType");
  }

  public static GradebookTypeDAO get()
  {
    return new GradebookTypeDAO();
  }

  /**
   * @return the categories of the course, ordered by title
   */
  public List<GradebookType> getGradebookTypeForCourse(Id courseId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("courseId", courseId);
    q.addOrderBy("title", true);
    return getDAOSupport().loadList(q);
  }

  /**
   * @param title the stored title (for system categories, the bundle key such as "Test.name")
   * @return the categories of the course with that title
   */
  public List<GradebookType> getGradebookTypeByCourseAndTitle(Id courseId, String title)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("courseId", courseId);
    q.addWhere("title", title);
    return getDAOSupport().loadList(q);
  }

  /**
   * Deletes a user-defined category of the course. Its columns are left without a category and
   * calculated columns stop referring to it.
   *
   * @throws KeyNotFoundException when the course has no user-defined category with that id
   */
  public void deleteUserDefinedCategory(Id categoryId, Id courseId) throws KeyNotFoundException
  {
    GradebookType category = loadById(categoryId);
    // System categories and categories of other courses get the same exception as a missing id.
    if (!category.getUserDefined() || !category.getCourseId().equals(courseId))
    {
      throw new KeyNotFoundException("No user defined category " + categoryId + " in course " + courseId);
    }
    // References are cleared before the category row is deleted, so no column or formula alias is
    // left pointing at it.
    new JdbcQueryHelper(UNLINK_ITEMS).setId(1, categoryId).executeUpdate();
    new JdbcQueryHelper(DELETE_FORMULA_ALIAS).setId(1, categoryId).executeUpdate();
    deleteById(categoryId);
  }
}
