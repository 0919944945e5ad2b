package blackboard.platform.session;

import blackboard.persist.Id;

/**
 * The course side of the context a session keeps for its requests.
 *
 * @deprecated use {@link blackboard.platform.context.Context} through the context manager
 */
@Deprecated
public interface CourseContext
{
  /** @return the session the context belongs to */
  BbSession getBbSession();

  /** @return the id of the course the current request works on, or {@link Id#UNSET_ID} */
  Id getCourseId();
}
