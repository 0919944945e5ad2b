package blackboard.platform.ws;

import blackboard.persist.Id;
import blackboard.platform.log.LogService;

/**
 * Static access to the web service configuration held by the {@link WsServiceManager}.
 */
public final class WebserviceConfiguration
{
  private WebserviceConfiguration()
  {
  }

  /**
   * @return the client with the id, or null
   */
  public static WsClient getWsClient(Id clientId)
  {
    return WsServiceManagerFactory.getInstance().getClientById(clientId);
  }

  /**
   * @return the client registered with the vendor id and program id, or null
   */
  public static WsClient getClientByName(String vendorId, String programId)
  {
    // A linear scan over all clients where the first match wins; the ids compare case-sensitively,
    // and a null vendorId or programId throws NullPointerException.
    for (WsClient client : WsServiceManagerFactory.getInstance().loadClients())
    {
      if (vendorId.equals(client.getVendorId()) && programId.equals(client.getProgramId()))
      {
        return client;
      }
    }
    return null;
  }

  private static PerService getConfiguration(String webservice)
  {
    WsService service = WsServiceManagerFactory.getInstance().getServiceByName(webservice);
    return service == null ? null : service.getConfiguration();
  }

  /**
   * @return where the web service logs; the common log when it is not configured
   */
  public static PerService.LogType getLogType(String webservice)
  {
    PerService config = getConfiguration(webservice);
    // An unknown service, or one with no configuration, falls back to the common log.
    return config == null ? PerService.LogType.Common : config.getLogType();
  }

  /**
   * @return the verbosity of the web service's log; the default when it is not configured
   */
  public static LogService.Verbosity getLogLevel(String webservice)
  {
    PerService config = getConfiguration(webservice);
    // The same fallback rule, here to the default verbosity.
    return config == null ? LogService.Verbosity.DEFAULT : config.getLogLevel();
  }
}
