/*
 * Maps provider keys to report providers and hands one out by key. The map is filled only in the
 * constructor, with the single BIRT provider, and is only read afterwards. startup() is called on
 * every successful lookup.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.ReportProvider;
import blackboard.platform.reporting.service.ReportProviderService;
import blackboard.platform.reporting.service.birt.BirtReportProviderImpl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Knows the report providers of the platform (the BIRT provider) and starts each on first use.
 */
public class ReportProviderServiceImpl implements ReportProviderService
{
  private final Map<String, ReportProvider> _providers = new LinkedHashMap<String, ReportProvider>();

  public ReportProviderServiceImpl()
  {
    // The provider chooses its own key, so callers must use getProviderKey() and not a hard-coded
    // name.
    ReportProvider birt = new BirtReportProviderImpl();
    _providers.put( birt.getProviderKey(), birt );
  }

  @Override
  public ReportProvider getProvider( String providerKey )
  {
    ReportProvider provider = _providers.get( providerKey );
    if ( provider == null )
    {
      // A null or unknown key fails here instead of returning null.
      throw new ReportingException( "No report provider with key " + providerKey );
    }
    // This runs on every call, not just the first.
    provider.startup();
    return provider;
  }
}
