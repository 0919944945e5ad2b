package blackboard.db;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;

import com.google.common.base.Preconditions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;

/**
 * Wraps the implementation of a manager interface in a proxy that runs each call of a method
 * marked {@link Transaction} (on the interface, on the implementing method, or on either type)
 * inside a {@link DatabaseTransaction} of the default database. Other methods are called directly.
 * Calls made inside a transaction join it.
 */
public final class TransactionInterfaceFactory
{
  private TransactionInterfaceFactory()
  {
  }

  /**
   * @param iface the interface to expose
   * @param impl the implementation of the interface
   * @return a proxy of the interface delegating to the implementation
   */
  @SuppressWarnings( "unchecked" )
  public static <T> T getInstance( Class<T> iface, Object impl )
  {
    Preconditions.checkNotNull( iface );
    Preconditions.checkNotNull( impl );
    Preconditions.checkArgument( iface.isInterface(), "%s is not an interface", iface.getName() );
    Preconditions.checkArgument( iface.isInstance( impl ), "%s does not implement %s", impl.getClass().getName(),
                                 iface.getName() );
    // An interface from the bootstrap loader has a null class loader, so the implementation's
    // loader defines the proxy then.
    ClassLoader loader = iface.getClassLoader() != null ? iface.getClassLoader() : impl.getClass().getClassLoader();
    return (T) Proxy.newProxyInstance( loader, new Class<?>[] { iface }, new TransactionHandler( impl ) );
  }

  private static final class TransactionHandler implements InvocationHandler
  {
    private final Object _impl;

    private TransactionHandler( Object impl )
    {
      _impl = impl;
    }

    @Override
    public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
    {
      // equals and hashCode go by proxy identity, so two proxies of one implementation are
      // unequal. Other Object methods such as toString reach the implementation.
      if ( method.getDeclaringClass() == Object.class )
      {
        String name = method.getName();
        if ( "equals".equals( name ) )
        {
          return proxy == args[0];
        }
        if ( "hashCode".equals( name ) )
        {
          return System.identityHashCode( proxy );
        }
        return method.invoke( _impl, args );
      }
      if ( !isTransactional( method ) )
      {
        return call( method, args );
      }

      ConnectionManager cm = ConnectionManager.getDefaultInstance();
      // An outer transaction is already open, so the call joins it directly rather than starting
      // another one.
      if ( cm.isInTransaction( null ) )
      {
        return call( method, args );
      }

      // The run method returns nothing, so the result travels out through this one-element array.
      final Object[] result = new Object[1];
      try
      {
        cm.performTransaction( new DatabaseTransaction( _impl.getClass().getName() + "." + method.getName() )
        {
          @Override
          public void run( Connection con ) throws PersistenceException, ValidationException
          {
            try
            {
              result[0] = call( method, args );
            }
            catch ( PersistenceException | ValidationException | RuntimeException | Error e )
            {
              throw e;
            }
            catch ( Throwable t )
            {
              // run may throw only persistence and validation exceptions. Other checked exceptions
              // are wrapped here and unwrapped below, so callers see the method's own exception.
              throw new CheckedCarrier( t );
            }
          }
        } );
      }
      catch ( CheckedCarrier carrier )
      {
        throw carrier.getCause();
      }
      return result[0];
    }

    private Object call( Method method, Object[] args ) throws Throwable
    {
      try
      {
        return method.invoke( _impl, args );
      }
      catch ( InvocationTargetException e )
      {
        // This unwraps the reflective wrapper, so callers get the exception the implementation
        // threw.
        throw e.getCause();
      }
    }

    private boolean isTransactional( Method method )
    {
      if ( method.isAnnotationPresent( Transaction.class ) || method.getDeclaringClass().isAnnotationPresent( Transaction.class ) )
      {
        return true;
      }
      try
      {
        // Annotations on the implementing method or class are not visible through the interface
        // method, so they are looked up here.
        Method implMethod = _impl.getClass().getMethod( method.getName(), method.getParameterTypes() );
        return implMethod.isAnnotationPresent( Transaction.class )
               || implMethod.getDeclaringClass().isAnnotationPresent( Transaction.class );
      }
      catch ( NoSuchMethodException e )
      {
        return false;
      }
    }
  }

  /** Carries a checked exception of the called method through the transaction, unchanged. */
  private static final class CheckedCarrier extends RuntimeException
  {
    private static final long serialVersionUID = 1L;

    private CheckedCarrier( Throwable cause )
    {
      super( cause );
    }
  }
}
