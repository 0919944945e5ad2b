package blackboard.platform.context;

import blackboard.data.user.User;
import blackboard.persist.Id;

/**
 * A service user context represents a replacement user who has been delegated
 * to handle some request. It is used during Tasks execution so that the task
 * handler can perform a task in the name of another user.
 *
 */
public interface ServiceUserContext
{
  /**
   * Returns the id of the replacement user being utilized by this context.
   *
   * @return the id of the replacement user being utilized by this context.
   */
  public Id getServiceUserId();

  /**
   * Returns the replacement user being utilized by this context.
   *
   * @return the replacement user being utilized by this context.
   */
  public User getServiceUser();
  
}
