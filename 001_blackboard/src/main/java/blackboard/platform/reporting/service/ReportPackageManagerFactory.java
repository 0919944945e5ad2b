/*
 * Creates one ReportPackageManagerImpl when the class loads and returns that same instance from
 * every getInstance call; the private constructor blocks factory instances.
 */
package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.ReportPackageManagerImpl;

/**
 * Hands out the one ReportPackageManager.
 */
public final class ReportPackageManagerFactory
{
  private static final ReportPackageManager INSTANCE = new ReportPackageManagerImpl();

  private ReportPackageManagerFactory()
  {
  }

  public static ReportPackageManager getInstance()
  {
    return INSTANCE;
  }
}
