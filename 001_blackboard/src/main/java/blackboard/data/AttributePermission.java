package blackboard.data;

import java.security.BasicPermission;
import java.security.Permission;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Permission to read ("get") or change ("set") attributes of the platform's data objects, named
 * like "user.email" ("user.*" for all attributes of users). Checked by trusted code before it hands
 * data out, e.g. <code>SecurityUtil.checkPermission(new AttributePermission("user.*", "get"))</code>.
 */
public class AttributePermission extends BasicPermission
{
  private static final long serialVersionUID = 1L;

  private final Set<String> _actions;

  /**
   * @param name the attribute ("object.attribute", with "*" as wildcard for the last part)
   * @param actions comma separated: get, set
   */
  public AttributePermission(String name, String actions)
  {
    // BasicPermission ignores the actions string, so the actions are parsed and kept in _actions.
    super(name, actions);
    _actions = new HashSet<String>();
    if (actions != null)
    {
      for (String a : actions.split(","))
      {
        // Case and spaces are ignored, so " Get , SET" gives {get, set}. An empty entry such as
        // "get,,set" throws. null actions give an empty set.
        String action = a.trim().toLowerCase();
        if (!action.equals("get") && !action.equals("set"))
        {
          throw new IllegalArgumentException("Unknown action " + a);
        }
        _actions.add(action);
      }
    }
  }

  @Override
  public boolean implies(Permission p)
  {
    // The name uses BasicPermission wildcards, so "user.*" implies "user.email"; p's actions must
    // also be a subset of these.
    return p instanceof AttributePermission && super.implies(p) && _actions.containsAll(((AttributePermission) p)._actions);
  }

  @Override
  public String getActions()
  {
    // Sorted so equal sets print alike, e.g. {set, get} becomes "get,set".
    String[] sorted = _actions.toArray(new String[0]);
    Arrays.sort(sorted);
    return String.join(",", sorted);
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof AttributePermission && super.equals(o) && _actions.equals(((AttributePermission) o)._actions);
  }

  @Override
  public int hashCode()
  {
    // The action set is part of the hash so that it stays consistent with equals.
    return super.hashCode() * 31 + _actions.hashCode();
  }
}
