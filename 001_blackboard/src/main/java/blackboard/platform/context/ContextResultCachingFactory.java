package blackboard.platform.context;

import blackboard.platform.log.LogServiceFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.commons.lang.StringUtils;

/**
 * The class provides a mechanism to cache the result of methods into the context.
 * 
 * 
 */
public abstract class ContextResultCachingFactory
{
  /**
   * A private interface is used instead of java.util.concurrent.Callable so that call() can throw
   * any Throwable. This lets a cached exception be rethrown unchanged.
   */
  private interface Callable<E> 
  {
    public E call() throws Throwable;
  }

  /**
   * Returns a proxy for the passed in instance. If the passed instance contains methods marked with
   * {@link ContextResultCacheEnabled} these methods results will be cached into the context.
   * 
   * @param <T>
   *          generic type
   * @param implInstance
   *          implementation instance
   * @return proxy instance
   */
  @SuppressWarnings("unchecked")
  public static <T> T getInstance(final Object implInstance)
  {
    // The proxy implements only the interfaces declared directly on the instance's class, not
    // those inherited from superclasses. The result must be cast to one of those interfaces.
    return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), implInstance.getClass().getInterfaces(),
        new InvocationHandler()
        {
          // Read once, when the proxy is created. Later changes to the log level do not affect
          // this proxy.
          private boolean _isDebugEnabled = LogServiceFactory.getInstance().isDebugEnabled();

          private void logDebug(String text) {
            LogServiceFactory.getInstance().logDebug(text);
          }

          @Override
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
          {
            if (method.isAnnotationPresent(ContextResultCacheEnabled.class))
            {
              ContextResultCacheEnabled annotation = method.getAnnotation(ContextResultCacheEnabled.class);
              // Calls that produce the same key share one cached result, so the strategy must tell
              // apart any arguments that change the result.
              String key = annotation.strategy().getKey(annotation.hint(), method, implInstance, args);
              // Requires a context created by a web request; otherwise getAttribute throws
              // IllegalArgumentException. Results are cached for as long as that context lives.
              Callable<Object> invocationResult = (Callable<Object>) ContextManagerFactory.getInstance().getContext().getAttribute(key);
              
              if (invocationResult == null)
              {
                try
                {
                  final Object returnResult = method.invoke(implInstance, args);
                  // The value is wrapped, so a null return is cached too and is not computed
                  // again.
                  invocationResult = () -> returnResult;
                } catch (InvocationTargetException e)
                {
                  // Exceptions are cached too and rethrown on every cached call
                  invocationResult = () -> { throw e.getTargetException();};
                }

                Context context = ContextManagerFactory.getInstance().getContext();
                context.setAttribute(key, invocationResult);
              }
              else if (_isDebugEnabled)
              {
                logDebug(StringUtils.join(new Object[]{"Method", method, "on the instance", implInstance, "is cached in context by string key", key}, ' '));
              }

              return invocationResult.call();
            }
            else
            {
              try
              {
                // The method is not marked with ContextResultCacheEnabled.

                return method.invoke(implInstance, args);
              } catch (InvocationTargetException e)
              {
                // Unwraps the reflection exception so callers see the original exception type.
                throw e.getTargetException();
              }
            }
          }
        });
  }
}
