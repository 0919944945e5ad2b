package blackboard.platform.session.impl;

import blackboard.base.InitializationException;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.SessionManager;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.SessionFileManager;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.servlet.RequestContextUtil;
import blackboard.platform.servlet.RequestSessionFilter;
import blackboard.platform.servlet.SessionCookieUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerService;
import blackboard.platform.session.BbSessionManagerServiceEx;
import blackboard.platform.session.BbSessionType;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.UuidFactory;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Platform's implementation of the {@link BbSessionManagerService}.
 * 
 * String session attributes are held in a cache and, unless that cache is persistent, are also
 * stored in the database.
 * 
 * The first time an attribute of a session is looked up and is not found in the cache, ALL of the
 * session's attributes are loaded from the database into the cache with a single query. Later
 * lookups of attributes missing from the cache query only that single attribute.
 * 
 * Object attributes are held in a separate cache and are never written to the database.
 */
public class BbSessionManagerServiceImpl implements BbSessionManagerServiceEx
{
   /**
    * Request header controlling whether the last access timestamp of a session will be updated on access. A request header
    * with this name and the value "true" (ignoring case) will suppress the update
    */
   public static final String SUPPRESS_SESSION_TIMESTAMP_UPDATE_HEADER = "Suppress-Session-Timestamp-Update";
   /**
    * When a null or missing session attribute value is stored in a cache, it is stored as this string value
    */
   protected static final String NULL_CACHE_VALUE = "___NULL___";
   
   public static final String BSESSION_MD5  = "bsession_md5";
   private static final String REQUEST_KEY = "bb-session-key";

   // Configuration files for session fingerprinting configuration
   private static final String FINGERPRINT_IP_FILTER_FILE = "config/bb-session-fingerprint-excluded-addresses.txt";
   private static final String FINGERPRINT_HOST_FILTER_FILE = "config/bb-session-fingerprint-excluded-always.txt";

   // The cache for string session attributes. Unless the cache itself is persistent, the attributes are
   // also written to the database, and missing keys are loaded from the database into this cache
   private final BbSessionAttributeCache<String> _sessionAttributeCache;
   // The cache for object session attributes; these are never written to the database
   private final BbSessionAttributeCache<Object> _sessionObjectCache;

   // Reads and writes session attributes in the database
   private final SessionKeyDAO _sessionKeyDao;

   private LogService _log;
   
   private SessionFingerprintHelper _fingerprintHelper;
   private Log _sessionFingerprintLog;

   // Indicator for no session
   static final int NO_SESSION = -1;
   
   /**
    * Cache key marking that all session attributes of the session have been loaded from the database once. This allows
    * the system to execute just one SQL query for all attributes of the given session. The value stored under this key
    * is {@link #LOADED_ONCE_VALUE} once all session attributes have been loaded.
    */ 
   private static final String LOAD_ALL_PERFORMED_ONCE_KEY = "BbSessionManagerServiceImpl.load.all.performed.once";
   
   /**
    * The value stored under {@link #LOAD_ALL_PERFORMED_ONCE_KEY} once all session attributes have been loaded
    */
   private static final String LOADED_ONCE_VALUE = "true";
   
   
   /**
    * Production wiring uses the factory DAO and two named caches. The package-private constructor
    * lets tests inject their own.
    */
   public BbSessionManagerServiceImpl()
   {
      this(SessionKeyDAO.Factory.getInstance(), 
           new BbSessionAttributeCache<String>("blackboard.BbSessionAttributeCache"),
           new BbSessionAttributeCache<Object>("blackboard.BbSessionObjectCache"));
   }
   
   /**
    * Constructor used only in the context of unit testing.
    * 
    * @param sessionKeyDao
    * @param sessionAttributeCache
    * @param sessionObjectCache
    */
   BbSessionManagerServiceImpl(SessionKeyDAO sessionKeyDao, 
                               BbSessionAttributeCache<String> sessionAttributeCache,
                               BbSessionAttributeCache<Object> sessionObjectCache)
   {
      _sessionKeyDao = sessionKeyDao;
      _sessionAttributeCache = sessionAttributeCache;
      _sessionObjectCache = sessionObjectCache;
   }
   
