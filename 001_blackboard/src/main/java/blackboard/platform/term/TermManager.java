/*
 * Contract for reading, saving and removing terms, and for placing courses into terms and taking
 * them out again. It also answers per-user questions, such as which terms a user's courses fall in
 * and whether a term is visible to a user.
 */
package blackboard.platform.term;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.term.TermSearch;

import java.util.List;
import java.util.Map;

/**
 * Manages terms and the assignment of courses to terms.
 */
public interface TermManager
{
  Id addCourseToTerm(Id courseId, Id termId);

  List<Course> loadCoursesInTerm(Id termId);

  Term loadTerm(Id termId) throws KeyNotFoundException;

  List<Term> loadTerms(boolean onlyAvailable);

  List<Term> loadByTermSearch(TermSearch termSearch);

  /**
   * Takes only the course id, because a course is in at most one term, so the course alone
   * identifies the assignment.
   */
  void removeCourseFromTerm(Id courseId);

  void saveTerm(Term term);

  void removeTerm(Id termId);

  Term loadTermByCourseId(Id courseId);

  List<CourseTerm> getCourseTermsForUser(Id userId);

  List<Term> loadTermsByName(String name);

  Term loadBySourcedidId(String sourcedidId);

  Map<Id, Term> loadTerms(List<Id> courseIds);

  boolean isTermVisibleForUser(Id userId, Id termId);

  void updateCourseForTerm(Id courseId, Id termId);
}
