package blackboard.platform.gradebook2.impl;

import blackboard.data.course.Course;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.GradeHistoryEntry;
import blackboard.platform.gradebook2.GradeHistoryManager;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Grade history manager. The history rows come from GradeHistoryDAO; whether history is logged is
 * kept in the system registry, per kind of course (course or organization) and per course.
 */
public class GradeHistoryManagerImpl implements GradeHistoryManager
{
  /**
   * Keys are prefix + setting + ".org" for COMMUNITY or ".course" otherwise; the per-course key is
   * prefix + "enabled." + the course's external id.
   */
  private static final String KEY_PREFIX = "gradebook.grade_history.";

  /**
   * Passed to every GradebookSecurityUtil check of this manager.
   */
  private final boolean _securityCheck;

  public GradeHistoryManagerImpl(boolean securityCheck)
  {
    _securityCheck = securityCheck;
  }

  @Override
  public void clearHistory(Id courseId) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    GradeHistoryDAO.get().clearHistory(courseId);
  }

  @Override
  public List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUser(Id courseId, Id gradableItemId, Calendar since)
      throws BbSecurityException
  {
    GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);
    return GradeHistoryDAO.get().getCourseGradeHistoryViewableByCurrentUserSince(courseId, gradableItemId, since);
  }

  /**
   * Returns one page of the history, ordered by date.
   *
   * @param currentPage the page, counted from 1
   * @param resultsPerPage the page size; 0 or less returns every entry
   */
  @Override
  public List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUser(Id courseId, Id gradableItemId, Calendar since,
                                                                           boolean ascending, int currentPage,
                                                                           int resultsPerPage)
      throws BbSecurityException
  {
    // Copied so it can be sorted; the security check runs in the overload called here.
    List<GradeHistoryEntry> entries =
        new ArrayList<>(getCourseGradeHistoryViewableByCurrentUser(courseId, gradableItemId, since));
    // Entries without a date come first when ascending and last when descending, because
    // reversed() also reverses the null ordering.
    Comparator<GradeHistoryEntry> byDate =
        Comparator.comparing(GradeHistoryEntry::getDateLogged, Comparator.nullsFirst(Comparator.naturalOrder()));
    entries.sort(ascending ? byDate : byDate.reversed());
    if (resultsPerPage <= 0)
    {
      return entries;
    }
    // Example: page 3 with 20 per page starts at index 40; pages below 1 give the first page.
    int from = Math.max(0, (currentPage - 1) * resultsPerPage);
    if (from >= entries.size())
    {
      // A page past the end is empty rather than an error.
      return Collections.emptyList();
    }
    // Copied so the returned page is not a view of the full sorted list.
    return new ArrayList<>(entries.subList(from, Math.min(entries.size(), from + resultsPerPage)));
  }

  @Override
  public int getCourseGradeHistoryViewableByCurrentUserCountBySince(Id courseId, Id gradableItemId, Calendar since)
      throws BbSecurityException
  {
    // Counts by loading every matching entry.
    return getCourseGradeHistoryViewableByCurrentUser(courseId, gradableItemId, since).size();
  }

  @Override
  public int getNumCourseGradeHistoryViewableByCurrentUser(Id courseId) throws BbSecurityException
  {
    GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);
    return GradeHistoryDAO.get().getNumCourseGradeHistoryViewableByCurrentUser(courseId);
  }

  @Override
  public boolean isLoggingControlAvailable(Course.ServiceLevel sl) throws BbSecurityException
  {
    // Every registry flag here reads as true when it is unset.
    return SystemRegistryUtil.getBoolean(key("control_available", sl), true);
  }

  @Override
  public boolean isLoggingEnabledForSystem(Course.ServiceLevel sl) throws BbSecurityException
  {
    return SystemRegistryUtil.getBoolean(key("enabled", sl), true);
  }

  /**
   * Logging is on for a course when it is on for its kind of course and the course has not turned
   * it off.
   */
  @Override
  public boolean isLoggingEnabledForCourse(Id courseId, Course.ServiceLevel sl) throws BbSecurityException
  {
    // The per-course key carries no service level, so one stored course value applies whatever sl
    // is passed.
    return isLoggingEnabledForSystem(sl) && SystemRegistryUtil.getBoolean(courseKey(courseId), true);
  }

  @Override
  public boolean isLoggingDeletionAllowed(Course.ServiceLevel sl) throws BbSecurityException
  {
    return SystemRegistryUtil.getBoolean(key("deletion_allowed", sl), true);
  }

  /**
   * Turns logging on or off for one course; refused when the control is not offered to courses of
   * this kind.
   */
  @Override
  public void setGradebookCourseAvailability(Id courseId, Course.ServiceLevel sl, boolean availability)
      throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    // The course value is only written when the control is offered; isLoggingEnabledForCourse
    // reads it without this check.
    if (!isLoggingControlAvailable(sl))
    {
      throw new BbSecurityException("Grade history logging cannot be changed for this course");
    }
    SystemRegistryUtil.setBoolean(courseKey(courseId), availability);
  }

  private static String key(String setting, Course.ServiceLevel sl)
  {
    // Any level other than COMMUNITY, null included, uses ".course".
    return KEY_PREFIX + setting + (Course.ServiceLevel.COMMUNITY.equals(sl) ? ".org" : ".course");
  }

  private static String courseKey(Id courseId)
  {
    // The course's external id is the last part of the key.
    return KEY_PREFIX + "enabled." + courseId.toExternalString();
  }
}
