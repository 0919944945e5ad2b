package blackboard.platform.context;

import blackboard.data.user.User;
import blackboard.persist.Id;

/**
 * The user a context acts for.
 */
public interface UserContext
{
  /** @return the id of the user, or {@link Id#UNSET_ID} */
  Id getUserId();

  /** @return the user, or null when the context has none */
  User getUser();

  /** @return the user of the context's session, which may differ from {@link #getUser()} */
  User getSessionUser();

  /** @return the locale code of the context (such as en_US) */
  String getLocale();
}
