package blackboard.platform.security;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Wraps an interface in another implementation that automatically performs permission checks
 * for methods annotated with PluginPermission.
 * 
 * This example ensures that the blackboard.TESTING.sampleTest permission is enforced before the helloWorld() method is
 * invoked. 
 *   package blackboard.platform.SomeClass
 *   public Hello
 *   {
 *     @PluginPermission(type = BbRuntimePermission.class, name = "blackboard.TESTING.sampleTest")
 *     String helloWorld(String name);
 *     
 *   }
 *   
 *   Hello hello = PermissionInterfaceFactory.wrap(Hello.class, new HelloImpl());
 *   String helloString = hello.helloWorld("Sam");
 *
 */
public class PermissionInterfaceFactory
{
  /**
   * Allows for runtime security enforcement of an interface. If you can modify the interface, then it is
   * suggested that you use EntitlementDelegate instead.
   */
  public static <T> T wrap(Class<T> interfaceClass, T implementation)
  {
    // The proxy implements only interfaceClass, so other interfaces of the implementation are not
    // visible through it.
    @SuppressWarnings("unchecked") T wrappedImpl = (T) Proxy.newProxyInstance(
        implementation.getClass().getClassLoader(),
        new Class[] { interfaceClass }, new PermissionHandler(implementation));
    return wrappedImpl;
  }

  private static final class PermissionHandler implements InvocationHandler
  {
    private final Object _target;

    public PermissionHandler(Object target)
    {
      _target = target;
    }

    @Override
    public Object invoke(Object proxy, final Method method, final Object[] args)
        throws Throwable
    {
      // Methods without PluginPermission run with no check and no privileged block.
      PluginPermission requires = method.getAnnotation(PluginPermission.class);
      if (null == requires)
      {
        return invokeMethod(method, args);
      }
      Permission perm = PermissionParser.buildPermissionObject(requires.type(), requires.name(),
                                                              requires.actions());
      // A permission that cannot be built fails closed with IllegalStateException rather than
      // letting the call through.
      if (null == perm)
      {
        throw new IllegalStateException("Could not apply permission: " + requires);
      }
      // The check runs against the caller's context first; only after it passes does the call run
      // privileged.
      SecurityUtil.checkPermission(perm);
      try
      {
        return AccessController.doPrivileged(
            new PrivilegedExceptionAction<Object>()
            {
              public Object run()
                  throws Exception
              {
                return invokeMethod(method, args);
              }
            });
      }
      catch (PrivilegedActionException err)
      {
        throw err.getException();
      }
    }

    private Object invokeMethod(Method method, Object[] args)
        throws Exception
    {
      try
      {
        return method.invoke(_target, args);
      }
      catch (InvocationTargetException err)
      {
        // The target's own exception is unwrapped, so callers see the original type instead of a
        // reflection wrapper.
        Throwable cause = err.getCause();
        if (cause instanceof Error)
        {
          throw (Error)cause;
        }
        if (cause instanceof Exception)
        {
          throw (Exception)cause;
        }
        throw err;
      }
    }

  }

}
