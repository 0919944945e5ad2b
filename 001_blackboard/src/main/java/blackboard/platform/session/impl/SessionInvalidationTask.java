package blackboard.platform.session.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.ResultSetDataList;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;
import blackboard.persist.registry.SystemRegistryEntryDbPersister;
import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;
import blackboard.platform.authentication.EventType;
import blackboard.platform.authentication.SessionManager;
import blackboard.platform.authentication.impl.AuthenticationListenerHelper;
import blackboard.platform.authentication.impl.LegacyAuthenticationProvider;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.session.SessionMonitorServiceFactory;
import blackboard.platform.monitor.session.impl.SessionMonitorImpl;
import blackboard.platform.queue.QueuedTaskManagerFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.persist.QueueTaskLimitsDAO;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceEx;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.SessionInvalidationFilter;
import blackboard.platform.tracking.TrackingEventManager;
import blackboard.platform.tracking.TrackingEventManagerFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;
import blackboard.util.singleton.SingletonTimerTask;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Backend timer task that expires sessions for every tenant, one chunk at a time, with
 * non-authenticated sessions handled before authenticated ones in each tenant.
 */
@BackendProcess
public class SessionInvalidationTask extends SingletonTimerTask implements BbSessionDef
{
  public static final String LOCK_ID = "bb.session.invalidation";

  private static final Integer DEFAULT_SESSION_TIMEOUT_MINUTES = 180;
  /**
   * 1000 * 60 * 180 = 10,800,000 ms, which is the same three hours as the minutes default, used
   * whenever a configured timeout cannot be parsed.
   */
  private static final Integer DEFAULT_SESSION_TIMEOUT_MILLI_SECONDS = 1000 * 60 * DEFAULT_SESSION_TIMEOUT_MINUTES;
  private static final Integer DEFAULT_SESSION_INVALIDATION_CHUNK_SIZE = 1000;

  private static final String REGISTRY_KEY_AUTH_SESSION_INACTIVE_TIMEOUT_INTERVAL = "session.inactive.timeout.interval";
  private static final String REGISTRY_KEY_NONAUTH_SESSION_INACTIVE_TIMEOUT_INTERVAL = "nonauth.session.inactive.timeout.interval";

  private static final String AUTH_SESSION_INVALIDATION_TIMEOUT_PROPERTY_NAME = "invalid";
  private static final String NONAUTH_SESSION_INVALIDATION_TIMEOUT_PROPERTY_NAME = "nonauthSessionInvalid";

  /**
   * Both timeouts stay at 180 minutes until init() overwrites them from the task properties.
   */
  private int _nonAuthSessionExpirationTimeoutMinutes = DEFAULT_SESSION_TIMEOUT_MINUTES;
  private int _authSessionExpirationTimeoutMinutes = DEFAULT_SESSION_TIMEOUT_MINUTES;
  private int _sessionInvalidationChunkSize          = DEFAULT_SESSION_INVALIDATION_CHUNK_SIZE;

  private LogService           _log;
  private VirtualInstallationManager _viMgr;
  private ContextManager       _contextMgr;
  private  SessionDAO          _sessionDAO;
  private boolean _runAsyncTaskImmediately = false;

  public SessionInvalidationTask()
  {
    super(LOCK_ID);

    _log = LogServiceFactory.getInstance();
    _viMgr = VirtualInstallationManagerFactory.getInstance();
    _contextMgr = ContextManagerFactory.getInstance();
    _sessionDAO = SessionDAO.Factory.getInstance();
  }

  /** 
   * Creates the task with the given collaborators instead of the factory defaults
   */
  public SessionInvalidationTask(LogService logService, VirtualInstallationManager vim, ContextManager ctxMgr, SessionDAO sessionDAO)
  {
    super(LOCK_ID);

    _log = logService;
    _viMgr = vim;
    _contextMgr = ctxMgr;
    _sessionDAO = sessionDAO;
  }

