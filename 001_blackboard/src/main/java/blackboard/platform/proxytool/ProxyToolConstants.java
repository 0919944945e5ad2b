package blackboard.platform.proxytool;

/**
 * Constants of the proxy tool integration.
 */
public interface ProxyToolConstants
{
  /**
   * Where the "return to my institution" return type leads; the navigation item of that page has
   * no usable URL.
   */
  String RETURN_TO_MY_INSTITUTION_URL = "/webapps/portal/frameset.jsp";
}
