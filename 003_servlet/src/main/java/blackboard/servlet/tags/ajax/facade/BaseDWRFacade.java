package blackboard.servlet.tags.ajax.facade;

import blackboard.persist.Id;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;

/**
 * Base of the DWR facades (server objects that page scripts call). A DWR call carries the course or
 * group it is about as a parameter, not in the request's usual parameters, so the facade sets it on
 * the current context before entitlement checks and loaders read it.
 */
public abstract class BaseDWRFacade
{
  /**
   * Makes the course the current context's course; a null or unset id clears it.
   */
  protected void initCourseContext(Id courseId)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx instanceof ContextImpl)
    {
      ((ContextImpl) ctx).setCourseId(courseId);
    }
    else
    {
      ContextManagerFactory.getInstance().setContext(courseId, null, null, null, null);
    }
  }

  /**
   * Makes the group the current context's group; a null or unset id clears it.
   */
  protected void initGroupContext(Id groupId)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx instanceof ContextImpl)
    {
      ((ContextImpl) ctx).setGroupId(groupId);
    }
    else
    {
      ContextManagerFactory.getInstance().setContext(ctx.getCourseId(), null, groupId, null, null);
    }
  }
}