   /**
    * Retrieve the session for the specified request.  If a session has not been obtained for the request, 
    * then the session will be determined, and then loaded. If no session can be found, then {@link NullSession} 
    * is returned.
    * 
    * This method attaches the session to the request before returning it.
    * 
    * @param request
    * @return the session of the request
    */
   @Override
   public BbSession getSession(HttpServletRequest request)
   {
      // If a session has been previously assigned to the request, then return it, otherwise
      // look up the session associated with this request and assign that.
      BbSession session = (BbSession)request.getAttribute(REQUEST_KEY);
      // The session is cached on the request, so loading and the fingerprint check run at most
      // once per request.
      if (session != null)
      {
         return session;
      }

      // Any failure while loading or checking the session, including use before serviceInit has
      // set the helper and logs, ends in NullSession, so page rendering goes on.
      try
      {
         session = loadSession(request);
         // Fingerprinting can reject a session that loaded successfully. With logAndInvalidate,
         // this request gets NullSession. With log, the new fingerprint is saved, so later
         // requests from the same client match it. With any other action, the session is kept and
         // nothing is stored.
         if (_fingerprintHelper.shouldFingerprintSession(session))
         {
            String fingerprint = _fingerprintHelper.constructFingerprint(request);
            if (!_fingerprintHelper.validFingerprint(session, fingerprint))
            {
               final SessionFingerprintHelper.Action action = _fingerprintHelper.getFingerprintActionSetting();
               final StringBuilder logMsg = new StringBuilder("Session fingerprint changed. ");
               logMsg.append("sessionId = ").append(session.getBbSessionKey());
               logMsg.append(", userName = ").append(session.getUserName());
               logMsg.append(", userPk1 = ").append(session.getUserId().toExternalString()).append(", ip = ");
               logMsg.append(request.getRemoteAddr()).append(", userAgent = \"");
               logMsg.append(request.getHeader("User-Agent")).append("\"");
               _sessionFingerprintLog.logInfo(logMsg.toString());
                switch(action)
                {
                   case logAndInvalidate:
                      session = NullSession.INSTANCE;
                      break;
                   case log:
                      storeSessionFingerprint(session, fingerprint);
                }
            }
         }
      }
      catch(Exception e)
      {
         // any error when reading the session should not stop page rendering
         _log.logInfo("Error loading session", e);
         session = NullSession.INSTANCE;
      }
            
      // ensure that there is a session on the request
      if (session == null) 
      {
         session = NullSession.INSTANCE;
      }
      
      // NullSession is attached too, so later calls in the same request do not repeat the failed
      // lookup.
      setSession(request, session);

      return session;
   }
   
   private void storeSessionFingerprint(BbSession session, String fingerprint)
   {
      BbSessionImpl sessionImpl = (BbSessionImpl)session;
      sessionImpl.setFingerprint(fingerprint);
      SessionDAO.Factory.getInstance().updateSession(sessionImpl);
   }
   
   
   /**
    * Set the session for the specified request.  The session can be retrieved for the request at a later
    * time by calling getSession(request).
    */
   @Override
   public void setSession(HttpServletRequest request, BbSession session)
   {
      // For real sessions without a course context, attach a context for this request
      if(session != null && session.getBbSessionKey() !=  NO_SESSION && session.lookupCourseContext(request) == null)
      {
         ((BbSessionImpl)session).setContext(new RequestContextImpl());
      }
      
      request.setAttribute(REQUEST_KEY, session);      
   }
   
   /**
    * Convenience method that retrieves the session for the specified request. Unlike getSession(request), 
    * this method will attempt to create a new session if the current session is NullSession. 
    * 
    * If a new session is created by this method then a cookie is added to the response  
    * for the new session and the session's assigned number is stored in an attribute of the request.
    * 
    * This method also calls setSession(request, session).
    * 
    * @param request
    * @param response
    * @return the session of the request
    */
   @Override
   public BbSession safeGetSession(HttpServletRequest request, HttpServletResponse response)
   {
      return safeGetSession(request, response, null, null, "Public safeGetSession call");
   }
   
