/*
 * Creates a dynamic proxy that runs every interface call on the wrapped implementation inside
 * AccessController.doPrivileged. As a result, permission checks made during the call stop at this
 * handler instead of walking into the proxy's callers. Exceptions from the implementation leave
 * the privileged block inside a private RuntimeException and are unwrapped back to the original
 * cause. That cause is then rethrown as it is, or wrapped in an exception type the caller chose,
 * built through that type's Throwable constructor.
 */
package blackboard.platform.security;

import blackboard.platform.log.LogServiceFactory;

import com.google.common.base.Preconditions;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedAction;

public final class PrivilegedActionInvocationHandler<T> implements InvocationHandler
{
  private final T _impl;

  /**
   * Null when no exception class was given. Otherwise it is looked up once at construction, so a
   * class without a public (Throwable) constructor makes proxy creation fail with a
   * RuntimeException instead of failing later during a call.
   */
  private final Constructor<? extends Exception> _exceptionConstructor;

  public static <T> T createProxy(T implementation, Class<T> interfaceClass)
  {
    return createProxy(implementation, interfaceClass, null);
  }

  @SuppressWarnings("unchecked")
  public static <T> T createProxy(T implementation, Class<T> interfaceClass, Class<? extends RuntimeException> exceptionClass)
  {
    // The proxy is defined in the implementation's class loader, which must be able to see
    // interfaceClass, and it implements only that one interface.
    return (T) Proxy.newProxyInstance(implementation.getClass().getClassLoader(), new Class[]
        {
          interfaceClass
        },
        new PrivilegedActionInvocationHandler<T>(implementation, exceptionClass));
  }

  private PrivilegedActionInvocationHandler(T impl)
  {
    this(impl, null);
  }

  private PrivilegedActionInvocationHandler(T impl, Class<? extends Exception> exceptionClass)
  {
    Preconditions.checkNotNull(impl);
    _impl = impl;
    if (exceptionClass == null)
    {
      _exceptionConstructor = null;
    }
    else
    {
      try
      {
        _exceptionConstructor = exceptionClass.getConstructor(Throwable.class);
      }
      catch (NoSuchMethodException | SecurityException e)
      {
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  public Object invoke(final Object proxy, final Method method, final Object[] args)
      throws Throwable
  {
    try
    {
      return AccessController.doPrivileged(new PrivilegedAction<Object>()
      {
        @Override
        public Object run()
        {
          try
          {
            return method.invoke(_impl, args);
          }
          catch (Exception e)
          {
            // PrivilegedAction.run cannot throw checked exceptions. So both reflective failures
            // and the InvocationTargetException carrying the implementation's own exception are
            // carried out here as unchecked exceptions.
            throw new WrappingException(e);
          }
        }
      });
    }
    catch (WrappingException we)
    {
      // Throws the unwrapped cause or its wrapper. A checked cause that the interface method does
      // not declare reaches the caller as UndeclaredThrowableException, as with any Proxy handler.
      throw getThrowable(we);
    }
  }

  private Throwable getThrowable(WrappingException we)
  {
    Throwable cause = we.getCause();
    // This can happen if method.invoke() throws an Exception above.
    if (cause instanceof InvocationTargetException && cause.getCause() != null)
    {
      // Example: the implementation throws IllegalStateException; the cause here is then an
      // InvocationTargetException, and this one step recovers the IllegalStateException.
      // Reflective errors such as IllegalAccessException are kept unchanged.
      cause = cause.getCause();
    }
    Throwable result;
    if (_exceptionConstructor == null)
    {
      result = cause;
    }
    else
    {
      try
      {
        result = _exceptionConstructor.newInstance(cause);
      }
      catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
      {
        LogServiceFactory.getInstance().logError("Error instantiating " + _exceptionConstructor.getName(), e);
        // If the wrapper cannot be built, the failure is logged and the unwrapped cause is thrown
        // instead, so the original exception still reaches the caller.
        result = cause;
      }
    }
    return result;
  }

  private static final class WrappingException extends RuntimeException
  {

    private WrappingException(Exception e)
    {
      super(e);
    }

  }

}
