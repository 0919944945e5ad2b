package blackboard.platform.session;

import blackboard.persist.Id;

/**
 * The user side of the context a session keeps for its requests.
 *
 * @deprecated use {@link blackboard.platform.context.Context} through the context manager
 */
@Deprecated
public interface UserContext
{
  /** @return the session the context belongs to */
  BbSession getBbSession();

  /** @return the id of the session's user */
  Id getUserId();
}