   /**
    * Convenience method that retrieves the session for the specified request. Unlike getSession(request), 
    * this method will attempt to create a new session if the current session is NullSession. 
    * 
    * If a new session is created by this method then a cookie is added to the response (if any) for the new
    * session and the session's assigned number is stored in an attribute of the request.
    * 
    * The user and authProvider will only be attached if the user is not null and the user's ID is valid.
    * 
    * This method also calls setSession(request, session).
    * 
    * @param request
    * @param response
    * @param user may be null
    * @param authProvider may be null
    * @param message
    * @return the session of the request
    */
   @Override
   public BbSession safeGetSession(HttpServletRequest request, HttpServletResponse response, User user, AuthenticationProvider authProvider, String message)
   {
      BbSession session = getSession(request);
      // A session that is missing, invalid or rejected by its fingerprint is replaced here.
      // createSession may still return NullSession, and that result is attached as well.
      if (session.getBbSessionKey() == NO_SESSION)
      {
         session = createSession(request, response, user, authProvider, message);
         setSession(request, session);
      }
      
      return session;
   }
   
   /**
    * @see blackboard.platform.session.BbSessionManagerService#getActiveSessionList()
    */
   @Override
   public List<BbSession> getActiveSessionList()
   {
      return SessionDAO.Factory.getInstance().loadActiveSessions();
   }
   
   @Override
   public List<BbSession> loadSessions(Id userId, boolean activeSessions)
   {
      return SessionDAO.Factory.getInstance().loadSessions(userId, activeSessions);
   }

   public BbSession createSession(HttpServletRequest request, HttpServletResponse response, User user, AuthenticationProvider authProvider, String message)
   {
      BbSession session = createSession();

      try
      {
         generateSessionFingerprint(request, session);
      }
      catch(Exception e)
      {
         _log.logInfo("Could not create session. Return NullSession.INSTANCE", e);
         return NullSession.INSTANCE;
      }

      // The user is attached, and the current context updated, only for a user with a valid Id.
      // Otherwise the new session stays anonymous.
      if (user != null && Id.isValid(user.getId()))
      {
         // Attach the user
         SessionManager.Factory.getInstance().attachUserToSession(user, authProvider, session, message, request);

         ContextImpl context = (ContextImpl) ContextManagerFactory.getInstance().getContext();
         context.setUser(user);
         context.setSession(session);
      }

      // With no response there is no cookie, so only the request attribute set below carries the
      // new session key.
      if (response != null)
      {
         SessionCookieUtil.addSessionCookie(request, response, session);
      }
      
      request.setAttribute("int-session-id", String.valueOf(session.getBbSessionKey()));

      return session;
   }

   /**
    * Create a new session and return the BbSession.
    * 
    * @return the new session, or NullSession if it could not be created
    */
   @Override
   public BbSession createSession()
   {
      return createSession(null);
   }

   @Override
   public BbSession createSession(User user)
   {
      BbSessionImpl session = null;

      try
      {
         session = new BbSessionImpl();

         // Four separate hashes, one per session type, each derived from its own new UUID, so none
         // of them can be worked out from another.
         session.setBbSessionIdMd5(generateSessionHash());
         session.setBbSecureSessionIdMd5(generateSessionHash());
         session.setBbFileServerSessionIdMd5(generateSessionHash());
         session.setBbFileOneTimeSessionIdMd5(generateSessionHash());
         session.setBbSessionFlags(SessionFlag.getFlagByValue(SessionFlag.BB_SESSION_ID_MD5_NESTED_SESSION_FOLDERS).getIntValue());

         if(user != null)
         {
            session.setUser(user);
         }
         
         SessionDAO.Factory.getInstance().insertSession(session);
      }
      catch(Exception e)
      {
         // Any failure, including the insert, is only logged at info level. Callers must check for
         // NO_SESSION instead of catching an exception.
         _log.logInfo("Could not create session. Return NullSession.INSTANCE", e);
         return NullSession.INSTANCE;
      }

      return session;
   }
   
   @Override
   public void generateSessionFingerprint(HttpServletRequest request, BbSession session)
   {
      if (_fingerprintHelper.isFingerprintingEnabled())
      {
         String fingerprint = _fingerprintHelper.constructFingerprint(request);
         storeSessionFingerprint(session, fingerprint);
      }
      
   }
   
