package blackboard.platform.reporting.service;

import blackboard.platform.reporting.ReportType;

/**
 * Finds report types by name.
 */
public interface ReportTypeManager
{
  /**
   * @return the report type of that name
   * @throws IllegalArgumentException when there is none
   */
  ReportType getReportType( String name );
}
