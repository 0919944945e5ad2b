package blackboard.platform.nautilus.internal;

import blackboard.data.course.CourseMembership;
import blackboard.platform.nautilus.MessageBolus;
import blackboard.platform.nautilus.SimpleMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * An event type that a discoverable module raises, with its messages, the roles it concerns, the
 * event it is set on and off with, and the actions it offers.
 */
public class NautilusEvent
{
  private final String _eventType;
  private final String _nameKey;
  private final String _descriptionKey;
  private final List<MessageBolus> _messages;
  private final SimpleMessage _emailDigestMessage;
  private final Set<CourseMembership.Role> _roles;
  private final String _settingsEventType;
  private final NautilusAction _defaultAction;
  private final boolean _scheduled;
  private final NautilusAction[] _instructorActions;
  private final NautilusAction[] _studentActions;
  private final NautilusAction[] _observerActions;

  /**
   * @param eventType event type id
   * @param nameKey bundle key of the event's name
   * @param descriptionKey bundle key of the event's description
   * @param messages the messages of each distributor; may be null
   * @param emailDigestMessage message used in e-mail digests; may be null
   * @param roles course roles the event concerns
   * @param settingsEventType event type this event is set on and off with, or null for itself
   * @param defaultAction action taken when the notification is opened; may be null
   * @param scheduled true for due-date driven events
   * @param instructorActions actions offered to instructors; may be null
   * @param studentActions actions offered to students; may be null
   * @param observerActions actions offered to observers; may be null
   */
  public NautilusEvent(String eventType, String nameKey, String descriptionKey, List<MessageBolus> messages,
                       SimpleMessage emailDigestMessage, Set<CourseMembership.Role> roles, String settingsEventType,
                       NautilusAction defaultAction, boolean scheduled, NautilusAction[] instructorActions,
                       NautilusAction[] studentActions, NautilusAction[] observerActions)
  {
    _eventType = eventType;
    _nameKey = nameKey;
    _descriptionKey = descriptionKey;
    // Lists, sets and arrays are kept as given, not copied. The getters return these same objects.
    _messages = messages;
    _emailDigestMessage = emailDigestMessage;
    _roles = roles;
    _settingsEventType = settingsEventType;
    _defaultAction = defaultAction;
    _scheduled = scheduled;
    _instructorActions = instructorActions;
    _studentActions = studentActions;
    _observerActions = observerActions;
  }

  public String getEventType()
  {
    return _eventType;
  }

  public String getNameKey()
  {
    return _nameKey;
  }

  public String getDescriptionKey()
  {
    return _descriptionKey;
  }

  public List<MessageBolus> getMessages()
  {
    return _messages;
  }

  public SimpleMessage getEmailDigestMessage()
  {
    return _emailDigestMessage;
  }

  public Set<CourseMembership.Role> getRoles()
  {
    return _roles;
  }

  /**
   * @return the event type this event is set on and off with, or null when it is its own
   */
  public String getSettingsEventType()
  {
    return _settingsEventType;
  }

  public NautilusAction getDefaultAction()
  {
    return _defaultAction;
  }

  public boolean isScheduled()
  {
    return _scheduled;
  }

  public NautilusAction[] getInstructorActions()
  {
    return _instructorActions;
  }

  public NautilusAction[] getStudentActions()
  {
    return _studentActions;
  }

  public NautilusAction[] getObserverActions()
  {
    return _observerActions;
  }

  /**
   * @return the key views know the event by: its event type
   */
  public String getEventKey()
  {
    // Alias of getEventType; both return the same field.
    return _eventType;
  }

  /**
   * @return bundle key of the event's name
   */
  public String getEventNameKey()
  {
    // Alias of getNameKey.
    return _nameKey;
  }

  /**
   * @return actions offered to senders (the instructors who have to act); may be null
   */
  public NautilusAction[] getSenderActions()
  {
    // Returns the instructor array itself, the same one getInstructorActions gives.
    return _instructorActions;
  }

  /**
   * @return actions offered to receivers (students); may be null
   */
  public NautilusAction[] getReceiverActions()
  {
    // Returns the student array itself, the same one getStudentActions gives.
    return _studentActions;
  }

  /**
   * @return the actions of every role that act for one recipient ({@link NautilusAction.ActionKind#ACTOR})
   */
  public NautilusAction[] getActorActions()
  {
    // Collected in role order: instructor, then student, then observer. An action object listed
    // for several roles appears once.
    List<NautilusAction> actions = new ArrayList<NautilusAction>();
    for (NautilusAction[] roleActions : new NautilusAction[][] { _instructorActions, _studentActions, _observerActions })
    {
      // A role whose array is null is skipped. A null entry inside an array throws
      // NullPointerException.
      if (roleActions == null)
      {
        continue;
      }
      for (NautilusAction action : roleActions)
      {
        // contains uses identity here, because NautilusAction keeps Object.equals. Two separate
        // objects with the same key therefore both appear.
        if (action.getKind() == NautilusAction.ActionKind.ACTOR && !actions.contains(action))
        {
          actions.add(action);
        }
      }
    }
    // The result is an empty array, never null, when no ACTOR action exists.
    return actions.toArray(new NautilusAction[actions.size()]);
  }

  /**
   * @return the action taken when a recipient of the type opens the notification: for receivers the
   *         event's default action, for senders their first navigating action, else the default
   *         action; null when there is none
   */
  public NautilusAction getDefaultAction(NotificationItemRecipient.Type type)
  {
    // Only senders search, and only among instructor actions. Senders with no NAVIGATE action fall
    // back to the default action, which may be null.
    if (type == NotificationItemRecipient.Type.SENDER && _instructorActions != null)
    {
      for (NautilusAction action : _instructorActions)
      {
        if (action.getKind() == NautilusAction.ActionKind.NAVIGATE)
        {
          return action;
        }
      }
    }
    return _defaultAction;
  }
}