   /**
    * Removes the session's files and the bbSession record from the bbSession table.
    *
    * @param session
    */
   @Override
   public void removeSession(BbSession session)
   {
      try
      {
         // File removal handles its own failures, so the database row is still removed when
         // deleting the directory fails.
         removeSessionFiles(session);
         SessionDAO.Factory.getInstance().removeSession(session);
      }
      catch(Exception e)
      {
         _log.logWarning("Could not delete session: " + session.getBbSessionKey(), e);
      }
   }
   
   /**
    * Removes session directories/files only
    *
    * @param session
    */
   @Override
   public void removeSessionFiles(BbSession session)
   {
      try
      {
         // Only BbSessionImpl has session files. NullSession is skipped here, which also avoids
         // its null session directory.
         if (! (session instanceof BbSessionImpl)) { return; }

         BbSessionImpl sessionImpl = (BbSessionImpl) session;

         SessionFileManager mgr = (SessionFileManager)FileSystemServiceFactory.getInstance().getFileManager(BbSessionImpl.DATA_TYPE);

         if (mgr.isSessionDirExist(sessionImpl.getId()))
         {
            File sessionDirectory = session.getSessionDirectory();
            if (! FileUtil.delete(sessionDirectory))
            {
               _log.logWarning("Failed to delete timed out session directory " + sessionDirectory.getAbsolutePath());
            }
         }
      }
      catch(Exception e)
      {
         _log.logWarning("Could not delete session files for session: " + session.getBbSessionKey(), e);
      }
   }

   /**
    * This method is for use outside of Platform to load session records from the DB.
    *
    * @param hash
    * @param embedded - if true, looks up a secure session record; if false looks up a non-secure session record.
    */
   @Override
   public BbSessionImpl loadSession(String hash, boolean embedded, boolean updateAccessTime)
   throws PersistenceException
   {
      BbSessionCache cache = BbSessionCache.getInstance();
      BbSessionImpl session = embedded ? cache.getBySecureMd5(hash) : cache.getByMd5(hash);
      if (session == null)
      {
         session = SessionDAO.Factory.getInstance().loadSession(hash, embedded);
      }
      // Access is recorded and the session cached only when updateAccessTime is set, so a
      // suppressed lookup leaves the cache unchanged.
      if (session != null && updateAccessTime)
      {
         // Record the access so the LastAccessTime gets updated, and let the cache
         // reflect the loaded session
         SessionLastAccessTimeUpdateTask.recordActiveSession( session.getId() );
         cache.put(session);
      }
      return session;
   }

   /**
    * This method is for use outside of Platform to load session records from the DB.
    *
    * @param hash - hash identifying the session
    * @param type - session type (outer, secure, file)
    */
   public BbSessionImpl loadSession(String hash, BbSessionType type, boolean updateAccessTime)
   {
      BbSessionCache cache = BbSessionCache.getInstance();
      BbSessionImpl session = null;
      if (type == BbSessionType.FileServer) { session = cache.getByFileMd5(hash); }
      else if (type == BbSessionType.Secure) { session = cache.getBySecureMd5(hash); }
      else { session = cache.getByMd5(hash); }

      if (session == null) 
      { 
         session = SessionDAO.Factory.getInstance().loadSession(hash, type);
         // Unlike the boolean overload, a cache hit records no access; only sessions loaded from
         // the database are recorded and cached.
         if (session != null && updateAccessTime)
         {
            // Record the access so the LastAccessTime gets updated, and let the cache
            // reflect the loaded session
            SessionLastAccessTimeUpdateTask.recordActiveSession( session.getId() );
            cache.put(session);
         }
      }
      return session;
   }