  /**
   * @param runAsyncTaskImmediately - whether the queued session expired task is run and awaited right away
   */
  protected SessionInvalidationTask(boolean runAsyncTaskImmediately)
  {
    this();
    _runAsyncTaskImmediately = runAsyncTaskImmediately;
  }

  @Override
  public void init(TaskDescriptor td)
  {
    super.init(td);
    Properties taskProps = td.getTaskProperties();

    // Integer.valueOf below throws NumberFormatException on a non-numeric chunkSize, so a bad
    // value fails init rather than falling back to 1000.
    String chunk = taskProps.getProperty(CHUNK_SIZE, DEFAULT_SESSION_INVALIDATION_CHUNK_SIZE.toString());

    // An absent property, like unparseable text, falls back to 180 minutes.
    String nonauthSessionInvalidationTimeout =
        taskProps.getProperty(NONAUTH_SESSION_INVALIDATION_TIMEOUT_PROPERTY_NAME);
    String authSessionInvalidationTimeout =
        taskProps.getProperty(AUTH_SESSION_INVALIDATION_TIMEOUT_PROPERTY_NAME);

    setSessionInvalidationChunkSize(Integer.valueOf(chunk));
    setAndStoreAuthenticatedSessionInactiveTimeoutInterval(authSessionInvalidationTimeout);
    setAndStoreNonAuthenticatedSessionInactiveTimeoutInterval(nonauthSessionInvalidationTimeout);

    // The concurrency limit of 1 is set only when no limit exists for the queued type, so an
    // existing setting is left unchanged on every init.
    try 
    {
      QueueTaskLimitsDAO.Factory.getInstance().getTaskTypeLimit("SessionExpiredQueuedOperation");
    } 
    catch (KeyNotFoundException e)
    {
      QueueTaskLimitsDAO.Factory.getInstance().setTaskGlobalConcurrency("SessionExpiredQueuedOperation", 1);
    }
  }

  @Override
  public void execute() throws Exception
  {
    // Failures are caught here and logged so the timer keeps its schedule; thread death is
    // rethrown by checkForThreadDeath.
    try
    {
      List<VirtualInstallation> vList = _viMgr.getAllVirtualInstallations();

      for (VirtualInstallation vInst : vList)
      {
        handleSessionInvalidation(vInst);
      }
    }
    catch (Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      _log.logError(this.getClass().getName(), t);
    }
  }


  /**
   * Invalidates sessions for a tenant in `_sessionInvalidationChunkSize` segments
   * @param vInst - tenant information
   */
  private void handleSessionInvalidation(VirtualInstallation vInst)
  {
    cleanupNonAuthenticatedSessions(vInst);
    cleanupAuthenticatedSessions(vInst);
  }
  private void cleanupNonAuthenticatedSessions(VirtualInstallation vInst)
  {
    cleanupSessions(vInst, SessionTypes.NONAUTHENTICATED);
  }
  private void cleanupAuthenticatedSessions(VirtualInstallation vInst)
  {
    cleanupSessions(vInst, SessionTypes.AUTHENTICATED);
  }

