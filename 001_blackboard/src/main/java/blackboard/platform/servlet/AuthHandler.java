package blackboard.platform.servlet;

/**
 * Decides whether the current user may read a resource of one data type. {@link BaseAuthFilter} keeps
 * one handler per data type and calls it after storing the request URI (jsessionid removed) in the
 * current context under {@link BaseAuthFilter#REQUEST_URI}, so the handler reads what is asked for
 * from there.
 */
public interface AuthHandler
{
  /**
   * @return true when the current user may read the resource named by the request URI in the context
   * @throws Exception when the check itself fails; the filter then refuses the request
   */
  boolean isAuthorized() throws Exception;
}
