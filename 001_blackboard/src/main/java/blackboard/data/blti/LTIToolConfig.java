package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.NullRefersTo;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * An LTI tool registered through a tool proxy, tied to the domain configuration whose key and
 * settings its launches use. The placement and usage counts are filled only by the loads that count
 * them.
 */
@Table("lti_tool_config")
public class LTIToolConfig extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(LTIToolConfig.class);

  /** Whether the tool may be launched. */
  public enum Status
  {
    Approved, Excluded, NeedsApproval
  }

  @Column(value = "tool_proxy_pk1", def = "toolProxyId")
  @NullRefersTo
  private Id _toolProxyId;

  @Column(value = "blti_domain_config_pk1", def = "bltiDomainConfigId")
  @RefersTo(BasicLTIDomainConfig.class)
  private Id _bltiDomainConfigId;

  /**
   * A new config starts as NeedsApproval, so a tool is never Approved until its status is set so.
   */
  @Column(value = "config_status", def = "configStatus")
  private Status _configStatus = Status.NeedsApproval;

  private int _placementCount;
  private int _usageCount;

  public Id getToolProxyId()
  {
    return _toolProxyId;
  }

  public void setToolProxyId(Id toolProxyId)
  {
    _toolProxyId = toolProxyId;
  }

  /**
   * The domain configuration whose key and settings this tool's launches use.
   */
  public Id getBltiDomainConfigid()
  {
    return _bltiDomainConfigId;
  }

  public void setBltiDomainConfigId(Id bltiDomainConfigId)
  {
    _bltiDomainConfigId = bltiDomainConfigId;
  }

  public Status getConfigStatus()
  {
    return _configStatus;
  }

  public void setConfigStatus(Status configStatus)
  {
    _configStatus = configStatus;
  }

  public int getPlacementCount()
  {
    return _placementCount;
  }

  public void setPlacementCount(int placementCount)
  {
    _placementCount = placementCount;
  }

  public int getUsageCount()
  {
    return _usageCount;
  }

  public void setUsageCount(int usageCount)
  {
    _usageCount = usageCount;
  }
}
