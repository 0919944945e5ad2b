package blackboard.platform.proxytool;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Translates proxy tool requests to LTI launches: the LTI message type a link type is sent as, and
 * the LTI names of the proxy tool arguments. Versions and link types not listed get no message type
 * and no renaming.
 */
public final class LTIMapping
{
  /** LTI 1.0. */
  public static final String LTI_1P0 = "LTI-1p0";

  /** LTI 2.0. */
  public static final String LTI_2P0 = "LTI-2p0";

  /** Message type of an LTI launch. */
  public static final String LAUNCH_MESSAGE_TYPE = "basic-lti-launch-request";

  private static final Map<String, String> ARGUMENT_REMAPS;

  static
  {
    Map<String, String> remaps = new HashMap<>();
    remaps.put("course_id", "context_id");
    remaps.put("userid", "user_id");
    remaps.put("role", "roles");
    remaps.put("ourguid", "tool_consumer_instance_guid");
    remaps.put("content_id", "resource_link_id");
    ARGUMENT_REMAPS = Collections.unmodifiableMap(remaps);
  }

  private LTIMapping()
  {
  }

  private static boolean isLti(String ltiVersion)
  {
    // Any other version string, null included, is not LTI and gets neither a message type nor
    // renaming.
    return LTI_1P0.equals(ltiVersion) || LTI_2P0.equals(ltiVersion);
  }

  /**
   * @param ltiVersion LTI version of the tool
   * @param linkType link type being called
   * @return the LTI message type, or null when the request is not an LTI launch
   */
  public static String lookupMessageType(String ltiVersion, String linkType)
  {
    // Only a link type equal to the launch message type maps; every other link type of an LTI tool
    // gets null.
    if (isLti(ltiVersion) && LAUNCH_MESSAGE_TYPE.equals(linkType))
    {
      return LAUNCH_MESSAGE_TYPE;
    }
    return null;
  }

  /**
   * @param ltiVersion LTI version of the tool
   * @param linkType link type being called
   * @return proxy argument name to LTI name, or null when arguments keep their names
   */
  public static Map<String, String> lookupLinkArgumentRemapTable(String ltiVersion, String linkType)
  {
    // The link type is not consulted, so every link of an LTI tool gets the same table. The map is
    // unmodifiable, so callers must copy it to change it.
    return isLti(ltiVersion) ? ARGUMENT_REMAPS : null;
  }
}
