/*
 * Caches values per session by prefixing each key with the MD5 session id of the session tied to
 * the current request. get, remove and putInternal all send their key through generateKey before
 * reaching the underlying Ehcache-backed cache, so callers pass plain keys. flushAll clears one
 * session's entries by scanning every stored key for that session's prefix. Each instance
 * registers itself with SessionKeyManager when it is built.
 */
package blackboard.platform.session;

import blackboard.persist.CacheProperties;
import blackboard.persist.cache.CacheEhService;
import blackboard.persist.dao.impl.AbstractNativeEhCache;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.StringUtil;

import com.google.common.base.Optional;

public class SimpleSessionKeyCache <V> extends AbstractNativeEhCache<String, V> implements ISessionKeyCache
{
 
  /**
   * Kept so getCacheName0 can return the name passed to the constructor.
   */
  String _cacheName;

  public SimpleSessionKeyCache(String name)
  {
    // Uses the shared cache service with no explicit cache properties.
    super(name, CacheEhService.Factory.getInstance(), Optional.<CacheProperties> absent());
    _cacheName = name;
    // Register with the session key manager
    SessionKeyManager.getInstance().registerCache(this);

  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.persist.dao.impl.AbstractNativeEhCache#get(java.lang.Object)
   */
  @Override
  public Optional<V> get(String key)
  {
    return super.get(generateKey(key));
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.persist.dao.impl.AbstractNativeEhCache#remove(java.lang.Object)
   */
  @Override
  public void remove(String key)
  {
    super.remove(generateKey(key));
  }


  /*
   * (non-Javadoc)
   * 
   * @see blackboard.persist.dao.impl.AbstractNativeEhCache#putInternal(java.lang.Object, java.lang.Object, boolean,
   * boolean, boolean, boolean)
   */
  @Override
  protected void putInternal(String key, V value, boolean onlyIfAbsent, boolean quiet, boolean eternal,
      boolean notifyCacheReplicators)
  {
    super.putInternal(generateKey(key), value, onlyIfAbsent, quiet, eternal, notifyCacheReplicators);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.session.ISessionKeyCache#flushAll(blackboard.platform.session.BbSession)
   */
  @Override
  public void flushAll(BbSession session)
  {
    for (String key : getKeys())
    {
      // Stored keys have the form "<md5>:<key>", so a prefix match on the MD5 finds this session's
      // entries.
      if (key.startsWith(session.getBbSessionIdMd5()))
      {
        // Calls super.remove with the stored key as it is; this.remove would prefix it a second
        // time with the current request's session.
        super.remove(key);
      }
    }
  }

  /**
   * Needs a current context with a request, since the session is resolved from that request and
   * not passed in.
   */
  private String generateKey(String sessionKey)
  {
    String key = sessionKey;
    // A null or empty key is passed through unprefixed; any other key is scoped, e.g. session MD5
    // "abc" and key "theme" give "abc:theme".
    if (StringUtil.notEmpty(sessionKey))
    {
      BbSession session = BbSessionManagerServiceExFactory.getInstance().getSession(
          ContextManagerFactory.getInstance().getContext().getRequest());

      key = String.format("%s:%s", session.getBbSessionIdMd5(), sessionKey);
    }

    return key;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.session.ISessionKeyCache#getCacheName0()
   */
  @Override
  public String getCacheName0()
  {    
    return _cacheName;
  }
}
