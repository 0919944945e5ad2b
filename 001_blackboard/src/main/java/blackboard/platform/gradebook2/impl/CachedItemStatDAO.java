package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

/**
 * Data access for the cached column statistics. Any grade change drops the statistics of its
 * column (or course), and the next book load computes them again.
 */
public class CachedItemStatDAO extends SimpleDAO<CachedItemStat>
{
  private static final String DELETE_BY_COURSE = "DELETE FROM gradebook_item_stat WHERE crsmain_pk1 = ?";
  private static final String DELETE_BY_ITEM = "DELETE FROM gradebook_item_stat WHERE gradebook_main_pk1 = ?";
  /**
   * Finds the column through the grade row; an unknown grade id deletes nothing.
   */
  private static final String DELETE_BY_GRADE =
      "DELETE FROM gradebook_item_stat WHERE gradebook_main_pk1 IN"
      + " (SELECT gradebook_main_pk1 FROM gradebook_grade WHERE pk1 = ?)";
  /**
   * Goes from attempt to grade to column, so only the statistics of that one column are dropped.
   */
  private static final String DELETE_BY_ATTEMPT =
      "DELETE FROM gradebook_item_stat WHERE gradebook_main_pk1 IN (SELECT g.gradebook_main_pk1 FROM gradebook_grade g"
      + " JOIN attempt a ON a.gradebook_grade_pk1 = g.pk1 WHERE a.pk1 = ?)";
  private static final String COUNT_STAT_COLUMNS =
      "SELECT COUNT(*) FROM gradebook_main WHERE crsmain_pk1 = ? AND stat_visible_to_stu_ind = 'Y'";

  private CachedItemStatDAO()
  {
    super(CachedItemStat.class, "Grade");
  }

  public static CachedItemStatDAO get()
  {
    return new CachedItemStatDAO();
  }

  /**
   * @return the cached statistics of the course's columns
   */
  public List<CachedItemStat> getItemStats(Id courseId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("courseId", courseId);
    return getDAOSupport().loadList(q);
  }

  /**
   * @return true when some column of the course shows its statistics to students, so the book
   *         needs them
   */
  public boolean includesStatistics(Id courseId)
  {
    Long count = new JdbcQueryHelper(COUNT_STAT_COLUMNS).setId(1, courseId).getFirstLong(0L);
    // True as soon as one column of the course is flagged 'Y'; a missing count is read as false.
    return count != null && count > 0;
  }

  public void deleteByCourseId(Id courseId)
  {
    new JdbcQueryHelper(DELETE_BY_COURSE).setId(1, courseId).executeUpdate();
  }

  public void deleteByItemId(Id gradableItemId)
  {
    new JdbcQueryHelper(DELETE_BY_ITEM).setId(1, gradableItemId).executeUpdate();
  }

  public void deleteByGradeId(Id gradeId)
  {
    new JdbcQueryHelper(DELETE_BY_GRADE).setId(1, gradeId).executeUpdate();
  }

  public void deleteByAttemptId(Id attemptId)
  {
    new JdbcQueryHelper(DELETE_BY_ATTEMPT).setId(1, attemptId).executeUpdate();
  }
}
