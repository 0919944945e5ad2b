package blackboard.platform.blti;

import java.security.BasicPermission;

/**
 * Permission that a user must hold so that a tool provider may call back into the platform on
 * the user's behalf through one callback; the name names the callback, the actions what it may do.
 */
public class CallbackPermission extends BasicPermission
{
  private static final long serialVersionUID = 1L;

  private static final String SEPARATOR = "|";

  private final String _actions;

  public CallbackPermission(String name, String actions)
  {
    super(name, actions);
    // Kept as empty rather than null so encodePermission never writes "null" after the separator.
    _actions = actions == null ? "" : actions;
  }

  @Override
  public String getActions()
  {
    return _actions;
  }

  /**
   * @return "[name]|[actions]", the form permissions are stored and compared in
   */
  public static String encodePermission(CallbackPermission permission)
  {
    return permission.getName() + SEPARATOR + permission.getActions();
  }

  /**
   * @param encoded a value made by {@link #encodePermission(CallbackPermission)}
   * @return the permission it stands for
   */
  public static CallbackPermission decodePermission(String encoded)
  {
    // Splits at the first "|": "grades|read" gives name "grades" and actions "read"; a value with
    // no "|" becomes a name with no actions.
    int pos = encoded.indexOf(SEPARATOR);
    return pos < 0 ? new CallbackPermission(encoded, "")
                   : new CallbackPermission(encoded.substring(0, pos), encoded.substring(pos + 1));
  }
}
