package blackboard.platform.servlet;

/**
 * An authorization check that a tool (for example the grade center) contributes for the file paths
 * it owns. The auth filter asks each handler whether it handles a path, and lets the first that does
 * decide.
 */
public interface ExtensionAuthHandler
{
  /**
   * @param resourcePath the path of the requested resource
   * @return true when this handler decides about the path
   */
  boolean handlesRequest(String resourcePath);

  /**
   * @param resourcePath the path of the requested resource
   * @return true when the current user may read it
   */
  boolean isAuthorized(String resourcePath);
}
