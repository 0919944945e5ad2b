package blackboard.platform.nautilus.internal;

/**
 * An action that a notification offers to its recipient, identified by a short key and labelled by
 * a bundle key.
 */
public class NautilusAction
{
  /**
   * How the module handles the action.
   */
  public enum ActionKind
  {
    /** The module answers with a URL to go to (DiscoverableModule.handleNotificationAction). */
    NAVIGATE,
    /** The module acts for the user (DiscoverableModule.handleActorAction). */
    ACTOR,
    /** The module updates the notification (DiscoverableModule.handleUpdateAction). */
    UPDATE
  }

  /**
   * There is no equals override, so two actions count as the same only when they are the same
   * object. NautilusEvent.getActorActions drops duplicates on that basis.
   */
  private final String _actionKey;
  private final String _nameKey;
  private final ActionKind _kind;

  public NautilusAction(String actionKey, String nameKey, ActionKind kind)
  {
    _actionKey = actionKey;
    _nameKey = nameKey;
    _kind = kind;
  }

  public String getActionKey()
  {
    return _actionKey;
  }

  /**
   * @return bundle key of the action's label
   */
  public String getNameKey()
  {
    return _nameKey;
  }

  public ActionKind getKind()
  {
    return _kind;
  }

  /**
   * Same as {@link #getNameKey()}: the bundle key of the action's label.
   */
  public String getActionNameKey()
  {
    return _nameKey;
  }
}
