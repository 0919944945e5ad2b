package blackboard.platform.ws;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;

/**
 * A registered web service client (tool), identified by vendor id and program id, with the shared
 * secret it logs in with.
 */
public class WsClient extends AbstractIdentifiable
{
  /**
   * Data type used both for the generated key of a new client row and for the id of each loaded
   * row.
   */
  public static final DataType DATA_TYPE = new DataType(WsClient.class);

  /**
   * Holds the same pk1 value as the id, as an Integer. It is set together with the id whenever a
   * client row is inserted or loaded.
   */
  private Integer _intId;
  private String _name;
  private String _vendorId;
  private String _programId;
  private String _description;
  private String _url;
  /**
   * This class writes the value to the shared_secret column exactly as it is held here.
   */
  private String _sharedSecret;
  private boolean _availableInd;
  private boolean _logStatus;
  /**
   * This is matched as a column value by the manager's client lookup by name and service name.
   */
  private String _serviceName;

  /**
   * @return the numeric id of the client, as web service sessions refer to it
   */
  public Integer getIntId()
  {
    return _intId;
  }

  public void setIntId(Integer intId)
  {
    _intId = intId;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getVendorId()
  {
    return _vendorId;
  }

  public void setVendorId(String vendorId)
  {
    _vendorId = vendorId;
  }

  public String getProgramId()
  {
    return _programId;
  }

  public void setProgramId(String programId)
  {
    _programId = programId;
  }

  /**
   * @return the client's description; for proxy tools, the tool description document
   */
  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String description)
  {
    _description = description;
  }

  public String getUrl()
  {
    return _url;
  }

  public void setUrl(String url)
  {
    _url = url;
  }

  public String getSharedSecret()
  {
    return _sharedSecret;
  }

  public void setSharedSecret(String sharedSecret)
  {
    _sharedSecret = sharedSecret;
  }

  /**
   * @return true when the client may log in
   */
  public boolean getAvailableInd()
  {
    return _availableInd;
  }

  public void setAvailableInd(boolean availableInd)
  {
    _availableInd = availableInd;
  }

  /**
   * @return true when the client's requests and responses are logged
   */
  public boolean getLogStatus()
  {
    return _logStatus;
  }

  public void setLogStatus(boolean logStatus)
  {
    _logStatus = logStatus;
  }

  /**
   * @return the web service the client is registered with
   */
  public String getServiceName()
  {
    return _serviceName;
  }

  public void setServiceName(String serviceName)
  {
    _serviceName = serviceName;
  }
}
