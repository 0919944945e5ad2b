package blackboard.platform.authentication.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;

import javax.servlet.http.HttpServletRequest;

/**
 * Rebuilds the current request's context after the session's user changed (login, guest access),
 * so that the context's user, roles and entitlements are those of the new user.
 */
public class ContextRefresher
{
  public static final IFactory<ContextRefresher> Factory = SingletonFactory.getFactory( ContextRefresher.class );

  /**
   * Refreshes the context of the current request. Outside a request (a task, a listener without a
   * context) there is no context to refresh and nothing happens.
   */
  public void refreshContext()
  {
    ContextManager cm = ContextManagerFactory.getInstance();
    // Without a context the call does nothing, so tasks and listeners can call it freely.
    if ( !cm.isContextSet() )
    {
      return;
    }
    Context ctx = cm.getContext();
    HttpServletRequest request = ctx == null ? null : ctx.getRequest();
    // A context with no request has nothing to rebuild from and is left as it is.
    if ( request != null )
    {
      cm.refreshContext( request );
    }
  }
}
