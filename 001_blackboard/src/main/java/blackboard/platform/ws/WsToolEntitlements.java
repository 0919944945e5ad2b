package blackboard.platform.ws;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * An entitlement registered for a web service tool, with the kind of login it is granted for.
 */
public class WsToolEntitlements extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(WsToolEntitlements.class);

  /**
   * Logins the entitlement is granted for.
   */
  public enum UsageType
  {
    /** Tools that log in with a ticket. */
    TICKET,
    /** Tools that log in over SSL with their shared secret. */
    SSL,
    /** Both. */
    BOTH
  }

  private Id _toolId;
  private String _entitlement;
  /**
   * Defaults to BOTH. Every usage filter in the manager keeps BOTH entries.
   */
  private UsageType _usage = UsageType.BOTH;

  public WsToolEntitlements()
  {
  }

  /**
   * usage must not be null by the time the entitlement is registered, because the manager stores
   * usage.name().
   */
  public WsToolEntitlements(Id toolId, String entitlement, UsageType usage)
  {
    _toolId = toolId;
    _entitlement = entitlement;
    _usage = usage;
  }

  public Id getToolId()
  {
    return _toolId;
  }

  public void setToolId(Id toolId)
  {
    _toolId = toolId;
  }

  public String getEntitlement()
  {
    return _entitlement;
  }

  public void setEntitlement(String entitlement)
  {
    _entitlement = entitlement;
  }

  public UsageType getUsage()
  {
    return _usage;
  }

  public void setUsage(UsageType usage)
  {
    _usage = usage;
  }
}
