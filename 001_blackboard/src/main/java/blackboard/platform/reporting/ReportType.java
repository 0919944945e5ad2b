package blackboard.platform.reporting;

/**
 * A kind of report: the name it is known by, the archive its output goes to and the audience
 * (outcomes, course or organization) it reports on.
 */
public interface ReportType
{
  /**
   * @return the identifier the type is known by, e.g. "course.content"
   */
  String getName();

  /**
   * @return the handle of the archive in which reports of this type are kept
   */
  String getReportArchiveHandle();

  /**
   * True when reports of this type are about outcomes, the third audience beside course and
   * organization.
   */
  boolean isOutcomesReport();

  /**
   * @return true when reports of this type are about a course
   */
  boolean isLsCourseReport();

  /**
   * @return true when reports of this type are about an organization
   */
  boolean isLsOrgReport();
}
