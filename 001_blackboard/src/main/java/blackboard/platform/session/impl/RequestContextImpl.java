/*
 * Answers the user and course ids for a request. The user comes from the session set on this
 * object, and the course from the thread's current context when the context manager service is
 * running.
 */
package blackboard.platform.session.impl;

import blackboard.persist.Id;
import blackboard.platform.BbServiceManager;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.CourseContext;
import blackboard.platform.session.UserContext;

/**
 * The context a session keeps for its requests: the session's user and the course of the thread's
 * current context.
 */
@SuppressWarnings("deprecation")
public class RequestContextImpl implements UserContext, CourseContext
{
  private BbSession _session;

  public RequestContextImpl()
  {
  }

  void setBbSession(BbSession session)
  {
    _session = session;
  }

  @Override
  public BbSession getBbSession()
  {
    return _session;
  }

  @Override
  public Id getUserId()
  {
    // If no session has been set yet, this reports no user instead of failing.
    return (_session == null) ? Id.UNSET_ID : _session.getUserId();
  }

  @Override
  public Id getCourseId()
  {
    // This check comes first so that a call made before the context manager service is initialized
    // returns UNSET_ID without looking the service up.
    if (BbServiceManager.isServiceInitialized(ContextManager.class.getName()))
    {
      ContextManager cm = ContextManagerFactory.getInstance();
      if (cm.isContextSet())
      {
        return cm.getContext().getCourseId();
      }
    }
    return Id.UNSET_ID;
  }
}
