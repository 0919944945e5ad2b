/*
 * Declares the grade-book view that cumulative grading works against. Through it a calculation
 * looks up formulas, gradable items, category membership and per-student grades, and records
 * calculated results. It also carries a formula filter, a cache-style hook for custom computations
 * and a flag that picks which score value is read. CategoryGrading reads items through
 * getCategoryGradeItems, getItem and getByStudent.
 */
package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeWithAttemptScore;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiFunction;
import java.util.function.Predicate;

public interface BookDataForCumulativeGrading
{
  public CumulativeGradingFormula getFormula(Id grading_formula_id);

  public List<GradableItem> getGradableItems();

  public GradableItem getItem(Id id);

  public GradeWithAttemptScore get(Id student, Id gradeable_item_id);

  public Integer getUngradedItemCount(Id user_id, Id gradebook_type_id);

  public void addCalculatedResult(Id student, Id gradeable_item_id, Result result);

  public List<Id> getCategoryGradeItems(Id gradebook_type_id);

  public void runCumulativeGrading();

  public void setFormulaFilterForCumulativeGrading(Predicate<CumulativeGradingFormula> filter);

  public BigDecimal computeCustomCumulativeGradingIfAbsent(String className, Properties properties,
      BiFunction<String, Properties, BigDecimal> computation);

  /**
   * Maps gradable item id to that student's grade, or null; CategoryGrading then treats every item
   * as ungraded.
   */
  public Map<Id, GradeWithAttemptScore> getByStudent(Id user_id);
  
  // returns the collection of computed grades
  public Collection<GradeWithAttemptScore> getComputedGrades();
  
  public boolean isCalculateReadyToPostGrade();
}