   @VisibleForTesting
   BbSessionImpl loadSession(HttpServletRequest request) throws PersistenceException
   {
      boolean secured = request.isSecure();
      String hash = findSessionHash(request, secured);

      if (null == hash) { return null; }
      // if header exists and value is "true" then won't set the last accessed
      String suppressTimestampUpdateHeader = request.getHeader(SUPPRESS_SESSION_TIMESTAMP_UPDATE_HEADER);
      // Only the value "true", in any letter case, suppresses the update. Any other value, or no
      // header at all, lets the access time be recorded.
      final boolean suppressTimestampUpdate = StringUtil.notEmpty(suppressTimestampUpdateHeader)  && suppressTimestampUpdateHeader.equalsIgnoreCase("true");

      BbSessionImpl session = loadSession( hash, secured,
                     ! suppressTimestampUpdate ); // notify if should update last accessed
      // A file-server request whose hash matches no regular session is retried as a file-server
      // hash.
      if (session == null && RequestContextUtil.get().isFileServerRequest(request))
      {
         session = loadSession( hash, BbSessionType.FileServer, ! suppressTimestampUpdate );
      }
      return session;
   }

   /**
    * Generates a new hash (session id) for use in a certain new or updated session
    *
    * @return the newly generated hash.
    */
   @Override
   public String generateSessionHash()
   {
      return SecurityUtil.getHashValue(UuidFactory.createFormattedUuid());
   }

   /**
    * Determines which session hash applies to this request.
    *
    * @param req
    * @param secured - if true, look up a secured session hash; if false, look up an unsecured session hash
    * @return the session hash, or null if none applies
    */
   @VisibleForTesting
   String findSessionHash(HttpServletRequest req, boolean secured)
   {

      // Part 1 - first try to get the session hash from the cookie
      //
      String sessionHash = RequestSessionFilter.getSessionHash(req, secured);
      if (null != sessionHash)
      {
         return sessionHash;
      }

      // Part 1.1 session was not identified in a cookie, try the "bsession_md5" parameter and the URL

      if (!secured)
      {
         String sessionId = req.getParameter(BSESSION_MD5);
         if (sessionId != null && sessionId.length() > 0)
         {
            return sessionId;
         }

         sessionId = UrlUtil.getEmbeddedSessionId(req.getRequestURI());
         if ( StringUtil.notEmpty(sessionId) )
         {
            return sessionId;
         }
      }

      // Part 2 - failed to get the session hash from the cookie - that means we have to find
      // a session hash parameter used for file download/upload.
      if (RequestContextUtil.get().isFileServerRequest(req))
      {
         String fileHash = UrlUtil.getRequestParameter(req, "f_hash");
         String oneTimeHash = UrlUtil.getRequestParameter(req, "one_hash");

         if( StringUtil.notEmpty(fileHash) &&
             StringUtil.notEmpty(oneTimeHash) )
         {
            BbSessionImpl session = SessionDAO.Factory.getInstance().loadFileServerSessionOneTime(fileHash);
            Map<String,String> keys = loadKeys(session);

            if( keys.containsKey(oneTimeHash) )
            {
               String value = keys.get(oneTimeHash);
               // remove the oneTimeHash used, so it cannot be used again,
               // except for webdav xid requests
               if (! (req.getContextPath().startsWith("/bbcswebdav") && req.getRequestURI().contains("/xid-") ) )
               {
                 removeKey(session, oneTimeHash);
               }


               // check to see if the hash is valid - it must be no older than fifteen minutes
               try
               {
                  // The value stored under the one-time hash is a creation time, parsed with
                  // DateFormat.getInstance(), which uses the default locale's short date and time
                  // style. The writer must use the same format; any text that fails to parse makes
                  // the hash invalid.
                  Date d = DateFormat.getInstance().parse(value);
                  Date now = new Date();

                  // move the creation date fifteen minutes ahead
                  d.setTime(d.getTime() + (1000*60*15));

                  // now is before d if the hash was created less than fifteen mins earlier than now
                  if( now.before(d) )
                  {
                     // The caller receives the owning session's own hash, secure or non-secure to
                     // match the request, rather than the one-time values.
                     if( secured)
                        return session.getBbSecureSessionIdMd5();
                     else
                        return session.getBbSessionIdMd5();
                  }
               }
               catch( ParseException e )
               {
                  // an unparsable creation date makes the hash invalid
               }
            }
         }
      }
      else
      {
         // request cannot contain a hash in any known location
         return null;
      }

      return null;
   }

