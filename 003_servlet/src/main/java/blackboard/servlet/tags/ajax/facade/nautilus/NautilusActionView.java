package blackboard.servlet.tags.ajax.facade.nautilus;

import blackboard.platform.nautilus.internal.NautilusAction;

/**
 * An action of a notification (open, dismiss, ...) as the dashboard script sees it: its key, kind
 * and localized label.
 */
public class NautilusActionView
{
  private final String _actionKey;
  private final String _kind;
  private final String _label;

  /**
   * @param action the action
   * @param label its localized name
   */
  public NautilusActionView(NautilusAction action, String label)
  {
    _actionKey = action.getActionKey();
    _kind = action.getKind() == null ? null : action.getKind().name();
    _label = label;
  }

  public String getActionKey()
  {
    return _actionKey;
  }

  /**
   * @return NAVIGATE, ACTOR or UPDATE
   */
  public String getKind()
  {
    return _kind;
  }

  public String getLabel()
  {
    return _label;
  }
}
