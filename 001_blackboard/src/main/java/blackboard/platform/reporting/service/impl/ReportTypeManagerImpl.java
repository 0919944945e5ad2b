/*
 * Resolves a report type name to the matching SystemReportType constant by scanning all the
 * constants in order.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.platform.reporting.ReportType;
import blackboard.platform.reporting.SystemReportType;
import blackboard.platform.reporting.service.ReportTypeManager;

/**
 * The report types are the system report types.
 */
public class ReportTypeManagerImpl implements ReportTypeManager
{
  @Override
  public ReportType getReportType( String name )
  {
    for ( SystemReportType type : SystemReportType.values() )
    {
      if ( type.getName().equals( name ) )
      {
        return type;
      }
    }
    // A null or unmatched name ends here, because matching is exact and case-sensitive.
    throw new IllegalArgumentException( "Unknown report type: " + name );
  }
}
