package blackboard.platform.blti;

import java.util.List;

/**
 * Extension (point "blackboard.platform.bltiCallbackRequiredPermissions") that names the
 * permissions its LTI callbacks require; launching users who hold them let the tool call back.
 */
public interface CallbackRequiredPermissions
{
  /**
   * @return the permissions the callbacks require
   */
  List<CallbackPermission> getRequiredPermissions();
}
