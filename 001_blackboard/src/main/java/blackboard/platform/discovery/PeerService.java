package blackboard.platform.discovery;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

/**
 * The registration of a service offered by one application node: which node, which service and
 * how to reach it (the payload). Stored one row per node and service; the node's heartbeat keeps
 * the last-seen date of its rows current.
 */
@Table("peer_service")
public class PeerService extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(PeerService.class);

  @Column("node_id")
  private String _nodeId;

  @Column("service_id")
  private String _serviceId;

  /**
   * Connection details of the service (IP, port, URL...).
   */
  @Column(value = "payload", multiByte = true)
  private String _payload;

  /**
   * Whether listeners should ignore the node becoming unavailable, because clients delete the
   * registration themselves.
   */
  @Column("manual_delete_ind")
  private boolean _manualDeleteInd;

  @Column("last_seen")
  private Calendar _lastSeen;

  /**
   * Leaves every field unset, including last-seen, which stays null until loaded or set. The
   * manual-delete flag defaults to false.
   */
  public PeerService()
  {
  }

  public PeerService(String nodeId, String serviceId, String payload)
  {
    _nodeId = nodeId;
    _serviceId = serviceId;
    _payload = payload;
    // A new registration counts as seen now, using the local clock and default time zone.
    _lastSeen = Calendar.getInstance();
  }

  public String getNodeId()
  {
    return _nodeId;
  }

  public void setNodeId(String nodeId)
  {
    _nodeId = nodeId;
  }

  public String getServiceId()
  {
    return _serviceId;
  }

  public void setServiceId(String serviceId)
  {
    _serviceId = serviceId;
  }

  public String getPayload()
  {
    return _payload;
  }

  public void setPayload(String payload)
  {
    _payload = payload;
  }

  public boolean getManualDeleteInd()
  {
    return _manualDeleteInd;
  }

  public void setManualDeleteInd(boolean manualDeleteInd)
  {
    _manualDeleteInd = manualDeleteInd;
  }

  public Calendar getLastSeen()
  {
    return _lastSeen;
  }

  /**
   * The Calendar is stored as the same object, not copied. Changing it afterwards changes this
   * registration.
   */
  public void setLastSeen(Calendar lastSeen)
  {
    _lastSeen = lastSeen;
  }

  @Override
  public String toString()
  {
    return "PeerService[node=" + _nodeId + ", service=" + _serviceId + ", payload=" + _payload + "]";
  }
}
