/*
 * Contract for grading blogs and journals: finding a blog or its id by grade handle within a
 * course, reading points possible and whether students see the grade, saving grade column data,
 * and deleting a grade column. Blog reaches it through BlogGradeManagerFactory for points possible
 * and grade visibility. The save and delete methods carry @Transaction, and delete may throw
 * persistence or security exceptions.
 */
package blackboard.platform.blog;

import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.security.authentication.BbSecurityException;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

public interface BlogGradeManager
{
  public Blog getBlogByGradeHandle(String gradeHandle, Id courseId);
  public Id getBlogIdByGradeHandle(String gradeHandle, Id courseId);

  @Deprecated
  public float getBlogPointsPossible(Blog blog);
  public BigDecimal getBlogPointsPossibleBigDecimal(Blog blog);

  public boolean isGradeVisibleToStudent(Blog blog);

  @Transaction
  public Id saveBlogGradeInformation(List<ActivityCountColumnDef> columnDefs, Blog blog, BigDecimal pointsPossible);

  @Transaction
  public void deleteGradeCenterColumn(Id columnId, boolean deleteData) throws PersistenceException, BbSecurityException;

  /**
   * Overload of saveBlogGradeInformation that also takes a grade date.
   */
  @Transaction
  public Id saveBlogGradeInformation(List<ActivityCountColumnDef> columnDefs, Blog blog, BigDecimal pointsPossible,
      Calendar gradeDate);
}
