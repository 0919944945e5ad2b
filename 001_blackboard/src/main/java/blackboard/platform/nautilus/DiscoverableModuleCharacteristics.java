package blackboard.platform.nautilus;

import blackboard.data.course.CourseMembership;
import blackboard.platform.nautilus.internal.NautilusEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Describes what a discoverable module offers, derived from its events: the per-event messages of
 * each distributor, the e-mail digest messages, and the settings (name, settings event and roles)
 * of each event type.
 */
public class DiscoverableModuleCharacteristics
{
  private final List<NautilusEvent> _events;
  private final Map<String, Map<String, SimpleMessage>> _messages = new HashMap<String, Map<String, SimpleMessage>>();
  private final Map<String, SimpleMessage> _emailDigestMessages = new HashMap<String, SimpleMessage>();
  private final Map<String, String> _settingsEvents = new HashMap<String, String>();
  private final Map<String, String> _eventSettingNames = new HashMap<String, String>();
  private final Map<String, Set<CourseMembership.Role>> _settingsRoles = new HashMap<String, Set<CourseMembership.Role>>();

  public DiscoverableModuleCharacteristics(List<NautilusEvent> events)
  {
    // A copy, so later changes to the caller's list do not reach this object; a null list gives no
    // events and empty maps.
    _events = events == null ? new ArrayList<NautilusEvent>() : new ArrayList<NautilusEvent>(events);
    for (NautilusEvent event : _events)
    {
      // Every map is keyed by event type; when two events share a type, the later one wins in each
      // map it writes to.
      String type = event.getEventType();

      Map<String, SimpleMessage> byDistributor = new HashMap<String, SimpleMessage>();
      if (event.getMessages() != null)
      {
        for (MessageBolus bolus : event.getMessages())
        {
          // When two messages share a distributor key, the last one wins.
          byDistributor.put(bolus.getDistributorKey(), bolus.getMessage());
        }
      }
      // Every event gets an entry here, an empty map when it has no messages.
      _messages.put(type, byDistributor);

      if (event.getEmailDigestMessage() != null)
      {
        _emailDigestMessages.put(type, event.getEmailDigestMessage());
      }

      // An event without its own settings event is set on and off under its own type.
      String settingsEvent = event.getSettingsEventType() != null ? event.getSettingsEventType() : type;
      _settingsEvents.put(type, settingsEvent);

      // Only events that are their own settings event get a line on the settings pages.
      if (event.getSettingsEventType() == null)
      {
        _eventSettingNames.put(type, event.getNameKey());
        Set<CourseMembership.Role> roles = event.getRoles();
        // The roles are copied so that later changes to the event's set do not show here; a null
        // set stays null, not empty.
        _settingsRoles.put(type, roles == null ? null : new HashSet<CourseMembership.Role>(roles));
      }
    }
  }

  public List<NautilusEvent> getEvents()
  {
    // A read-only view of the copied list; the maps below are returned as the ones held here, not
    // as copies.
    return Collections.unmodifiableList(_events);
  }

  /**
   * @return event type -> distributor key -> message template
   */
  public Map<String, Map<String, SimpleMessage>> getMessages()
  {
    return _messages;
  }

  /**
   * @return event type -> e-mail digest message, for the events that have one
   */
  public Map<String, SimpleMessage> getEmailDigestMessages()
  {
    return _emailDigestMessages;
  }

  /**
   * @return event type -> event type under which its notifications are set on and off
   */
  public Map<String, String> getSettingsEvents()
  {
    return _settingsEvents;
  }

  /**
   * @return settings event type -> bundle key of its name
   */
  public Map<String, String> getEventSettingNames()
  {
    return _eventSettingNames;
  }

  /**
   * @return settings event type -> course roles it applies to
   */
  public Map<String, Set<CourseMembership.Role>> getSettingsRoles()
  {
    return _settingsRoles;
  }
}
