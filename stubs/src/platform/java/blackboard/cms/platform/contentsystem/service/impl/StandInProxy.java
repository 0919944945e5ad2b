package blackboard.cms.platform.contentsystem.service.impl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Part of the content-system stand-in (see {@link ContentSystemServiceImpl}). The content system's
 * manager interfaces declare far more operations than the platform calls; the stand-in gives each
 * manager as a proxy of its interface over a plain object that has the called operations as
 * methods of the same name and parameters. Any other operation fails with
 * UnsupportedOperationException naming it, so a new caller shows at once what the stand-in lacks.
 */
final class StandInProxy
{
  private StandInProxy()
  {
  }

  static <T> T of(Class<T> iface, Object target)
  {
    InvocationHandler handler = (proxy, method, args) -> invoke(target, iface, proxy, method, args);
    return iface.cast(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, handler));
  }

  private static Object invoke(Object target, Class<?> iface, Object proxy, Method method, Object[] args)
      throws Throwable
  {
    if (method.getDeclaringClass() == Object.class)
    {
      switch (method.getName())
      {
        case "equals":
          return proxy == args[0];
        case "hashCode":
          return System.identityHashCode(proxy);
        default:
          return "content-system stand-in " + iface.getSimpleName();
      }
    }
    Method impl;
    try
    {
      impl = target.getClass().getDeclaredMethod(method.getName(), method.getParameterTypes());
    }
    catch (NoSuchMethodException e)
    {
      throw new UnsupportedOperationException("The content-system stand-in does not provide "
                                              + iface.getSimpleName() + "." + method.getName());
    }
    impl.setAccessible(true);
    try
    {
      return impl.invoke(target, args);
    }
    catch (InvocationTargetException e)
    {
      throw e.getTargetException();
    }
  }
}
