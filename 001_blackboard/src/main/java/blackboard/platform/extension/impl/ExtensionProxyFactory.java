package blackboard.platform.extension.impl;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionPoint;
import blackboard.platform.extension.source.ExtensionSourceInfo;
import blackboard.platform.plugin.PlugInUtilEx;
import blackboard.util.ThreadUtil;

import com.google.common.base.Preconditions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Finds an extension proxy for the given object
 *
 */
public class ExtensionProxyFactory {
  /**
   * Keyed by unique identifier. It is read and written only under that extension's lock, never
   * under a map-wide lock.
   */
  private static Map<String, ExtensionInvocationHandler> SINGLETON_HANDLER_CACHE = new ConcurrentHashMap<>();

  /**
   * Stores a lock per extension. Could end up being "leaky" since we don't have a corresponding method that removes these locks
   * from this hashmap.
   */
  private final static Map<String, ReadWriteLock> SINGLETON_LOCKS = new HashMap<>();

  private static ReadWriteLock getLock(String uid) {
    // Returns null for an extension that has never been proxied as a singleton.
    synchronized (SINGLETON_LOCKS) {
      return SINGLETON_LOCKS.get(uid);
    }
  }

  private static ReadWriteLock createLock(String uid) {
    // Get-or-create runs inside one synchronized block so that two threads asking for a new uid
    // end up sharing one lock.
    synchronized (SINGLETON_LOCKS) { // push it under a synchronize block just for safety
      ReadWriteLock lock = SINGLETON_LOCKS.get(uid);
      if (lock == null) {
        lock = new ReentrantReadWriteLock();
        SINGLETON_LOCKS.put(uid, lock);
      }
      return lock;
    }
  }

  /**
   * Returns a proxy for the specified instance
   *
   * @param target Instance of the extension point
   * @param ext The Extension to wrap
   * @return Proxied extension
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static <T> T getInstance(final Object target, final Extension ext) throws IllegalArgumentException {
    final ExtensionPoint extensionPoint = ext.getExtensionPoint();
    final Class<?> pointType = extensionPoint.getExtensionType();
    final ClassLoader pointClassLoader = pointType.getClassLoader();

    try {
      // The proxy is built with the extension point's loader as the context loader, so the
      // interface it implements comes from the point, not the plugin.
      return ThreadUtil.<T>callWithContextClassLoader(() -> {
        ExtensionProxyFactory.ExtensionInvocationHandler handler = null;
        // Singletons reuse one handler per uid, so proxies handed out earlier start using the new
        // target and extension.
        if (ext.isSingleton()) {
          ReadWriteLock lock = createLock(ext.getUniqueIdentifier());
          try {
            // The write lock makes callers of existing proxies wait until the extension and target
            // have both been swapped.
            lock.writeLock().lock();
            handler = SINGLETON_HANDLER_CACHE.get(ext.getUniqueIdentifier());
            if (handler == null) {
              handler = new ExtensionInvocationHandler(target, ext);
              SINGLETON_HANDLER_CACHE.put(ext.getUniqueIdentifier(), handler);
            } else {
              handler.setExtension(ext);
              handler.setTarget(target);
            }
          } finally {
            lock.writeLock().unlock();
          }
        } else {
          handler = new ExtensionInvocationHandler(target, ext);
        }

        return (T) Proxy.newProxyInstance(pointClassLoader, new Class<?>[]{pointType}, handler);
      }, pointClassLoader);
    } catch (Exception e) {
      // Any failure, including a checked exception from the callable, is reported as an illegal
      // argument.
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * This can be used to get improper access to a proxy. Given a proxy instance, you can call setExtension() on the invocation
   * handler backing it which would then allow the proxy to access something with security context of a different plugin.
   * However, this is so unlikely to occur other than by sloppy error, that I don't really care that much.
   *
   */
  private static final class ExtensionInvocationHandler implements InvocationHandler {
    private Extension _extension;
    private Object _target;
    private ClassLoader _targetClassLoader;

    public ExtensionInvocationHandler(Object target, Extension extension) {
      setExtension(extension);
      setTarget(target);
    }

    private void setExtension(Extension ext) {
      _extension = ext;
    }

    private void setTarget(Object target) {
      _target = target;
      // A null target gives a null loader, which matches the invalidated state that
      // invalidateSingleton sets.
      _targetClassLoader = null == target ? null : _target.getClass().getClassLoader();
    }

    @Override
    public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
      // This fails only after invalidateSingleton has cleared the handler's extension.
      final Extension extension = _extension;
      Preconditions.checkState(extension != null, "The extension is invalid. Please get a new instance of the extension from the extension framework.");
      // For a non-singleton this can be null, so it is locked only when isSingleton holds.
      ReadWriteLock lock = ExtensionProxyFactory.getLock(extension.getUniqueIdentifier());
      if (extension.isSingleton()) {
        lock.readLock().lock();
      }
      try {
        final ExtensionSourceInfo sourceInfo = extension.getSourceInfo();
        // The call runs as the extension's plugin and with the target's loader, so the plugin code
        // sees its own context.
        return PlugInUtilEx.callWithCurrentPlugInAndContextClassLoader(() -> method.invoke(_target, args), sourceInfo.getVendorId(),
                sourceInfo.getHandle(), _targetClassLoader);
      } catch (InvocationTargetException err) {
        // The target's own exception is unwrapped, so proxy callers see the same throwable as a
        // direct call.
        throw err.getTargetException();
      } finally {
        // Checked again on the extension read at entry. The extension that was locked is the one
        // unlocked, unless a singleton flag changes between the two reads.
        if (extension.isSingleton()) {
          lock.readLock().unlock();
        }
      }
    }
  }

  /**
   * This method detaches the cached proxy handler of a singleton extension from its extension and target
   *
   * @param extension the singleton extension to invalidate
   */
  public static void invalidateSingleton(Extension extension) {
    Preconditions.checkArgument(extension.isSingleton(), "Extension must be a singleton");
    String uid = extension.getUniqueIdentifier();
    ExtensionInvocationHandler handler = SINGLETON_HANDLER_CACHE.get(uid);
    if (handler != null) {
      // Not null, because a cached handler exists only after createLock has run for this uid.
      ReadWriteLock lock = getLock(uid);
      lock.writeLock().lock();
      try {
        // Existing proxies then fail their state check on the next call, rather than calling a
        // stale target.
        handler.setExtension(null);
        handler.setTarget(null);
      } finally {
        lock.writeLock().unlock();
      }
    }
  }
}
