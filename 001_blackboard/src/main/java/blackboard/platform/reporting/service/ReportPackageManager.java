package blackboard.platform.reporting.service;

import blackboard.platform.reporting.ReportPackage;

/**
 * Hands out report packages by name.
 */
public interface ReportPackageManager
{
  /** @return the package of that name; a package whose manifest changed is read again */
  ReportPackage getPackage( String name );
}