  /**
   * Cleanup process for all expired user sessions.
   *
   * - Update timestamps for sessions spared by the invalidation filters
   * - Remove DB entries for expired sessions
   * - Remove session files
   * - Send session expired event
   *
   * Processing occurs in chunks that are configured via _sessionInvalidationChunkSize
   *
   * @param vInst - tenant information
   * @param sessionType - whether authenticated or non authenticated sessions are cleaned up
   */
  private void cleanupSessions(VirtualInstallation vInst, SessionTypes sessionType)
  {
    // Declared outside the loop so the finally block can close a loaded list not yet closed.
    List<BbSession> sessions = null;
    List<BbSession> loadedSessions = null;
    BbSessionManagerServiceEx sessionManager = BbSessionManagerServiceExFactory.getInstance();
    Collection<SessionInvalidationFilter> filters = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.sessionInvalidationFilter", false);

    TrackingEventManager mgr = TrackingEventManagerFactory.getInstance();
    SessionMonitorImpl monitor = (SessionMonitorImpl)SessionMonitorServiceFactory.getInstance().getMonitor();
    boolean continueProcessing;
    try
    {
      // set tenant context so SessionDAO stmt has tenant_id filtering
      _contextMgr.setContext(vInst);
      do
      {
        // Get list of expired sessions
        if ( SessionTypes.AUTHENTICATED.equals( sessionType ) ) {
          sessions = _sessionDAO.loadExpiredAuthenticatedSessions(_sessionInvalidationChunkSize, getAuthenticatedSessionExpirationTimeoutMinutes());
        } else {
          sessions = _sessionDAO.loadExpiredNonAuthenticatedSessions(_sessionInvalidationChunkSize, getNonAuthenticatedSessionExpirationTimeoutMinutes());
        }
        loadedSessions = sessions;
        
        // A full chunk means more expired rows may remain, so the loop runs again. A short or
        // empty chunk ends it. With a chunk size of 0 the first empty load equals 0 and never ends
        // the loop.
        continueProcessing = (sessions.size() == _sessionInvalidationChunkSize);

        // Collect the IDs of all loaded expired sessions
        Set<Id> sessionsToExtend = sessions.stream()
            .map(session -> ((BbSessionImpl) session).getId())
            .collect(Collectors.toSet());
        
        // Filter out invalid sessions.
        
        sessions = applyFilterSessionInvalidationToSessions(filters, sessions);
        
        // Get the sessions that are going to be invalidated
        Set<Id> invalidSessionIds = sessions.stream()
            .map(session -> ((BbSessionImpl) session).getId())
            .collect(Collectors.toSet());

        // Keep only the sessions the filters spared
        sessionsToExtend.removeAll(invalidSessionIds);

        // Update their updatedTimestamp
        SessionsUpdateQuery.updateSessionsTimestamp(sessionsToExtend);

        // Only the filtered list is deleted and announced. Each deletion shrinks the expired set,
        // and that is why the next load makes progress.
        performSessionInvalidationTasks(sessions, sessionManager, mgr, monitor);
        if (loadedSessions instanceof ResultSetDataList)
        {
          ((ResultSetDataList<BbSession>)loadedSessions).close();
        }
        loadedSessions = null;
      } while (continueProcessing);
    }
    catch (Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      _log.logError("Error occurred while invalidating session entries.", t);
    }
    finally
    {
      // Only a result-set-backed list holds a database cursor; each chunk's loaded list is closed
      // after processing, and here if processing stopped early.
      if (loadedSessions instanceof ResultSetDataList)
      {
        ((ResultSetDataList<BbSession>)loadedSessions).close();
      }
      _contextMgr.releaseContext();
    }
    
  }

  /**
   * Applies SessionInvalidationFilter to locally held list of sessions.
   *
   * @param filters - filters collected from extensions
   * @param sessions - local list of sessions already filtered to expired
   * @return the sessions to invalidate, or the unfiltered list if a filter fails
   */
  private List<BbSession> applyFilterSessionInvalidationToSessions(Collection<SessionInvalidationFilter> filters,
      List<BbSession> sessions)
  {
    // Each filter receives the previous filter's output, so the order of the filters matters.
    List<BbSession> filterInvalidatedSessions = sessions;
    try
    {
      for (SessionInvalidationFilter filter : filters)
      {
          filterInvalidatedSessions = filter.filterInvalidSessions(filterInvalidatedSessions);
      }
    }
    catch (Exception e)
    {
      _log.logError("An error occurred while filtering invalid sessions", e);
      // If any filter throws, all loaded expired sessions are invalidated, including ones an
      // earlier filter had spared.
      filterInvalidatedSessions = sessions;
    }
    return filterInvalidatedSessions;
  }

