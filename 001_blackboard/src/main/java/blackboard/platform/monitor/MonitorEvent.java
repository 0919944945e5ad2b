package blackboard.platform.monitor;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.impl.MonitorOverride;
import blackboard.platform.session.BbSession;
import blackboard.util.ExceptionUtil;

import java.util.EventObject;

/**
 * Basic monitor state change event object.
 * 
 */
@PublicAPI
public class MonitorEvent<T extends Monitor<?>> extends EventObject
{
  /**
   * Constructor that assumes associating the current thread with the
   * MonitorEvent is enough information
   * 
   * @param monitor
   *          the monitor sending the event
   */
  public MonitorEvent(T monitor)
  {
    super(monitor);
    
    // Session and user are captured once, on the thread that creates the event. Any failure is
    // logged at debug level and leaves the defaults, so the failure never propagates out of the
    // constructor.
    MonitorOverride.execute(() -> {
      try
      {
        // Before the ContextManager service is initialized, for example during startup,
        // _sessionKey stays 0 and _user stays null.
        if (BbServiceManager.isServiceInitialized(ContextManager.class.getName()))
        {
          ContextManager cm = ContextManagerFactory.getInstance();
          if (cm.isContextSet())
          {
            Context ctx = cm.getContext();
            BbSession session = ctx.getSession();
            // A key of -1 means there is a context but no session. A key of 0 means no context was
            // captured.
            _sessionKey = session == null ? -1 : session.getBbSessionKey();
            _user = ctx.getUser();
          }
        }
      }
      catch (Throwable t)
      {
        ExceptionUtil.checkForThreadDeath(t);
        
        LogServiceFactory.getInstance().logDebug(t.getMessage(), t);
      }      
    });
  }

  /**
   * Returns the monitor that generated the event.
   * 
   * @return the monitor that generated the event
   */
  public T getMonitor()
  {
    // The cast holds because the only constructor accepts a T as the source.
    @SuppressWarnings("unchecked")
    T result = (T)getSource();
    return result;
  }

  /**
   * Gets the time the event occurred.
   * 
   * @return a Java-style timestamp, i.e., the number of milliseconds that have
   *         elapsed since 00:00:00, January 1, 1970 UTC
   */
  public long getTimestamp()
  {
    // This is set when the event object is created, not when listeners receive it.
    return _timestamp;
  }
  
  /**
   * Gets the id of the thread sending the event
   * 
   * @return long the thread id
   */
  public long getThreadId()
  {
    return _threadId;
  }

  /**
   * Returns the integer ID of the session from which the event occurred.
   * Please use {@link #getSessionKey()} instead.
   * 
   * @return The session key truncated to an integer. If the full (long) session key
   *         is greater than an integer would hold, the rightmost (least significant) bits will
   *         be returned.
   * @deprecated Use {@link #getSessionKey()} instead.
   */
  @Deprecated
  public int getSessionId()
  {
    // The high 32 bits are dropped. For example, 4294967297L (2^32 + 1) becomes 1.
    return (int)getSessionKey();
  }
  
  /**
   * A unique session key (ID) identifying the session that caused the event.
   * @return a session key (i.e. internal/numeric ID), if there is a session in the current thread,
   *          -1 if the current context has no session, or 0 if no context was available.
   */
  public long getSessionKey()
  {
    return _sessionKey;
  }
  
  /**
   * The Blackboard Learn behind-the-scenes unique ID for the user active in the triggering thread. 
   * <p>
   * <b>Important:</b> The user ID may be unknown (e.g. anonymous user and other special cases). 
   * You should ensure this method does not return {@link Id#UNSET_ID} before proceeding. 
   * Additionally, since this value is only sourced at 
   * the time the event was constructed, it may not be the current user's ID at the time your
   * listener is invoked by the monitoring service. 
   * 
   * @return a user ID that can be used for logging, or {@link Id#UNSET_ID} if no user could be
   * obtained for the current thread.
   */
  public Id getUserId()
  {
    return _user == null ? Id.UNSET_ID : _user.getId();
  }
  
  /**
   * Similar to {@link #getUserId()}, except for the user's username. This value is only useful for
   * user presentation, rather than logging, as it may change at any time.
   * @return a user name for presentation. It may be null if no user could be obtained
   * for the current thread. 
   */
  public String getUserName()
  {
    return _user == null ? null : _user.getUserName(); 
  }

  /**
   * Time of the initial call
   */
  private final long _timestamp = System.currentTimeMillis();
  
  /**
   * Id of the event's thread 
   */
  private final long _threadId = Thread.currentThread().getId();

  /**
   * Session key of the session that caused the event.
   */
  private long _sessionKey;
  
  /**
   * User object of the user associated with the context, if there is one; this value will be retained
   * in case the session goes away later.
   * It may be null if no user could be obtained for the current thread.
   */
  private User _user;
}