   @Override
   public void serviceInit(ConfigurationService config)
   {
      // The log fields and the fingerprint helper are set only here, so the other methods depend
      // on this having run first.
      _log = LogServiceFactory.getInstance();
      _sessionFingerprintLog = _log.getConfiguredLog("session");
      try
      {
         // If either filter file cannot be resolved, the helper falls back to its no-argument
         // constructor and fingerprinting still initializes.
         _fingerprintHelper = new SessionFingerprintHelper(config.resolveFile(FINGERPRINT_IP_FILTER_FILE, true),
                                 config.resolveFile(FINGERPRINT_HOST_FILTER_FILE, true));
      }
      catch (InitializationException ie)
      {
         _fingerprintHelper = new SessionFingerprintHelper();
      }
   }

   @Override
   public Class<?> getServiceInterface()
   {
      return BbSessionManagerService.class;
   }

   @Override
   public void serviceStartup()
   {
   }
   
   /**
    * Store a string | string session attribute for the given session
    * The session is identified by the bbSessionKey value of the specified session
    * 
    * This data will be stored in the {@link BbSessionAttributeCache}
    * and, unless that cache is persistent, immediately persisted to the database. 
    * 
    */
   @Override
   public void storeKey(String name, String value, BbSessionImpl session)
   {
      Preconditions.checkNotNull(name);
      Preconditions.checkNotNull(session);
      long sessionKey = session.getBbSessionKey();

      // retrieve the existing value for this name-value pair
      // Invoke original loadKey operation so cache is populated.
      String cachedValue = loadKey(session, name);

      // nothing to do if the value is unchanged
      if ((null == cachedValue && null == value) || // no value before and none now
          (null != cachedValue && cachedValue.equals(value))) // name value pair exists and is unchanged -- return
      {
         return;
      }
      
      // remove the old key, value pair from cache
      flushAttributeInCache(sessionKey, name);
      
      // put the new name-value pair in the cache
      putAttributeToCache(sessionKey, name, value);
      
      // if using the persistent cache to store attributes, do not persist the name-value pair values to the database
      // other wise persist the name-value pair value in the database.
      if (! _sessionAttributeCache.isPersistent())
         _sessionKeyDao.storeKey(name, value, session);

   }

   @Override
   public void removeKey(BbSession session, String name)
   {
      Preconditions.checkNotNull(session);
      Preconditions.checkNotNull(name);
      
      _sessionAttributeCache.flush(session.getBbSessionKey(), name);
      if (! _sessionAttributeCache.isPersistent())
        _sessionKeyDao.removeKey(session, name);    // delete key/value pair from db
   }

   @Override
   public void removeAllKeys(BbSession session)
   {
      Preconditions.checkNotNull(session);
      _sessionAttributeCache.flushAll(session.getBbSessionKey());     // flush all key/value pairs in this session from cache
      if (! _sessionAttributeCache.isPersistent())
         _sessionKeyDao.removeAllKeys(session);                        // delete all key/value pairs from db
   }

   /**
    * Load a string session attribute from the cache (or database) for the given session
    * The session is identified by the bbSessionKey value of the specified session
    * 
    * A value loaded from the database will be saved in the cache for future retrieval. 
    * 
    */
   @Override
   public String loadKey(BbSessionImpl session, String key)
   {
      Preconditions.checkNotNull(session);   // should never be null. DAO expects an id value
      Preconditions.checkNotNull(key);
      long sessionKey = session.getBbSessionKey();
      String value;
      // Locking the session instance keeps two threads that share it from both running the full
      // load or racing the null-marker write. Threads holding different instances for the same key
      // are not serialized by this lock.
      synchronized (session)
      {         
         // attempt to get the key, value pair from the cache
         value = _sessionAttributeCache.get(sessionKey, key);

         // With a persistent cache there is no database copy, so a cache miss means the attribute
         // does not exist.
         if ( null == value && ! _sessionAttributeCache.isPersistent()) // if persistent cache, this value must have been caught above
         {  
            value = conditionalLoadSingleKey(sessionKey, session, key);
            if (value == null)
            {
               // No value exists for this key in the session, put this value in the cache so that we
               // don't load it more than once. 
               putAttributeToCache(sessionKey, key, value);
            }
         }
         else
         {
            // convert cached NULL identifier to null value
            value = NULL_CACHE_VALUE.equals(value) ? null : value;
         }
         
         return value;
      }
   }