  /**
   * Final processing of a set of entries. Removing session files and DB entries, triggering
   * session expired event which does different things based on type of session.
   *
   * @param sessions list of sessions to invalidate
   * @param sessionManager used to remove the session files
   * @param mgr
   * @param monitor
   * @throws Exception
   */
  private void performSessionInvalidationTasks(List<BbSession> sessions,
      BbSessionManagerServiceEx sessionManager, TrackingEventManager mgr, SessionMonitorImpl monitor)
      throws Exception
  {
    // Holds a comma-terminated list of session keys for the next bulk delete, for example
    // "k1,k2,".
    StringBuilder sb = new StringBuilder();
    boolean usingLegacyAuthentication = AuthenticationProviderManagerEx.Factory.getInstance().isUsingLegacyAuth();

    int numSessions = sessions.size();
    for (int i = 0; i < numSessions; i++)
    {
      // Events fire and files are removed before the database row is deleted, so each handler
      // still sees a live row.
      BbSessionImpl sessionImpl = (BbSessionImpl) sessions.get(i);

      // Triggers appropriate authentication or legacy event depending
      // on whether using blackboard's native authentication or not.
      triggerSessionInvalidationEvents(usingLegacyAuthentication, sessionImpl, mgr, monitor);

      // Cleanup the session file entry
      sessionManager.removeSessionFiles(sessionImpl);

      // Update the buffer for removing the DB entry.
      // Remove in batches, keeping the length of the key list bounded.
      sb.append(sessionImpl.getBbSessionKey()).append(",");
      // The buffer is flushed once it passes 7900 characters, or on the last session, so no key is
      // left unflushed. One key may push it a little past 7900.
      if ((sb.length() > 7900) ||  (i == numSessions-1) )
      {
        _sessionDAO.removeSessionsGivenSessionIDs(sb.toString());
        sb = new StringBuilder();
      }
    }

    // The expired handlers are queued once per chunk for the whole list. This is skipped when the
    // chunk is empty.
    if (numSessions > 0)
    {
      // queue the session expired handlers for the invalidated sessions
      QueueTask asyncTask = AuthenticationListenerHelper.Factory.getInstance().queueSessionExpiredAsync(sessions);
      if (_runAsyncTaskImmediately)
      {
        // join() blocks until the queued task finishes, so the next chunk waits for it.
        QueuedTaskManagerFactory.getInstance().runTaskImmediately(asyncTask.getId()).join();
      }
    }
  }

  /**
   * Fires the invalidation events for a session. With legacy authentication a legacy
   * expire event is fired and the timeout is tracked; otherwise a session expire event
   * is fired for authenticated, non guest sessions.
   *
   * @param usingLegacyAuthentication
   * @param sessionImpl
   * @param mgr
   * @param monitor
   */
  private void triggerSessionInvalidationEvents(boolean usingLegacyAuthentication,
      BbSessionImpl sessionImpl, TrackingEventManager mgr, SessionMonitorImpl monitor)
  {
    if (usingLegacyAuthentication)
    {
       fireSessionExpirationAuthenticationEvent(EventType.LegacySessionExpire, LegacyAuthenticationProvider.getId(), sessionImpl);
       monitorLegacySessionInvalidationEvent(sessionImpl, mgr, monitor);
    }
    else
    {
      registerAuthenticatedNonGuestUserSessionInvalidationEvent(sessionImpl);
    }
  }

  /**
   * 'Manage authentication' event trigger
   *
   * @param eventType - Supports Legacy auth event or session auth event
   * @param authenticationProviderId
   * @param sessionImpl
   */
  private void fireSessionExpirationAuthenticationEvent(EventType eventType, Id authenticationProviderId,
      BbSessionImpl sessionImpl)
  {
    AuthenticationEvent authEvent = new AuthenticationEvent(
      eventType, new Date(), sessionImpl.getUserName(), "User session expired.", authenticationProviderId, sessionImpl);

    AuthenticationListenerHelper.Factory.getInstance().fireAuthenticationEvent(authEvent);
  }

