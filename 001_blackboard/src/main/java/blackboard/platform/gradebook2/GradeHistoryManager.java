/*
 * Declares the grade history operations: clearing a course's history, listing and counting the
 * entries the current user may view, and testing or setting whether logging is on at system and
 * course level for a service level. Every method declares BbSecurityException.
 */
package blackboard.platform.gradebook2;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Calendar;
import java.util.List;

/**
 * Reads and clears the grade history of courses, and answers whether grade history logging is on.
 */
public interface GradeHistoryManager
{
  void clearHistory(Id courseId) throws BbSecurityException;
  List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUser(Id courseId, Id gradableItemId, Calendar since) throws BbSecurityException;
  /**
   * Paged form of the listing above: ascending sets the sort order, and currentPage with
   * resultsPerPage picks the slice.
   */
  List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUser(Id courseId, Id gradableItemId, Calendar since, boolean ascending, int currentPage, int resultsPerPage) throws BbSecurityException;
  /**
   * Counts entries under the same course, item and since filter, which gives the page count: 45
   * entries at 20 per page make 3 pages.
   */
  int getCourseGradeHistoryViewableByCurrentUserCountBySince(Id courseId, Id gradableItemId, Calendar since) throws BbSecurityException;
  int getNumCourseGradeHistoryViewableByCurrentUser(Id courseId) throws BbSecurityException;
  boolean isLoggingControlAvailable(Course.ServiceLevel sl) throws BbSecurityException;
  boolean isLoggingEnabledForCourse(Id courseId, Course.ServiceLevel sl) throws BbSecurityException;
  boolean isLoggingEnabledForSystem(Course.ServiceLevel sl) throws BbSecurityException;
  boolean isLoggingDeletionAllowed(Course.ServiceLevel sl) throws BbSecurityException;
  void setGradebookCourseAvailability(Id courseId, Course.ServiceLevel sl, boolean availability) throws BbSecurityException;
}
