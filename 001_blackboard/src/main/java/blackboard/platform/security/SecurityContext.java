package blackboard.platform.security;

import blackboard.persist.Id;

/**
 * One of the contexts (system, course, organization, group...) that entitlements of the current
 * request are evaluated in.
 */
public interface SecurityContext
{
  /**
   * @return the id of the object defining the context (e.g. a course id)
   */
  Id getContextId();
}