  /**
   * Posts a session timeout tracking event and notifies the session monitor
   *
   * @param sessionImpl
   * @param mgr
   * @param monitor
   */
  private void monitorLegacySessionInvalidationEvent(BbSessionImpl sessionImpl, TrackingEventManager mgr,
      SessionMonitorImpl monitor)
  {
    TrackingEvent event = new TrackingEvent();
    event.setUserId(sessionImpl.getUserId());
    event.setType(TrackingEvent.Type.SESSION_TIMEOUT);
    event.setData(sessionImpl.getId().toExternalString());
    mgr.postTrackingEvent(event);
    if (monitor.isMonitoring()) 
    {
      monitor.handleSessionEnded(sessionImpl);
    }
  }

  /**
   * Fires the "SessionExpire" event for authenticated sessions,
   * excluding the guest user
   *
   * @param sessionImpl
   */
  private void registerAuthenticatedNonGuestUserSessionInvalidationEvent(BbSessionImpl sessionImpl)
  {
    // Authenticated sessions with the user name "guest" get no event. getUserName() must not be
    // null on an authenticated session.
    if (sessionImpl.isAuthenticated() && !sessionImpl.getUserName().equals("guest"))
    {
      SessionManager sMgr = SessionManager.Factory.getInstance();
      AuthenticationProvider loginProvider = sMgr.getLoginAuthenticationProvider(sessionImpl);
      // A session with no login provider still fires the event, with a null provider ID.
      Id apId = (loginProvider != null) ? loginProvider.getId() : null;

      fireSessionExpirationAuthenticationEvent(EventType.SessionExpire, apId, sessionImpl);
    }
  }

  
  /**
   * Returns the authenticated session expiration interval in minutes
   */
  protected Integer getAuthenticatedSessionExpirationTimeoutMinutes()
  {
    return _authSessionExpirationTimeoutMinutes;
  }

  /**
   * Returns the non authenticated session expiration interval in minutes
   */
  protected Integer getNonAuthenticatedSessionExpirationTimeoutMinutes()
  {
    return _nonAuthSessionExpirationTimeoutMinutes;
  }

  /**
   * Sets the session invalidation chunk size 
   * 
   * @param sessionInvalidationChunkSize
   */
  private void setSessionInvalidationChunkSize(Integer sessionInvalidationChunkSize)
  {
    if (sessionInvalidationChunkSize != null)
    {
      _sessionInvalidationChunkSize = sessionInvalidationChunkSize;
    }
  }

  /**
   * Sets the authenticated session timeout value and stores the value in Registry 
   *
   * @param sessionInactiveTimeoutIntervalMilliseconds
   */
  private void setAndStoreAuthenticatedSessionInactiveTimeoutInterval(String sessionInactiveTimeoutIntervalMilliseconds)
  {
    setAndStoreSessionTimeout(sessionInactiveTimeoutIntervalMilliseconds,
        REGISTRY_KEY_AUTH_SESSION_INACTIVE_TIMEOUT_INTERVAL);
  }

  /**
   * Sets the non authenticated session timeout value and stores the value in Registry 
   *
   * @param sessionInactiveTimeoutIntervalMilliseconds
   */
  private void setAndStoreNonAuthenticatedSessionInactiveTimeoutInterval(String sessionInactiveTimeoutIntervalMilliseconds)
  {
    setAndStoreSessionTimeout(sessionInactiveTimeoutIntervalMilliseconds, 
        REGISTRY_KEY_NONAUTH_SESSION_INACTIVE_TIMEOUT_INTERVAL);
  }

