package blackboard.platform.gradebook2.performancecode;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

/**
 * Data access for performance codes.
 */
public class PerformanceCodeDAO extends SimpleDAO<PerformanceCode>
{
  /**
   * Matching on the course as well as pk1 means an id from another course deletes nothing.
   */
  private static final String DELETE_IN_COURSE = "DELETE FROM gradebook_perf_code WHERE crsmain_pk1 = ? AND pk1 = ?";

  public PerformanceCodeDAO()
  {
    super(PerformanceCode.class, "PerformanceCode");
  }

  /**
   * @param courseId the course
   * @return the codes defined in the course, ordered by code
   */
  public List<PerformanceCode> getCodesByCourseId(Id courseId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("courseId", courseId);
    q.addOrderBy("code", true);
    return getDAOSupport().loadList(q);
  }

  /**
   * Deletes the code only if it belongs to the course.
   */
  public void deleteCode(Id courseId, Id id)
  {
    // The affected row count is ignored, so a code that does not match raises no error.
    new JdbcQueryHelper(DELETE_IN_COURSE).setId(1, courseId).setId(2, id).executeUpdate();
  }
}
