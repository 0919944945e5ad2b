/*
 * Creates one ReportProviderServiceImpl when the class loads and returns that same instance from
 * every getInstance call; the private constructor blocks factory instances.
 */
package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.ReportProviderServiceImpl;

/**
 * Hands out the one ReportProviderService.
 */
public final class ReportProviderServiceFactory
{
  private static final ReportProviderService INSTANCE = new ReportProviderServiceImpl();

  private ReportProviderServiceFactory()
  {
  }

  public static ReportProviderService getInstance()
  {
    return INSTANCE;
  }
}