  /*
   * For the session type of the systemRegistryKey, this method will set the session timeout value
   * and store the value in Registry using the systemRegistryKey 
   */
  private void setAndStoreSessionTimeout(String sessionTimeoutFromPropertyInMilliseconds, String systemRegistryKey)
  {
    try
    {
      Integer handledTimeoutInMilliseconds = convertStringToInteger(sessionTimeoutFromPropertyInMilliseconds);

      Integer timeoutMilliseconds = (handledTimeoutInMilliseconds == null) ? 
          DEFAULT_SESSION_TIMEOUT_MILLI_SECONDS : handledTimeoutInMilliseconds;

      // Integer division truncates. For example, 90,000 ms becomes 1 minute and 59,999 ms becomes
      // 0.
      Integer timeoutMinutes = timeoutMilliseconds.intValue() / 1000 / 60;
      // Any key other than the authenticated one sets the non-authenticated timeout.
      if (StringUtil.isEqualIgnoreCase(
          systemRegistryKey, REGISTRY_KEY_AUTH_SESSION_INACTIVE_TIMEOUT_INTERVAL))
      {
        _authSessionExpirationTimeoutMinutes = timeoutMinutes;
      } 
      else
      {
        _nonAuthSessionExpirationTimeoutMinutes = timeoutMinutes;
      }
      // The milliseconds value is stored, not the minutes, so getSessionTimeout() returns
      // milliseconds.
      storeSessionTimeoutGivenRegistryKey(timeoutMilliseconds, systemRegistryKey);
    }
    catch (PersistenceException | ValidationException e)
    {
      _log.logWarning("Unable to store session timeout information", e);
    }
  }

  /*
   * Persists a session timeout to the sys_registry given a key for the value
   */
  private static void storeSessionTimeoutGivenRegistryKey(
      Integer timeoutInMilliseconds, String key) throws PersistenceException, ValidationException
  {
    SystemRegistryEntryDbPersister persister = SystemRegistryEntryDbPersister.Default.getInstance();
    SystemRegistryEntry entry = new SystemRegistryEntry(key, timeoutInMilliseconds.toString());
    // Delete then persist replaces any existing entry. If persist fails, the key is left absent.
    persister.deleteByKey(key);
    persister.persist(entry);
  }

  /**
   * Converts a numeric String into an Integer
   * @param value
   * @return A number as an Integer, or null if the value is not a number
   */
  private static Integer convertStringToInteger(String value)
  {
    try
    {
      return Integer.valueOf(value);
    }
    catch (NullPointerException | NumberFormatException e)
    {
      return null;
    }
  }

  /**
   * Returns the session timeout from the database
   *
   * @return the session timeout from the database or DEFAULT_SESSION_TIMEOUT_MILLI_SECONDS
   */
  public static Integer getSessionTimeout() throws PersistenceException
  {
    SystemRegistryEntryDbLoader loader = SystemRegistryEntryDbLoader.Default.getInstance();
    SystemRegistryEntry entry = loader.loadByKeyNoException(
        REGISTRY_KEY_AUTH_SESSION_INACTIVE_TIMEOUT_INTERVAL);

    if (null == entry)
    {
      return DEFAULT_SESSION_TIMEOUT_MILLI_SECONDS;
    }
    else
    {
      // A stored value that is not a number gives the 180-minute default in ms.
      return getTimeout(entry.getValue());
    }
  }

  /**
   * Converts a possible session timeout to a value
   * @param value
   * @return either a value or default timeout
   */
  private static Integer getTimeout(String value)
  {
    try
    {
      return Integer.valueOf(value);
    }
    catch (Exception e)
    {
      return DEFAULT_SESSION_TIMEOUT_MILLI_SECONDS;
    }
  }

  /**
   * If the database has an entry for the session timeout, delete it
   * and persist the passed-in value into the database
   * 
   * @param timeoutInMilliseconds
   * @throws PersistenceException
   * @throws ValidationException
   */
  public static void setSessionTimeout(Integer timeoutInMilliseconds)
      throws PersistenceException, ValidationException
  {
    // Both keys receive the same value. Only the authenticated one is read back by
    // getSessionTimeout().
    storeSessionTimeoutGivenRegistryKey(
        timeoutInMilliseconds, REGISTRY_KEY_AUTH_SESSION_INACTIVE_TIMEOUT_INTERVAL);
    storeSessionTimeoutGivenRegistryKey(
        timeoutInMilliseconds, REGISTRY_KEY_NONAUTH_SESSION_INACTIVE_TIMEOUT_INTERVAL);
  }

  private static final String CHUNK_SIZE = "chunkSize";

  private enum SessionTypes
  {
    NONAUTHENTICATED, AUTHENTICATED;
  }
}
