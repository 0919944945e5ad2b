package blackboard.util;

import blackboard.base.NestedRuntimeException;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.BbServiceManager;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.BbSecurityManager;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * Runs code with a given context class loader, either directly or inside a privileged block,
 * depending on the "blackboard.util.ThreadUtil.useSafeCall" registry setting.
 **/
public class ThreadUtil {
	// Run-once handler for determining once if we need to use a privilege block to access things on this server
	private static Optional<Boolean> CALL_CODE_SAFELY = Optional.empty();

	// Used to prevent infinite loops when specifying how to make calls
	private static boolean INSIDE_GET_CALL_CODE_SAFELY = false;

	/**
	 * Returns true whenever the setting cannot be read yet (recursion, services initializing,
	 * lookup failure) and caches nothing in that case, so the registry is consulted again on a
	 * later call.
	 */
	private static boolean getCallCodeSafely() {
		if (!CALL_CODE_SAFELY.isPresent()) {
			// Need a lock to prevent multiple similar threads from repeating the registry lookup
			synchronized(ThreadUtil.class) {
				// A registry lookup that itself goes through callWithContextClassLoader re-enters
				// here on the same thread; the lock is reentrant, so this flag is what stops the
				// recursion.
				if (INSIDE_GET_CALL_CODE_SAFELY) {
					LogServiceFactory.getInstance().logDebug("Returning true in recursive call", new Exception());
					return true;
				}

				try {
					INSIDE_GET_CALL_CODE_SAFELY = true;

					// Services are still starting up, so the registry cannot be consulted yet
					if (BbServiceManager.getState() == BbServiceManager.State.INITIALIZING) {
						LogServiceFactory.getInstance().logDebug("Returning true as state == initializing", new Exception());
						return true;
					}

					// Only a successful lookup fills the cache; after this the method returns
					// without taking the lock.
					CALL_CODE_SAFELY = Optional.of(SystemRegistryUtil.getBoolean("blackboard.util.ThreadUtil.useSafeCall", false));
				} catch (NestedRuntimeException nre) {
					// If the registry not yet initialised
					if (nre.getCause() instanceof RuntimeBbServiceException) {
						LogServiceFactory.getInstance().logDebug("Returning true as RuntimeBbServiceException indicates missing service or not yet initialized", nre);
					} else {
						LogServiceFactory.getInstance().logError("Returning true as NestedRuntimeException", nre);
					}
					return true;
				} catch (RuntimeBbServiceException rbe) {
					LogServiceFactory.getInstance().logDebug("Returning true as RuntimeBbServiceException indicates missing service or not yet initialized", rbe);
					return true;
				} catch (Throwable th) {
					// Rethrows ThreadDeath so thread termination is not swallowed by the catch-all
					// below.
					ExceptionUtil.checkForThreadDeath(th);
					LogServiceFactory.getInstance().logError("Returning true as Throwable", th);
					return true;
				} finally {
					// Cleared on every exit path, including the early returns, so the next caller
					// can try the lookup again.
					INSIDE_GET_CALL_CODE_SAFELY = false;
				}
			}
		}

		return CALL_CODE_SAFELY.get().booleanValue();
	}

	private ThreadUtil() { /* Static utility */ }

	public static <T> T callWithContextClassLoader(Callable<T> callback, ClassLoader classLoader) throws Exception {
		return callWithContextClassLoader(callback, classLoader, BbSecurityManager.getContextClassLoader());
	}

	public static <T> T callWithContextClassLoader(Callable<T> callback, ClassLoader classLoader, ClassLoader finalLoader) throws Exception {

		// A false value sets the loader directly; true (also the fallback when the setting is
		// unknown) wraps the same steps in a privileged block.
		if (!getCallCodeSafely()) {
			try {
				BbSecurityManager.setContextClassLoader(classLoader);
				return callback.call();
			} finally {
				// finalLoader defaults to the loader current before the swap, so the thread's
				// original context loader is put back even when the callback throws.
				BbSecurityManager.restoreContextClassLoader(finalLoader);
			}
		} else {
			try {
				return AccessController.doPrivileged(new PrivilegedExceptionAction<T>() {
					@Override
					public T run() throws Exception {
						try {
							BbSecurityManager.setContextClassLoader(classLoader);
							return callback.call();
						} finally {
							BbSecurityManager.restoreContextClassLoader(finalLoader);
						}
					}
				});
			} catch (PrivilegedActionException e) {
				// Unwraps the checked exception so callers see what the callback threw rather than
				// the privileged-action wrapper.
				throw e.getException();
			}
		}
	}
}
