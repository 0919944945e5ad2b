package blackboard.platform.ws;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;

/**
 * A deployed web service, as registered in the web service configuration.
 */
public class WsService extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(WsService.class);

  private String _name;
  private String _fileName;
  /**
   * Stays UNKNOWN until a file is installed. The manager's typeOf then sets SERVICE or POJO from
   * the file name's ending.
   */
  private WsServiceManager.WebserviceType _type = WsServiceManager.WebserviceType.UNKNOWN;
  /**
   * New services start out available.
   */
  private boolean _available = true;
  /**
   * When it is null, updateService writes common logging at default verbosity and leaves the
   * restrictions as they are.
   */
  private PerService _configuration;

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  /**
   * @return name of the deployed file (.aar or .jar)
   */
  public String getFileName()
  {
    return _fileName;
  }

  public void setFileName(String fileName)
  {
    _fileName = fileName;
  }

  public WsServiceManager.WebserviceType getType()
  {
    return _type;
  }

  public void setType(WsServiceManager.WebserviceType type)
  {
    _type = type;
  }

  public boolean isAvailable()
  {
    return _available;
  }

  public void setAvailable(boolean available)
  {
    _available = available;
  }

  /**
   * @return the service's configuration (logging, restricted operations)
   */
  public PerService getConfiguration()
  {
    return _configuration;
  }

  public void setConfiguration(PerService configuration)
  {
    _configuration = configuration;
  }
}
