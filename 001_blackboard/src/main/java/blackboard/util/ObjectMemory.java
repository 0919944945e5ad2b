package blackboard.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Estimates the memory an object graph takes: every object reachable from the root through
 * instance fields and array elements is counted once, with a 64-bit layout of compressed
 * references (12 byte header, 4 byte references, sizes rounded up to 8 bytes). Objects whose
 * fields the module system hides count with their header only.
 */
public class ObjectMemory
{
  private static final int HEADER = 12;
  private static final int ARRAY_HEADER = 16;
  private static final int REFERENCE = 4;

  /**
   * Field lists are cached per class for all instances; the concurrent map lets parallel sizeof
   * calls fill it together.
   */
  private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

  /**
   * @param root the object whose graph to measure, may be {@code null}
   * @return the estimated number of bytes
   */
  public long sizeof( Object root )
  {
    if ( root == null )
    {
      return 0;
    }
    // Identity, not equals: two distinct but equal objects both count, a shared one once, and
    // cycles end. The explicit stack avoids deep recursion on long chains such as linked lists.
    Set<Object> visited = Collections.newSetFromMap( new IdentityHashMap<Object, Boolean>() );
    Deque<Object> pending = new ArrayDeque<>();
    pending.push( root );
    long total = 0;
    while ( !pending.isEmpty() )
    {
      Object o = pending.pop();
      if ( !visited.add( o ) )
      {
        continue;
      }
      Class<?> type = o.getClass();
      if ( o instanceof String )
      {
        // the JDK hides String's fields: its object plus its character array
        total += align( HEADER + 12 ) + align( ARRAY_HEADER + 2L * ( (String) o ).length() );
        continue;
      }
      if ( type.isArray() )
      {
        Class<?> component = type.getComponentType();
        int length = Array.getLength( o );
        // int[10] is align(16 + 40) = 56 bytes; element objects are counted on their own when
        // popped.
        total += align( ARRAY_HEADER + (long) length * sizeOf( component ) );
        if ( !component.isPrimitive() )
        {
          for ( int i = 0; i < length; i++ )
          {
            Object element = Array.get( o, i );
            if ( element != null )
            {
              pending.push( element );
            }
          }
        }
        continue;
      }
      // Field sizes are summed without padding between them and only the total is aligned: a
      // header plus one int is 16.
      long size = HEADER;
      for ( Field f : fields( type ) )
      {
        size += sizeOf( f.getType() );
        if ( !f.getType().isPrimitive() )
        {
          try
          {
            Object value = f.get( o );
            if ( value != null )
            {
              pending.push( value );
            }
          }
          catch ( IllegalAccessException e )
          {
            // not readable: counted as a reference only
          }
        }
      }
      total += align( size );
    }
    return total;
  }

  private static List<Field> fields( Class<?> type )
  {
    return FIELDS.computeIfAbsent( type, t -> {
      List<Field> result = new ArrayList<>();
      // Superclass fields are included, so a subclass counts its inherited state too.
      for ( Class<?> c = t; c != null; c = c.getSuperclass() )
      {
        for ( Field f : c.getDeclaredFields() )
        {
          if ( Modifier.isStatic( f.getModifiers() ) )
          {
            continue;
          }
          try
          {
            f.setAccessible( true );
            result.add( f );
          }
          catch ( RuntimeException e )
          {
            // hidden by the module system: the object counts with its header only
          }
        }
      }
      return result;
    } );
  }

  private static int sizeOf( Class<?> type )
  {
    if ( type == long.class || type == double.class )
    {
      return 8;
    }
    if ( type == int.class || type == float.class )
    {
      return 4;
    }
    if ( type == short.class || type == char.class )
    {
      return 2;
    }
    if ( type == byte.class || type == boolean.class )
    {
      return 1;
    }
    return REFERENCE;
  }

  private static long align( long size )
  {
    // Rounds up to a multiple of 8: 13 gives 16, 16 stays 16.
    return ( size + 7 ) & ~7L;
  }
}
