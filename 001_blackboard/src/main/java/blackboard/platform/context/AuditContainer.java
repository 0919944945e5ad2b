package blackboard.platform.context;

import blackboard.persist.Id;

/**
 * Who makes a change and from where, as recorded in audit columns and passed to the database
 * procedures that write them.
 */
public class AuditContainer
{
  /**
   * Both fields are fixed at construction, so a different user or address needs a new container.
   * ContextImpl.getAuditContainer builds a new one on each call.
   */
  private final Id _modifierId;
  private final String _modifierIPAddress;

  /**
   * @param modifierId id of the user making the change
   * @param modifierIPAddress address of the client, or null outside a request
   */
  public AuditContainer(Id modifierId, String modifierIPAddress)
  {
    _modifierId = modifierId;
    _modifierIPAddress = modifierIPAddress;
  }

  /** @return id of the user making the change */
  public Id getModifierId()
  {
    return _modifierId;
  }

  /** @return address of the client, or null outside a request */
  public String getModifierIPAddress()
  {
    return _modifierIPAddress;
  }
}