   /**
    * If all attributes of the session have already been loaded once (LOAD_ALL_PERFORMED_ONCE_KEY is set), then
    * look up the single value using the DAO and add it to the cache. Otherwise load all keys for this session
    * from the database and add them to the cache.
    *  
    * @param sessionKey
    * @param session
    * @param key
    * @return the value of the key, or null if there is none
    */
   private String conditionalLoadSingleKey(long sessionKey, BbSessionImpl session, String key)
   {
      String value;
      // The loaded-once marker is kept in the same cache under a reserved name. When flushAll
      // clears a session's attributes, the marker goes too, so the next miss reloads every
      // attribute again.
      String loadedOnce = _sessionAttributeCache.get(sessionKey, LOAD_ALL_PERFORMED_ONCE_KEY);
      if (LOADED_ONCE_VALUE.equals(loadedOnce)) 
      {
         value = _sessionKeyDao.loadKey(session, key);                  
         if (value != null)
         {
            // Put this value in the cache so that we don't load it more than once. 
            putAttributeToCache(sessionKey, key, value);
         }
         
      }
      else
      {
         // Not loaded yet, load all key/values of the session. 
         value = loadAllAttributesFromDatabase(session).get(key);
      }
      return value;
   }

   /**
    * Retrieves all of the session's string | string attributes.
    * 
    * With a persistent cache they are read from the cache, otherwise they are loaded
    * from the database and placed in the cache.
    */
   @Override
   public Map<String, String> loadKeys(BbSessionImpl session)
   {
      Preconditions.checkNotNull(session);
      if (_sessionAttributeCache.isPersistent())
      {
         return _sessionAttributeCache.getAll(session.getBbSessionKey());
      }
      else 
      {
         // Without a persistent cache this queries the database on every call, even after the
         // loaded-once marker is set.
         return loadAllAttributesFromDatabase(session);
      }
   }

   /**
    * Store the given object value for the session by the given name in the object cache.
    *
    */
   @Override
   public void storeObject(BbSession session, String name, Object value)
   {
      Preconditions.checkNotNull(session);
      Preconditions.checkNotNull(name);
      
      // Objects live only in the object cache. A null value is stored as the marker, so a stored
      // null differs from a missing name only inside the cache.
      flushObjectInCache(session, name);
      putObjectToCache(session, name, value);
   }
   /**
    * Retrieve from the object cache the object stored by the given name
    *
    */
   @Override
   public Object loadObject(BbSession session, String name)
   {  
      Preconditions.checkNotNull(session);
      Preconditions.checkNotNull(name);
      Object value = _sessionObjectCache.get(session.getBbSessionKey(), name);
      // The identity comparison works because putObjectToCache stores this same constant for null
      // values.
      value = NULL_CACHE_VALUE == value ? null : value;
      return value;
   }
   
   @Override
   public Map<String, Object> loadObjects(BbSession session)
   {
      Preconditions.checkNotNull(session);
      return _sessionObjectCache.getAll(session.getBbSessionKey());
   }

   @Override
   public void removeObject(BbSession session, String name)
   {
      Preconditions.checkNotNull(session);
      Preconditions.checkNotNull(name);
      
      _sessionObjectCache.flush(session.getBbSessionKey(), name);
   }

   @Override
   public void removeAllObjects(BbSession session)
   {
      Preconditions.checkNotNull(session);
      _sessionObjectCache.flushAll(session.getBbSessionKey());
   }
   
   /**
    * Returns a list of sessions that have the key name/value pairs
    * 
    * With a persistent cache the {@link BbSessionAttributeCache} is asked, otherwise the database.
    */
   @Override
   public List<Id> getSessionIdsByAttribute(String name, String value)
   {
      if (_sessionAttributeCache.isPersistent())
      {
         return _sessionAttributeCache.getSessionIdsByAttribute(name, value);
      }
      else 
      {
         return SessionKeyDAO.Factory.getInstance().loadSessionIdsByNameAndShortValue(name, value);  
      }
   }

