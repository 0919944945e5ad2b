package blackboard.util;

import blackboard.persist.PersistenceException;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.ArrayUtils;

/**
 * Static utilities for dealing with typical Java Reflection issues. Note: Use at your own risk!
 * Reflection is an incredibly powerful tool that should always be used with caution. Please ensure
 * that you know what you are doing!
 */
public class ReflectionUtil
{
  /**
   * Get the class object from a string class name. Falls back to the thread's context class loader
   * if the standard lookup fails.
   *
   * @param className
   *          the class name to find a class for
   * @return the found class
   * @throws ClassNotFoundException
   */
  public static final Class<?> findClassByName(String className) throws ClassNotFoundException
  {
    // Attempt to find the class using the standard method.
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cnfe)
    {
      // Attempt to use the thread's class loader.
      return Class.forName(className, false, Thread.currentThread().getContextClassLoader());
    }
  }

  /**
   * Get the class object from a string class name, using a specific class loader. Use this when you
   * want to force the use of a given ClassLoader instead of using Class.forName().
   *
   * @param className
   *          the class name to find a class for
   * @param loader
   *          the class loader to use
   * @return the found class
   * @throws ClassNotFoundException
   */
  public static final Class<?> findClassByName(String className, ClassLoader loader)
      throws ClassNotFoundException
  {
    return Class.forName(className, false, loader);
  }

  /**
   * Get the value of a property on an object.
   *
   * @param propertyName
   *          the name of the property to obtain the value for.
   * @param obj
   *          the bean to get the value from.
   * @return the value of the property.
   * @throws PersistenceException
   *           if finding the property or getting the value fails.
   */
  public static Object getPropertyValue(String propertyName, Object obj) throws PersistenceException
  {
    try
    {
      // Attempt to get the value of the given property
      PropertyDescriptor pd = getPropertyDescriptor(obj, propertyName);
      Method getter = pd.getReadMethod();
      return getter.invoke(obj);
    }
    catch (Exception e)
    {
      throw new PersistenceException(
          "Could not get property value [" + propertyName + "] on object " + obj, e);
    }
  }

  /**
   * Get the value of a property on an object, given a PropertyDescriptor.
   *
   * @param pd
   *          the PropertyDescriptor which represents the property to obtain the value for.
   * @param obj
   *          the bean to get the value from.
   * @return the value of the property.
   * @throws PersistenceException
   *           if finding the property or getting the value fails.
   */
  public static Object getPropertyValue(PropertyDescriptor pd, Object obj)
      throws PersistenceException
  {
    // A null descriptor quietly gives null instead of an exception.
    if (null == pd) return null;
    try
    {
      Method getter = pd.getReadMethod();
      return getter.invoke(obj);
    }
    catch (Exception e)
    {
      throw new PersistenceException(
          "Could not get property value [" + pd.getName() + "] on object " + obj, e);
    }
  }

  /**
   * Set the value of a property on an object.
   *
   * @param propertyName
   *          the name of the property to set the value for.
   * @param obj
   *          the bean to set the value on.
   * @param value
   *          the value to set.
   * @throws PersistenceException
   *           if finding the property or setting the value fails.
   */
  public static void setPropertyValue(String propertyName, Object obj, Object value)
      throws PersistenceException
  {
    try
    {
      // Attempt to set the value of the given property
      PropertyDescriptor pd = getPropertyDescriptor(obj, propertyName);
      Method setter = pd.getWriteMethod();
      setter.invoke(obj, value);
    }
    catch (Exception e)
    {
      throw new PersistenceException(
          "Could not find set method for property [" + propertyName + "] on object " + obj, e);
    }
  }

  /**
   * Set the value of a property on an object, given a PropertyDescriptor.
   *
   * @param pd
   *          the PropertyDescriptor which represents the property to set the value for.
   * @param obj
   *          the bean to set the value on.
   * @param value
   *          the value to set.
   * @throws PersistenceException
   *           if finding the property or setting the value fails.
   */
  public static void setPropertyValue(PropertyDescriptor pd, Object obj, Object value)
      throws PersistenceException
  {
    // A null descriptor makes this a no-op.
    if (null == pd) return;
    try
    {
      Method setter = pd.getWriteMethod();
      setter.invoke(obj, value);
    }
    catch (Exception e)
    {
      throw new PersistenceException(
          "Could not find set method for property [" + pd.getName() + "] on object " + obj, e);
    }
  }

  /**
   * Get the getter method of a property.
   *
   * @param propertyName
   *          the name of the property to obtain the getter method for.
   * @param obj
   *          the bean to find the method in.
   * @return the getter method.
   * @throws IntrospectionException
   */
  public static Method getPropertyGetter(String propertyName, Object obj)
      throws IntrospectionException
  {
    // Unlike getPropertyValue, a missing property gives a NullPointerException here, not a null
    // return.
    PropertyDescriptor pd = getPropertyDescriptor(obj, propertyName);

    return pd.getReadMethod();
  }

  /**
   * Get the setter method of a property.
   *
   * @param propertyName
   *          the name of the property to obtain the setter method for.
   * @param obj
   *          the bean to find the method in.
   * @return the setter method.
   * @throws IntrospectionException
   */
  public static Method getPropertySetter(String propertyName, Object obj)
      throws IntrospectionException
  {
    PropertyDescriptor pd = getPropertyDescriptor(obj, propertyName);

    return pd.getWriteMethod();
  }

  /**
   * Get the PropertyDescriptor for a given property name on the given object. If this is called
   * multiple times, maintain the PropertyDescriptor instead of calling this over and over, thereby
   * improving performance.
   *
   * @param obj
   *          the bean class to find the property in.
   * @param propertyName
   *          the name of the property to get the descriptor for.
   * @return the PropertyDescriptor that represents this property on the bean.
   * @throws IntrospectionException
   */
  public static PropertyDescriptor getPropertyDescriptor(Object obj, String propertyName)
      throws IntrospectionException
  {
    Class<?> thisClassObj = obj.getClass();

    BeanInfo info = Introspector.getBeanInfo(thisClassObj);
    PropertyDescriptor props[] = info.getPropertyDescriptors();

    for (PropertyDescriptor p : props)
    {
      if (p.getName().equals(propertyName)) return p;
    }

    // No matching property gives null, not an exception.
    return null;
  }

  /**
   * Get all of the PropertyDescriptors for the given object and map them to the property name. If
   * this is called multiple times, maintain the HashMap instead of calling this over and over,
   * thereby improving performance.
   *
   * @param obj
   *          the bean class to get the PropertyDescriptors from.
   * @return a HashMap containing all of the PropertyDescriptors for the given bean.
   * @throws IntrospectionException
   */
  public static HashMap<String, PropertyDescriptor> getPropertyDescriptors(Object obj)
      throws IntrospectionException
  {
    HashMap<String, PropertyDescriptor> pds = new HashMap<String, PropertyDescriptor>();

    Class<?> thisClassObj = obj.getClass();

    BeanInfo info = Introspector.getBeanInfo(thisClassObj);
    PropertyDescriptor props[] = info.getPropertyDescriptors();

    for (PropertyDescriptor p : props)
    {
      pds.put(p.getName(), p);
    }

    return pds;
  }

  public static Object getFieldValue(String fieldName, Object caller)
      throws NoSuchFieldException, IllegalAccessException
  {
    // The field is made accessible as a side effect, and that stays cached for later callers.
    Field f = getPrivateField(caller.getClass(), fieldName);
    return f.get(caller);
  }

  public static void setFieldValue(String fieldName, Object caller, Object newValue)
      throws NoSuchFieldException, IllegalAccessException
  {
    Field f = getPrivateField(caller.getClass(), fieldName);
    f.set(caller, newValue);
  }

  /**
   * Get a Field object reference, including non-public fields. This method will recurse up the
   * class hierarchy and through the implemented interfaces until it finds the field. Found fields
   * are cached per class.
   *
   * @param clazz
   *          the class to search.
   * @param fieldName
   *          the name of the field.
   * @return the field reference.
   * @throws NoSuchFieldException
   * @see Class#getField(String)
   */
  public static final Field getField(Class<?> clazz, String fieldName) throws NoSuchFieldException
  {
    // The cache is keyed per class, so a field found through a parent is stored under the subclass
    // as well.
    final Map<String, Field> fieldCache = FieldCache.getInstance().getCache(clazz);
    Field f = fieldCache.get(fieldName);

    if (null == f)
    {
      try
      {
        // getDeclaredField also finds non-public fields, but only those declared on this exact
        // class.
        f = clazz.getDeclaredField(fieldName);
      }
      catch (NoSuchFieldException nsfe)
      {
        // Recurse to find the parent
        Class<?> parent = clazz.getSuperclass();
        if (parent != null)
        {
          try
          {
            f = getField(parent, fieldName);
          }
          catch (NoSuchFieldException e)
          {}
        }

        // Try the interfaces!
        final Class<?>[] classInterfaces = clazz.getInterfaces();
        if (f == null && !ArrayUtils.isEmpty(classInterfaces))
        {
          for (Class<?> classInterface : classInterfaces)
          {
            try
            {
              f = getField(classInterface, fieldName);
            }
            catch (NoSuchFieldException e)
            {}

            // One of our interfaces found the field.
            if (f != null) break;
          }
        }
        // The rethrown exception is the one from the original class, not from its parents.
        if (f == null)
        {
          // All recursion failed, so field was not found.
          throw nsfe;
        }
      }
      // Only found fields are cached; a missing field is searched again on every call.
      fieldCache.put(fieldName, f);
    }

    return f;
  }
  
  /**
   * Fields come in subclass-first order; stopClazz and its ancestors are left out, and a null
   * stopClazz walks up to Object.
   */
  public static final List<Field> getAllFields(Class<?> clazz, Class<?> stopClazz)
  {
    List<Field> list = new ArrayList<Field>();
    
    list.addAll(Arrays.asList(clazz.getDeclaredFields()));
    
    Class<?> parent = clazz.getSuperclass();
    
    // Interfaces are not searched here, unlike in getField.
    if(parent != null && !parent.equals(stopClazz))
    {
      list.addAll(getAllFields(parent, stopClazz));
    }
    
    return list;
  }

  /**
   * Get the field reference. This method will attempt to setAccessible on the Field if it isn't
   * already.
   *
   * @param clazz
   *          the class object.
   * @param fieldName
   *          the name of the field.
   * @return the field reference, accessible.
   * @throws NoSuchFieldException
   */
  public static Field getPrivateField(Class<?> clazz, String fieldName) throws NoSuchFieldException
  {
    Field field = getField(clazz, fieldName);

    if (!field.isAccessible())
    {
      field.setAccessible(true);
    }

    return field;
  }

  /**
   * Remove the 'final' modifier from a field. This is a potentially dangerous thing to do, so be
   * careful calling this.
   *
   * @param field
   *          Field to remove final from.
   * @throws Exception
   */
  public static void removeFinalModifier(final Field field) throws Exception
  {
    final Field modifiersField = Field.class.getDeclaredField("modifiers");
    modifiersField.setAccessible(true);
    int modifiers = modifiersField.getInt(field);
    // Only the FINAL bit is cleared; all other modifier bits stay as they were.
    modifiers &= ~Modifier.FINAL;
    modifiersField.setInt(field, modifiers);
  }

  /**
   * Flush the cache - call this when the classloader changes, or really on a regular basis.
   */
  public static void flushCache()
  {
    FieldCache.flush();
  }

  /**
   * Local cache for fast field retrieval.
   */
  private static class FieldCache
  {
    /**
     * Cache is cleared when this is GC'd.
     */
    private static SoftReference<FieldCache> FIELD_CACHE;

    private final Map<Integer, Map<String, Field>> _cache;

    /**
     * Private constructor for singular instantiation.
     */
    private FieldCache()
    {
      // The map is sized for 16 entries, with a 0.9 load factor and a concurrency level of 1.
      _cache = new ConcurrentHashMap<Integer, Map<String, Field>>(16, 0.9f, 1);
    }

    /**
     * Get the instance of the cache.
     *
     * @return the cache instance, created if it doesn't exist or was collected.
     */
    public static FieldCache getInstance()
    {
      FieldCache c = null;
      // The soft reference may have been cleared by the GC or by flush(), so a null result means a
      // fresh cache is built.
      if (null != FIELD_CACHE) c = FIELD_CACHE.get();
      if (null == c)
      {
        c = new FieldCache();
        FIELD_CACHE = new SoftReference<FieldCache>(c);
      }
      return c;
    }

    /**
     * Flush the contents of the cache. Used when the classloader hierarchy changes.
     */
    public static void flush()
    {
      // Clearing the reference drops the whole cache; the next getInstance builds a new one.
      if (null != FIELD_CACHE) FIELD_CACHE.clear();
    }

    /**
     * Get or create the field cache.
     *
     * @param clazz
     *          the class to cache the fields for.
     * @return a cache of preloaded fields for the given class.
     */
    public Map<String, Field> getCache(Class<?> clazz)
    {
      // The key is the identity hash, so two different classes with the same hash would share one
      // field map.
      final Integer k = System.identityHashCode(clazz);
      Map<String, Field> p = _cache.get(k);
      // Two threads can both miss here, and the later put replaces the earlier map, which loses
      // its entries.
      if (null == p)
      {
        p = new ConcurrentHashMap<String, Field>(16, 0.9f, 1);
        _cache.put(k, p);
      }
      return p;
    }
  }
}
