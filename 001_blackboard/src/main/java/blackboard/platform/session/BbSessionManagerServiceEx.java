package blackboard.platform.session;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.session.impl.BbSessionImpl;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Extended session manager with the lifecycle, key and object storage operations that the public
 * BbSessionManagerService leaves out.
 */
public interface BbSessionManagerServiceEx extends BbSessionManagerService
{

  /**
   * Authenticates the session with the specified user.
   * 
   * @param user - the user to authenticate the session with.
   * @param session - the session to authenticate.
   */
  void authenticateSession(User user, BbSession session);

  /**
   * Marks the session as logged out.
   * 
   * @param session - the current session.
   */
  void logoutSession(BbSession session);

  /**
   * Create a new BbSession.
   * 
   * @return the new session
   */
  BbSession createSession();

  /**
   * Creates a BbSession and authenticates it with the user specified.
   * 
   * @param user - the user to authenticate the session with.
   * @return the new session.
   */
  BbSession createSession(User user);

  /**
   * Generates a fingerprint for the specified session.
   * 
   * @param request - the current servletrequest.
   * @param session - the session to fingerprint.
   */
  void generateSessionFingerprint(HttpServletRequest request, BbSession session);

  /**
   * Associates the session with the request.
   * 
   * @param request - the current servletrequest.
   * @param session - the session to set.
   */
  void setSession(HttpServletRequest request, BbSession session);

  /**
   * Loads a blackboard session.
   * 
   * @param uniqueHash - the session's unique identifier.
   * @return BbSessionImpl - the session.
   * @throws blackboard.persist.PersistenceException
   * @see BbSessionImpl
   */
  BbSessionImpl loadSession(String uniqueHash, boolean regen, boolean doCheck) throws PersistenceException;

  /**
   * Destroys a session.
   * 
   * @param session - the session to destroy.
   */
  void removeSession(BbSession session);

  /**
   * Gets rid of session files.
   * 
   * @param session
   */
  void removeSessionFiles(BbSession session);

  /**
   * REMOVE ALL KEYS
   */
  void removeAllKeys(BbSession session);

  /**
   * Loads all the keys for the session.
   * 
   * @param session - the session whose keys to load.
   * @return Map - the session keys mapped by their name
   */
  public Map<String, String> loadKeys(BbSessionImpl session);

  /**
   * Loads a session key.
   * 
   * @param session - the BbSession service to query for the key.
   * @param key - the key to retrieve.
   * @return the session key if found
   */
  String loadKey(BbSessionImpl session, String key);

  /**
   * Stores a session key.
   * 
   * @param key - the key to store.
   * @param value - the value to store with the key.
   * @param session - the session that this key is linked to.
   */
  void storeKey(String key, String value, BbSessionImpl session);

  /**
   * Removes a key/value entry.
   * 
   * @param session - the current BbSession.
   * @param key - the key to remove.
   */
  void removeKey(BbSession session, String key);

  /**
   * Stores a session object in the global session.
   * 
   * @param session - the session that this key is linked to.
   * @param key - the key to store.
   * @param value - the value to store with the key.
   */
  void storeObject(BbSession session, String key, Object value);

  /**
   * Pulls a session object out of the global session.
   * 
   * @param session - the BbSession service to query for the key.
   * @param key - the key to retrieve.
   * @return the session object if found
   */
  Object loadObject(BbSession session, String key);

  /**
   * Removes a key/object entry from a global session.
   * 
   * @param session - the current BbSession.
   * @param key - the key to remove.
   */
  void removeObject(BbSession session, String key);

  /**
   * REMOVE ALL OBJECTS
   */
  void removeAllObjects(BbSession session);

  /**
   * @return A Map of all of the currently stored keys and objects in a session
   * **/
  public Map<String, Object> loadObjects(BbSession session);

  /**
   * Returns a list of session ids whose attribute matches the given key and value
   * 
   * @param key - key attribute
   * @param value - value attribute
   * @return a list of session ids
   */
  List<Id> getSessionIdsByAttribute(String key, String value);

  /**
   * Generates a unique hash of a session id.
   * 
   * @return String - the unique hash.
   */
  String generateSessionHash();

  /**
   * Gets a session for the given user authenticated by the given provider.
   */
  BbSession safeGetSession(HttpServletRequest request, HttpServletResponse response, User user,
                           AuthenticationProvider provider, String impersonationRequest);

  /**
   * Marks the given session as a mobile session; storing the change can fail with
   * PersistenceException.
   */
  void setAsMobileSession(BbSession session) throws PersistenceException;
}
