package blackboard.platform.reporting.service;

/**
 * Hands out the report providers by key, started.
 */
public interface ReportProviderService
{
  /**
   * @param providerKey the key of the provider (ReportProvider.getProviderKey)
   * @return the started provider
   * @throws blackboard.platform.reporting.ReportingException when there is no such provider or it
   *         cannot start
   */
  ReportProvider getProvider( String providerKey );
}
