package blackboard.servlet.tags.ajax.facade.nautilus;

import java.util.Map;

/**
 * What the dashboard script knows about one source of notifications (a tool): its name, the names of
 * its events and the actions offered to senders, receivers and actors of each event (keyed by event
 * key).
 */
public class NautilusSourceInfo
{
  private final String _type;
  private final String _name;
  private final Map<String, String> _events;
  private final Map<String, NautilusActionView[]> _senderActions;
  private final Map<String, NautilusActionView[]> _receiverActions;
  private final Map<String, NautilusActionView> _defaultReceiverActions;
  private final Map<String, NautilusActionView> _defaultSenderActions;
  private final Map<String, NautilusActionView[]> _actorActions;

  public NautilusSourceInfo(String type, String name, Map<String, String> events,
                            Map<String, NautilusActionView[]> senderActions,
                            Map<String, NautilusActionView[]> receiverActions,
                            Map<String, NautilusActionView> defaultReceiverActions,
                            Map<String, NautilusActionView> defaultSenderActions,
                            Map<String, NautilusActionView[]> actorActions)
  {
    _type = type;
    _name = name;
    _events = events;
    _senderActions = senderActions;
    _receiverActions = receiverActions;
    _defaultReceiverActions = defaultReceiverActions;
    _defaultSenderActions = defaultSenderActions;
    _actorActions = actorActions;
  }

  public String getType()
  {
    return _type;
  }

  public String getName()
  {
    return _name;
  }

  /**
   * @return localized event names by event key
   */
  public Map<String, String> getEvents()
  {
    return _events;
  }

  public Map<String, NautilusActionView[]> getSenderActions()
  {
    return _senderActions;
  }

  public Map<String, NautilusActionView[]> getReceiverActions()
  {
    return _receiverActions;
  }

  public Map<String, NautilusActionView> getDefaultReceiverActions()
  {
    return _defaultReceiverActions;
  }

  public Map<String, NautilusActionView> getDefaultSenderActions()
  {
    return _defaultSenderActions;
  }

  public Map<String, NautilusActionView[]> getActorActions()
  {
    return _actorActions;
  }
}
