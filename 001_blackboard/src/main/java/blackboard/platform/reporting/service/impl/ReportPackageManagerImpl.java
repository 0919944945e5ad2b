package blackboard.platform.reporting.service.impl;

import blackboard.platform.reporting.ReportPackage;
import blackboard.platform.reporting.service.ReportPackageManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps one ReportPackage (with its class loader) per name, and builds it again when the
 * package's manifest has changed since.
 */
public class ReportPackageManagerImpl implements ReportPackageManager
{
  private final ConcurrentMap<String, ReportPackage> _packages = new ConcurrentHashMap<String, ReportPackage>();

  @Override
  public ReportPackage getPackage( String name )
  {
    // compute runs atomically for each name, so concurrent callers build one package. A null name
    // throws NullPointerException. The ReportPackage constructor runs inside compute and must not
    // use this map.
    return _packages.compute( name, ( n, pkg ) -> ( pkg == null || pkg.isModified() ) ? new ReportPackage( n ) : pkg );
  }
}
