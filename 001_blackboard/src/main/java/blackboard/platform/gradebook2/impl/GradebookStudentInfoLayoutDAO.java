package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.GradebookStudentInfoLayout;

import java.util.List;

/**
 * Data access for the student information columns of the grade center grid.
 */
public class GradebookStudentInfoLayoutDAO extends SimpleDAO<GradebookStudentInfoLayout>
{
  /**
   * Matched by course and attribute name, not by pk1, so every row of the course with that
   * attribute changes.
   */
  private static final String UPDATE_VISIBLE =
      "UPDATE gradebook_student_info_layout SET visible_ind = ? WHERE crsmain_pk1 = ? AND attribute_name = ?";

  /**
   * Matched by pk1 alone; the course is not checked.
   */
  private static final String UPDATE_POSITION =
      "UPDATE gradebook_student_info_layout SET position = ?, visible_ind = ? WHERE pk1 = ?";

  public GradebookStudentInfoLayoutDAO()
  {
    super(GradebookStudentInfoLayout.class, "GradebookSettings");
  }

  public static GradebookStudentInfoLayoutDAO get()
  {
    return new GradebookStudentInfoLayoutDAO();
  }

  /**
   * @return the student information columns of the course, in position order
   */
  public List<GradebookStudentInfoLayout> getGradingSchemeForCourse(Id courseId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("courseId", courseId);
    q.addOrderBy("position", true);
    return getDAOSupport().loadList(q);
  }

  /**
   * Shows or hides one student information column of the course.
   *
   * @param columnId the grid column id of the column (see GradebookStudentInfoLayout.columnIdToAttributeName)
   */
  public void updateVisible(Id courseId, boolean visible, String columnId)
  {
    new JdbcQueryHelper(UPDATE_VISIBLE).setYesNo(1, visible).setId(2, courseId)
        .setString(3, GradebookStudentInfoLayout.columnIdToAttributeName(columnId)).executeUpdate();
  }

  /**
   * Position and visibility are always written together, so callers pass the current visibility to
   * keep it.
   */
  public void updateStudentInfoLayoutPosition(Id layoutId, int position, boolean visible)
  {
    new JdbcQueryHelper(UPDATE_POSITION).setInt(1, position).setYesNo(2, visible).setId(3, layoutId).executeUpdate();
  }
}
