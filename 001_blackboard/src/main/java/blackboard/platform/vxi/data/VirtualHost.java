package blackboard.platform.vxi.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

/**
 * A host name under which a {@link VirtualInstallation} is reached (a row of bb_instance_host).
 */
@PublicAPI
public class VirtualHost extends BbObject
{
  private static final long serialVersionUID = 1L;

  /**
   * Holds the <code>DataType</code> instance for this class.
   */
  public static final DataType DATA_TYPE = new DataType(VirtualHost.class);

  public VirtualHost()
  {
    // Defaults of a new host: no name and no installation yet, online, and not the default host.
    _bbAttributes.setString("Hostname", null);
    _bbAttributes.setId("VirtualInstallationId", Id.UNSET_ID);
    // The loader overwrites these flags with the stored online_ind and default_ind.
    _bbAttributes.setBoolean("OnlineInd", true);
    _bbAttributes.setBoolean("DefaultInd", false);
  }

  /** @return the host name */
  public String getHostname()
  {
    return _bbAttributes.getSafeString("Hostname");
  }

  public void setHostname(String hostname)
  {
    _bbAttributes.setString("Hostname", hostname);
  }

  /** @return the id of the installation the host belongs to */
  public Id getVirtualInstallationId()
  {
    return _bbAttributes.getId("VirtualInstallationId");
  }

  public void setVirtualInstallationId(Id id)
  {
    _bbAttributes.setId("VirtualInstallationId", id);
  }

  /** @return true when the host accepts requests */
  public boolean getOnlineIndicator()
  {
    return _bbAttributes.getSafeBoolean("OnlineInd");
  }

  public void setOnlineIndicator(boolean online)
  {
    _bbAttributes.setBoolean("OnlineInd", online);
  }

  /** @return true for the host used when no host name is given */
  public boolean getIsDefault()
  {
    return _bbAttributes.getSafeBoolean("DefaultInd");
  }

  public void setIsDefault(boolean isDefault)
  {
    _bbAttributes.setBoolean("DefaultInd", isDefault);
  }

  /**
   * Ids of hosts are generated with this type in the loader and persister, so it must stay the
   * class's own.
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
