package blackboard.platform.nautilus;

/**
 * The message that one distributor (e-mail, SMS, ...) sends for one event.
 */
public class MessageBolus
{
  private final String _distributorKey;
  private final SimpleMessage _message;

  /**
   * Neither value is checked, so either may be null.
   */
  public MessageBolus(String distributorKey, SimpleMessage message)
  {
    _distributorKey = distributorKey;
    _message = message;
  }

  /**
   * @return the key of the distributor the message is for
   */
  public String getDistributorKey()
  {
    return _distributorKey;
  }

  public SimpleMessage getMessage()
  {
    return _message;
  }
}
