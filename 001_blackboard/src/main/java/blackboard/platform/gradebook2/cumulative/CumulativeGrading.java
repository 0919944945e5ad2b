package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;

import java.util.Set;

/**
 * A parsed calculated-column formula, or one element of it. Elements form a tree: leaves name
 * columns or categories, inner nodes combine the results of their children.
 */
public interface CumulativeGrading
{
  /**
   * Returns the ids of the non-calculated columns this formula reads.
   *
   * @param bookData the book to resolve columns and formulas in
   * @param previousItemIds the calculated columns on the path from the root, used to find cycles
   * @return the column ids, or null when the element contributes none
   * @throws CyclicDependencyException when a calculated column depends on itself
   */
  Set<Id> getCumulativeItemIdSet(BookDataForCumulativeGrading bookData, Set<Id> previousItemIds)
      throws CyclicDependencyException;

  /**
   * Evaluates the formula for one student.
   *
   * @param studentId the course membership of the student
   * @param bookData the book to read grades from
   * @param previousItemIds the calculated columns on the path from the root, used to find cycles
   * @return the result, or null when the element does not count for the student
   * @throws CyclicDependencyException when a calculated column depends on itself
   */
  Result evaluate(Id studentId, BookDataForCumulativeGrading bookData, Set<Id> previousItemIds)
      throws CyclicDependencyException;

  /**
   * @param bookData the book to look up column and category names in
   * @return a readable, localized description of the formula
   */
  String toLocaleString(BookData bookData);
}
