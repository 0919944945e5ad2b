package blackboard.platform.session;

import blackboard.platform.api.PublicAPI;

import java.util.List;

/**
 * Spares expired sessions from invalidation, registered at the extension point
 * "blackboard.platform.sessionInvalidationFilter". The session invalidation task passes each chunk
 * of expired sessions through every filter in turn; the sessions a filter leaves out are kept alive
 * (their last-access time is renewed), the ones it returns are invalidated.
 */
@PublicAPI
public interface SessionInvalidationFilter
{
  /**
   * @param sessions expired sessions about to be invalidated
   * @return the sessions that may be invalidated (a subset of the given ones)
   */
  List<BbSession> filterInvalidSessions( List<BbSession> sessions );
}
