package blackboard.platform.blti;

import java.security.BasicPermission;

/**
 * Permission to launch Basic LTI links to a tool provider host, and optionally to send it one kind
 * of user data (the feature, e.g. "sendroles"). The name is the host, or "[host].[feature]".
 */
public class BasicLTIPermission extends BasicPermission
{
  private static final long serialVersionUID = 1L;

  /**
   * @param host the tool provider host
   * @param feature the data to send, or null for the launch itself
   */
  public BasicLTIPermission(String host, String feature)
  {
    // Host h with feature "sendroles" gives the name "h.sendroles"; a null feature leaves just the
    // host.
    super(feature == null ? host : host + "." + feature);
  }
}
