package blackboard.platform.reporting.service.birt;

import java.security.BasicPermission;

/**
 * Permission to run the BIRT reports of one report type (named by the type).
 */
public class BirtReportPermission extends BasicPermission
{
  private static final long serialVersionUID = 1L;

  public BirtReportPermission( String reportType )
  {
    // The report type name is the permission name, matched the BasicPermission way.
    super( reportType );
  }
}
