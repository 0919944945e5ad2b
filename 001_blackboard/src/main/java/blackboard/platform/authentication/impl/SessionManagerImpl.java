/*
 * Attaches a user or the guest to a platform session, records which authentication provider logged
 * the user in, and tears sessions down or looks them up, delegating storage to the platform
 * session service. On login the session is authenticated, the provider id is stored as a global
 * session key, the context is refreshed and a Login event is fired. On removal that key is read
 * back to fire a Logout event before the session is removed and unbound from the request. Checked
 * persistence exceptions are rethrown as PersistenceRuntimeException, and instances come only from
 * getInstance.
 */
package blackboard.platform.authentication.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;
import blackboard.platform.authentication.EventType;
import blackboard.platform.authentication.SessionManagerEx;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.security.PermissionInterfaceFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceEx;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.impl.BbSessionImpl;
import blackboard.platform.session.impl.CookieKillerHelper;
import blackboard.platform.session.impl.NullSession;
import blackboard.platform.session.impl.SessionDAO;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The SessionManagerEx interface is used to perform operations on a BbSession.
 *
 */
public class SessionManagerImpl implements SessionManagerEx
{

  /**
   * attachUserToSession writes the provider id's external string under this key and
   * getLoginAuthenticationProvider reads it back; if they used different keys, removeSession would
   * find no provider and fire no Logout event.
   */
  private static final String PROVIDER_SESSION_KEY = "session.authentication.provider";

  public static SessionManagerEx getInstance()
  {
    // The constructor is private, so each call builds a new instance and hands it out only through
    // PermissionInterfaceFactory.wrap for the SessionManagerEx interface.
    return PermissionInterfaceFactory.wrap(SessionManagerEx.class, new SessionManagerImpl());
  }

  private SessionManagerImpl()
  {
  }

