package blackboard.platform.log;

import java.security.BasicPermission;
import java.security.Permission;

/**
 * This is a permission that is used to set the verbosity level for the log.
 */
public class LogVerbosityUpdatePermission extends BasicPermission
{
  /**
   * Permission name that grants changing log verbosity levels.
   */
  public static final String CHANGE_VERBOSITY_LEVEL = "blackboard.platform.log.setVerbosityLevel";

  public LogVerbosityUpdatePermission(String name)
  {
    super(name);
  }

  /**
   * Matches an instance of this permission with another.
   * 
   * @param p
   *          A permission.
   * @return A boolean indicating whether the permissions match.
   */
  @Override
  public boolean implies(Permission p)
  {
    // checks for the instance of LogVerbosityUpdatePermission
    if (!(p instanceof LogVerbosityUpdatePermission))
      return false;

    // case-insensitive match of the name
    if (getName().equalsIgnoreCase(p.getName()))
    {
      return true;
    }

    // else not match
    return false;
  }
}
