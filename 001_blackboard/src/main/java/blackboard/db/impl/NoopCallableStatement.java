/*
 * Builds a callable statement whose delegate is a dynamic proxy that answers every call with a
 * neutral value chosen by return type, so executing, binding and reading succeed without touching
 * a database. close and isClosed are overridden so the statement never enters the closed state and
 * one instance can be handed out again and again.
 */
package blackboard.db.impl;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;

import org.apache.commons.dbcp2.DelegatingCallableStatement;

/**
 * A statement that does nothing: running it changes nothing and reads nothing (numbers are 0,
 * flags false, objects null), and closing it leaves it usable. Handed out in place of a statement
 * whose effect is already in place, such as a repeated schema path statement (see
 * {@link SchemaCacheInterceptor}).
 */
public class NoopCallableStatement extends DelegatingCallableStatement
{
  public NoopCallableStatement()
  {
    // No connection is passed, and the delegate is a fresh proxy from noop.
    super( null, noop() );
  }

  /**
   * Does nothing; the shared instance stays usable.
   */
  @Override
  public void close()
  {
  }

  /**
   * Constant false, matching close, which does nothing.
   */
  @Override
  public boolean isClosed()
  {
    return false;
  }

  private static CallableStatement noop()
  {
    return (CallableStatement) Proxy.newProxyInstance( CallableStatement.class.getClassLoader(),
                                                       new Class<?>[] { CallableStatement.class },
                                                       ( proxy, method, args ) -> {
                                                         // A proxy must return a value its method's declared
                                                         // return type accepts: null for a primitive throws
                                                         // NullPointerException and a wrong box throws
                                                         // ClassCastException, hence one branch per primitive
                                                         // type.
                                                         Class<?> r = method.getReturnType();
                                                         if ( r == boolean.class )
                                                         {
                                                           return Boolean.FALSE;
                                                         }
                                                         if ( r == int.class || r == short.class || r == byte.class )
                                                         {
                                                           // int, short and byte each need a box of their own
                                                           // type; an Integer returned from a method declared
                                                           // short would not unbox.
                                                           return r == int.class ? (Object) 0
                                                                                 : r == short.class ? (Object) (short) 0
                                                                                                    : (Object) (byte) 0;
                                                         }
                                                         if ( r == long.class )
                                                         {
                                                           return 0L;
                                                         }
                                                         if ( r == float.class )
                                                         {
                                                           return 0f;
                                                         }
                                                         if ( r == double.class )
                                                         {
                                                           return 0d;
                                                         }
                                                         // Batch execution, int[] from executeBatch and
                                                         // long[] from executeLargeBatch, reports an empty
                                                         // array, meaning no update counts.
                                                         if ( r == int[].class )
                                                         {
                                                           return new int[0];
                                                         }
                                                         if ( r == long[].class )
                                                         {
                                                           return new long[0];
                                                         }
                                                         // Gives the proxy a readable name when it is
                                                         // printed.
                                                         if ( "toString".equals( method.getName() ) )
                                                         {
                                                           return "NoopCallableStatement";
                                                         }
                                                         if ( "hashCode".equals( method.getName() ) )
                                                         {
                                                           return System.identityHashCode( proxy );
                                                         }
                                                         if ( "equals".equals( method.getName() ) )
                                                         {
                                                           return proxy == args[0];
                                                         }
                                                         // Every other call gets null: void methods such as
                                                         // the parameter setters, and object results such as
                                                         // the ResultSet of executeQuery or the value of
                                                         // getString.
                                                         return null;
                                                       } );
  }
}
