/*
 * Creates one ReportTypeManagerImpl when the class loads and returns that same instance from every
 * getInstance call; the private constructor blocks factory instances.
 */
package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.ReportTypeManagerImpl;

/**
 * Hands out the one ReportTypeManager.
 */
public final class ReportTypeManagerFactory
{
  private static final ReportTypeManager INSTANCE = new ReportTypeManagerImpl();

  private ReportTypeManagerFactory()
  {
  }

  public static ReportTypeManager getInstance()
  {
    return INSTANCE;
  }
}
