package blackboard.platform.proxytool;

import java.util.Map;

/**
 * Extension (point "blackboard.platform.proxyToolSecurityProfile") that signs proxy tool requests
 * for the security schemes it supports.
 */
public interface SecurityProfile
{
  /**
   * @param securityScheme name of a security scheme
   * @return true when this profile signs with that scheme
   */
  boolean supportsSecurityScheme(String securityScheme);

  /**
   * @return the MAC of the request arguments
   */
  String generateMACAuthenticationToken(Map<String, String> args, SecurityProfileArgs securityProfileArgs);

  /**
   * @return the token authenticating a web service call with the arguments
   */
  String generateWebserviceAuthenticationToken(Map<String, String> args, SecurityProfileArgs securityProfileArgs);
}