  @Override
  public void attachGuestToSession(final BbSession session)
  {
    try
    {
      final User guestUser = UserDbLoaderEx.Default.getInstance().loadGuestUser();
      BbSessionManagerServiceExFactory.getInstance().authenticateSession(guestUser, session);

      // The context is refreshed only after the session is authenticated as the guest, so it is
      // rebuilt from the session's new user.
      ContextRefresher.Factory.getInstance().refreshContext();
    }
    catch (final PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public void attachUserToSession(final User user, final AuthenticationProvider provider, final BbSession session,
      final String logMessage, final HttpServletRequest request)
  {
    BbSessionManagerServiceExFactory.getInstance().authenticateSession(user, session);
    // With a null provider, apId stays UNSET_ID and no key is stored; the Login event still fires,
    // but a later removeSession finds no provider and fires no Logout event.
    Id apId = Id.UNSET_ID;
    if (provider != null)
    {
      apId = provider.getId();
      try
      {
        session.setGlobalKey(PROVIDER_SESSION_KEY, apId.toExternalString());
      }
      catch (PersistenceException e)
      {
        throw new PersistenceRuntimeException(e);
      }
    }
    ContextRefresher.Factory.getInstance().refreshContext();

    // The user name is read from the session after authenticateSession has run, not from the
    // passed user.
    final AuthenticationEvent authEvent = new AuthenticationEvent(EventType.Login, new Date(), session.getUserName(),
        logMessage, apId, session, request);
    AuthenticationListenerHelper.Factory.getInstance().fireAuthenticationEvent(authEvent);
  }

  @Override
  public AuthenticationProvider getLoginAuthenticationProvider(BbSession session)
  {
    try
    {
      // Stays null when the key is missing or empty, such as for a session given no provider at
      // login.
      AuthenticationProvider result = null;
      String providerId = session.getGlobalKey(PROVIDER_SESSION_KEY);
      if (StringUtil.notEmpty(providerId))
      {
        // The stored external string is turned back into an Id typed as
        // AuthenticationProvider.DATA_TYPE before the provider is loaded.
        result = AuthenticationProviderManagerEx.Factory.getInstance().loadAuthenticationProvider(
            Id.generateId(AuthenticationProvider.DATA_TYPE, providerId));
      }
      return result;
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void removeSession(final BbSession session, final String logMessage, final HttpServletRequest request)
  {
    // The provider is looked up before the session is removed, while its global key and user name
    // can still be read.
    final AuthenticationProvider ap = getLoginAuthenticationProvider(session);

    if ((null != ap))
    {
      final AuthenticationEvent authEvent = new AuthenticationEvent(EventType.Logout, new Date(),
          session.getUserName(), logMessage, ap.getId(), session, request);

      AuthenticationListenerHelper.Factory.getInstance().fireAuthenticationEvent(authEvent);
    }

    final BbSessionManagerServiceEx bbSessionManager = BbSessionManagerServiceExFactory.getInstance();
    bbSessionManager.removeSession(session);

    // invalidateAllSessions passes a null request, so unbinding happens only for calls tied to a
    // live request.
    if (request != null)
    {
      bbSessionManager.setSession(request, null);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void logoutSession(final HttpServletRequest request, final HttpServletResponse response,
      final String logMessage)
  {
    final BbSession session = this.getContextSession();
    // A missing or unauthenticated session leaves everything alone, including cookies; otherwise
    // cookies are killed before the session is removed.
    if ((session != null) && session.isAuthenticated())
    {
      CookieKillerHelper.Factory.getInstance().killCookies(request, response);
      removeSession(session, logMessage, request);
    }
  }

  /** {@inheritDoc} */
  @Override
  public BbSession getContextSession()
  {
    final Context ctx = ContextManagerFactory.getInstance().getContext();

    if (ctx != null)
    {
      final BbSession session = ctx.getSession();
      // A NullSession placeholder is reported as null, so callers need only a null check.
      return session instanceof NullSession ? null : session;
    }
    return null;
  }

  @Override
  public BbSession getSession(final HttpServletRequest request, final HttpServletResponse response)
  {
    // Passing a null user and provider asks for a session without logging anyone in.
    return BbSessionManagerServiceExFactory.getInstance().safeGetSession(request, response, null, null,
        "Public getSession call");
  }

  /** {@inheritDoc} */
  @Override
  public BbSession createAuthenticatedSession(HttpServletRequest request, HttpServletResponse response, User user,
      AuthenticationProvider authProvider, String loginLogMsg)
  {
    BbSession session = BbSessionManagerServiceExFactory.getInstance().getSession(request);
    if (session != null)
    {
      // The existing session is reused only when its user id equals the given user's. For example,
      // a session for user A with a login as user B is removed and a new one is made; a null user
      // always removes it.
      if (user == null || session.getUserId().equals(user.getId()) == false)
      {
        removeSession(session, null, request);
      }
      else
      {
        return session;
      }
    }
    return BbSessionManagerServiceExFactory.getInstance().safeGetSession(request, response, user,
        authProvider, loginLogMsg);
  }

  /** {@inheritDoc} */
  @Override
  public BbSession getSessionByMd5Id(final String sessionMd5Id)
  {
    try
    {
      final BbSessionManagerServiceEx bbSessionManager = BbSessionManagerServiceExFactory.getInstance();
      // This calls loadSession with the two boolean flags as they stand.
      return bbSessionManager.loadSession(sessionMd5Id, false, true);
    }
    catch (final PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public List<BbSession> getSessionsByGlobalKey(String name, String shortValue)
  {
    BbSessionManagerServiceEx sessionManager = BbSessionManagerServiceExFactory.getInstance();
    List<Id> sessionIds = sessionManager.getSessionIdsByAttribute(name, shortValue);
    // The session ids matching the attribute name and value are loaded in one batch, then copied
    // into a List of the interface type.
    List<BbSessionImpl> loadedSessions = SessionDAO.Factory.getInstance().loadByIds(sessionIds);
    return new ArrayList<BbSession>(loadedSessions);
  }

  @Override
  public void invalidateAllSessions(Id userId, Long exceptionSessionKey)
  {
    BbSessionManagerServiceEx sessionManager = BbSessionManagerServiceExFactory.getInstance();
    List<BbSession> sessions = sessionManager.loadSessions(userId, false);
    for (BbSession session : sessions)
    {
      // A null exceptionSessionKey removes every session of the user. A key of 42 keeps only the
      // session whose bbSessionKey is 42.
      if (exceptionSessionKey != null && exceptionSessionKey.longValue() == session.getBbSessionKey())
      {
        continue;
      }
      // The null request means no request is unbound; each session then also gets the
      // service-level logout.
      removeSession(session, "Invalidating sessions for userId=" + userId, null);
      sessionManager.logoutSession(session);
    }
  }
}