   private Map<String, String> loadAllAttributesFromDatabase(BbSessionImpl session)
    {
       long sessionKey = session.getBbSessionKey();
       // get all the persisted session attribute values for this session from the database
       Map<String, String> keys = _sessionKeyDao.loadKeys(session);
       
       // cycle through each looked up value and update the cache if needed
       for (Map.Entry<String, String> attr : keys.entrySet())
       {
          String key = attr.getKey();
          String value = attr.getValue();
          String exist = _sessionAttributeCache.get(sessionKey, key);
          
          // Only entries that differ from the cache are rewritten. A database null is compared
          // against the marker, because the marker is how null is cached.
          if ((null == value && !NULL_CACHE_VALUE.equals(exist)) || 
              (null != value && !value.equals(exist))               ) 
          {
             putAttributeToCache(sessionKey, key, value);
          }
       }
       // mark this session as having been fully loaded
       // so later lookups of missing keys query only a single key
       _sessionAttributeCache.put(sessionKey, LOAD_ALL_PERFORMED_ONCE_KEY, LOADED_ONCE_VALUE);
       // The database map is returned as is. Keys missing from it get their null marker later, in
       // loadKey.
       return keys;
    }
   
   private void putAttributeToCache(long sessionKey, String key, String value)
   {
      String escapedValue = null == value ? NULL_CACHE_VALUE : value;
      _sessionAttributeCache.put(sessionKey, key, escapedValue);
   }
   
   private void flushAttributeInCache (long sessionKey, String key)
   {
      _sessionAttributeCache.flush(sessionKey, key);
   }
   
   private void putObjectToCache(BbSession session, String key, Object value)
   {
      Object escapedObject = null == value ? NULL_CACHE_VALUE : value;
      _sessionObjectCache.put(session.getBbSessionKey(), key, escapedObject);
   }
   
   private void flushObjectInCache(BbSession session, String key)
   {
      _sessionObjectCache.flush(session.getBbSessionKey(), key);
   }

   @Override
   public void authenticateSession(User user, BbSession session)
   {
      // NullSession and other types are ignored, and nothing is persisted for them.
      if (!(session instanceof BbSessionImpl)) return;
      
      BbSessionImpl sessionImpl = (BbSessionImpl)session;
      sessionImpl.setUser(user);
      
      updateSession(sessionImpl);
   }

   @Override
   public void logoutSession(BbSession session)
   {
      if (!(session instanceof BbSessionImpl)) return;
      
      BbSessionImpl sessionImpl = (BbSessionImpl)session;
      // The cleared user is persisted before the session's attributes and objects are dropped. The
      // dropped attributes include the loaded-once marker, so the next lookup reloads everything
      // from the database.
      sessionImpl.setUser(null);
      
      updateSession(sessionImpl);
      removeAllKeys(sessionImpl);
      removeAllObjects(sessionImpl);
   }
   
   private void updateSession(BbSessionImpl session)
   {
      try
      {
         SessionDAO.Factory.getInstance().updateSession(session);
      }
      catch(Exception e)
      {
         // Update failures are logged and not rethrown, so authenticate, logout and the mobile
         // flag change do not fail for callers.
         _log.logError("Could not update session.", e);
      }
   }

   @Override
   public void setAsMobileSession(BbSession session) throws IllegalArgumentException
   {
      if (session instanceof BbSessionImpl)
      {
         BbSessionImpl bbSession = (BbSessionImpl)session;
         final SessionFlag sessionFlag = bbSession.getBbSessionFlagsEx();
         if(sessionFlag != null && sessionFlag.getIntValue() != null)
         {
            // bitwise or the mobile bit into the existing session flags so the other flags are kept.
            Integer sessionFlagIntValue = sessionFlag.getIntValue();
            final int bitOne = 1;
            // ORing keeps the flags that are already set; for example, flags of 1 become 3.
            sessionFlagIntValue = sessionFlagIntValue | 2;
            bbSession.setBbSessionFlags(sessionFlagIntValue);
         }
         else
         {
            // A session with no flags gets the MOBILE flag on its own.
            bbSession.setBbSessionFlags(SessionFlag.MOBILE);
         }
         updateSession(bbSession);
      }
   }


}
