/*
 * Builds a SimpleDbObjectMap for a bean class whose property values are read and written through
 * JavaBeans getters and setters found by introspection. Each map gets its own handler, which
 * resolves a mapping name to a property descriptor once and reuses it for later gets and sets,
 * turning reflection and introspection failures into PersistenceException.
 */
package blackboard.persist.impl.mapping;

import blackboard.persist.PersistenceException;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The map of a Java bean: the value of a mapping is read and written through the bean property of
 * the mapping's name (getX/isX and setX).
 */
public class ReflectionObjectMap extends SimpleDbObjectMap
{
  public ReflectionObjectMap( Class<?> objectClass, String tableName )
  {
    super( objectClass, tableName, new BeanPropertyValueHandler( objectClass ) );
  }

  public ReflectionObjectMap( Class<?> objectClass, String tableName, String tableAlias )
  {
    super( objectClass, tableName, tableAlias, new BeanPropertyValueHandler( objectClass ) );
  }

  /**
   * Reads and writes bean properties by name.
   */
  private static final class BeanPropertyValueHandler implements ValueHandler
  {
    private final Class<?> _beanClass;
    /**
     * Descriptors keyed by the mapping name as requested; a concurrent map lets several threads
     * share the cache without locking.
     */
    private final Map<String, PropertyDescriptor> _properties = new ConcurrentHashMap<>();

    BeanPropertyValueHandler( Class<?> beanClass )
    {
      _beanClass = beanClass;
    }

    /**
     * Names match case-insensitively, so the mapping "courseid" finds the property "courseId";
     * only hits are cached, so an unknown name rescans the bean info on every call before failing.
     */
    private PropertyDescriptor getProperty( String name ) throws PersistenceException
    {
      PropertyDescriptor pd = _properties.get( name );
      if ( pd != null )
      {
        return pd;
      }
      try
      {
        for ( PropertyDescriptor d : Introspector.getBeanInfo( _beanClass ).getPropertyDescriptors() )
        {
          if ( d.getName().equalsIgnoreCase( name ) )
          {
            _properties.put( name, d );
            return d;
          }
        }
      }
      catch ( IntrospectionException e )
      {
        throw new PersistenceException( "Cannot inspect " + _beanClass.getName(), e );
      }
      throw new PersistenceException( "No property " + name + " in " + _beanClass.getName() );
    }

    @Override
    public Object getTargetValue( Object target, DbObjectMap map, String mappingName ) throws PersistenceException
    {
      // getReadMethod is null for a write-only property, hence the explicit check.
      Method getter = getProperty( mappingName ).getReadMethod();
      if ( getter == null )
      {
        throw new PersistenceException( "Property " + mappingName + " of " + _beanClass.getName() + " cannot be read" );
      }
      try
      {
        return getter.invoke( target );
      }
      catch ( IllegalAccessException | InvocationTargetException e )
      {
        throw new PersistenceException( "Cannot read " + mappingName + " of " + _beanClass.getName(), e );
      }
    }

    @Override
    public void setTargetValue( Object target, DbObjectMap map, String mappingName, Object value )
        throws PersistenceException
    {
      Method setter = getProperty( mappingName ).getWriteMethod();
      if ( setter == null )
      {
        throw new PersistenceException( "Property " + mappingName + " of " + _beanClass.getName() + " cannot be set" );
      }
      try
      {
        // Method.invoke cannot pass null to a primitive parameter, so a null column value leaves a
        // primitive property at its current value instead of failing.
        if ( value == null && setter.getParameterTypes()[0].isPrimitive() )
        {
          return;
        }
        setter.invoke( target, value );
      }
      catch ( IllegalAccessException | InvocationTargetException | IllegalArgumentException e )
      {
        // IllegalArgumentException also covers a value whose type the setter does not accept.
        throw new PersistenceException( "Cannot set " + mappingName + " of " + _beanClass.getName(), e );
      }
    }
  }
}
