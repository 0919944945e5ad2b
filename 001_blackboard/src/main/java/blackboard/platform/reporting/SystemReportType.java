/*
 * Each constant carries a fixed name string that getName returns, and every constant reports the
 * same archive handle and is never an outcomes report. isLsCourseReport is true only for ItemStats
 * and isLsOrgReport only for OrgStats.
 */
package blackboard.platform.reporting;

public enum SystemReportType implements ReportType
{
  
  CourseStats("course.content"),
  ItemStats("course.statistics"), 
  LearnerStats("learner.statistics"), 
  OrgStats("organization.statistics"), 
  SystemStats("system.statistics"),
  Standards("learning.standards"),
  StandardsDiscipline("learning.standards.discipline"),
  StandardsLevel("learning.standards.level"),
  StandardsStandard("learning.standards.standard"),
  StandardsDrilldown("learning.standards.drilldown"),
  GradeCenterColumnRubricStats("learn.course.gradecenter.column.stats"),
  RubricStats("learn.course.rubric.stats"),
  UserActivityStats("user.activity.statistics"),
  LearnSurveys("learn.surveys"), 
  LearnSurveysCustom("learn.surveys.custom");
  
  /**
   * Set once by the constructor from the constant's argument; for example, OrgStats holds
   * "organization.statistics".
   */
  private String _name;

  SystemReportType(String name)
  {
    _name = name;
  }
  
  public String getName()
  {
    return _name;
  }

  // all system report types share the system report archive
  public String getReportArchiveHandle()
  {
    return "system_report_archive";
  }

  public boolean isOutcomesReport()
  {
    return false;
  }
  
  public boolean isLsCourseReport()
  {
    // Enum constants are singletons, so equals here is an identity check against ItemStats.
    return ItemStats.equals(this);
  }
  
  public boolean isLsOrgReport()
  {
    return OrgStats.equals(this);
  }

}
