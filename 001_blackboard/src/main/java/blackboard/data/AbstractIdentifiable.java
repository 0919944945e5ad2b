package blackboard.data;

import blackboard.db.DbUtil;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.PrimaryKey;
import blackboard.util.AnnotationUtil;
import blackboard.util.PlatformUtil;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.xml.bind.annotation.XmlTransient;

public abstract class AbstractIdentifiable implements Identifiable, StateTracker
{
	public AbstractIdentifiable()
	{
		_isDirty = false;
	}
	
	private boolean _isDirty;
	
    /**
     * Flushes all entries from the data type cache whose keys were loaded by a given class loader.
     * 
     * @param classLoader the classloader whose classes should be flushed from the data type cache
     */
    public static void flushDataTypeCache(ClassLoader classLoader)
    {
        // Matching keys are collected first and then removed in one invalidateAll call. The match
        // is by exact loader identity, so classes from child loaders are kept.
        List<Class<? extends AbstractIdentifiable>> keys = new ArrayList<Class<? extends AbstractIdentifiable>>();
        
        for(Map.Entry<Class<? extends AbstractIdentifiable>, DataType> entry : DATA_TYPE_CACHE.asMap().entrySet())
        {
            Class<? extends AbstractIdentifiable> key = entry.getKey();
            if(key.getClassLoader() == classLoader)
            {
                keys.add(key);
            }
        }
        
        DATA_TYPE_CACHE.invalidateAll(keys);
    }
    
    /**
     * A cache of class to DataType, so that the {@link #getDataType()} API can
     * convert from concrete object instances, to a DataType.
     */
    public static final LoadingCache<Class<? extends AbstractIdentifiable>, DataType> DATA_TYPE_CACHE;
    
    static
    {
    	CacheBuilder<Object, Object> builder;
    	builder = CacheBuilder.newBuilder();
		DATA_TYPE_CACHE = builder.build
		(
			new CacheLoader<Class<? extends AbstractIdentifiable>, DataType>()
			{
				@Override
				public DataType load(@Nullable Class<? extends AbstractIdentifiable> key) throws Exception 
				{
					try
					{
						// Use reflection to get DATA_TYPE member from sub-class
						assert null != key;
						Field field = key.getField(DATA_TYPE_FIELD_STR);
						// DATA_TYPE is static, so the object passed to Field.get is ignored.
						return (DataType) field.get(this);
					}
					catch (NoSuchFieldException nsfe)
					{
						throw new RuntimeException("Sub-classes of this class must declare a member called \"DATA_TYPE\" of type DataType", nsfe);
					}
					catch (Exception e)
					{
						throw new RuntimeException("An unknown error occurred while trying to retrieve the DataType value.", e);
					}
				}
			}
		);
    }
    
    /**
     * The name of the DATA_TYPE field as a String.
     */
    private static final String DATA_TYPE_FIELD_STR = "DATA_TYPE";
    
    @Override
    public Id getId()
    {
        return _id;
    }
    
    @Override
    public void setId(Id id)
    {
        _id = id;
    }
    
    /**
     * the unique identifier for this object.
     */
    @Column(value="pk1", def="id")
	@PrimaryKey
    @XmlTransient
    private Id _id = Id.newId(getDataType());
    
    @Override
    @XmlTransient
    public DataType getDataType()
    throws RuntimeException
    {
		// Keyed by the runtime class, so each concrete subclass is looked up through its own
		// public DATA_TYPE. getField also finds a public one inherited from a superclass. Guava's
		// getUnchecked wraps the loader's RuntimeException in UncheckedExecutionException.
		return DATA_TYPE_CACHE.getUnchecked(getClass());
    }
    
    private boolean _insideToString = false;
    
    @Override
    public String toString()
    {
        String strLineSep = PlatformUtil.EOL();

            // Stops endless recursion when a property getter leads back to this object. The inner
            // call prints only a short marker line.
            if(_insideToString)
            {
                return "Nested "+getDataType().getName()+strLineSep;
            }
            try
            {
                _insideToString = true;
                
                StringBuilder str = new StringBuilder();

                // Header information
                str.append("---------------------------------------------------------------------");
                str.append(strLineSep);
                str.append(" Object Type: ").append(getDataType().getName());
                str.append(strLineSep);
                str.append("---------------------------------------------------------------------");
                str.append(strLineSep);

                // Now we need to append fields.
                try
                {
                    // Only properties with a read method are included.
                    BeanInfo beanInfo = Introspector.getBeanInfo(getClass(), Object.class, Introspector.IGNORE_ALL_BEANINFO);
                    PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
                    for(PropertyDescriptor propertyDescriptor : descriptors)
                    {
                        Method method = propertyDescriptor.getReadMethod();
                        if(method != null)
                        {
                            Object obj = method.invoke(this);
                            str.append(propertyDescriptor.getName()).append(": ");
                            str.append((obj != null) ? formatAsString(obj) : "<NULL>");
                            str.append(strLineSep);
                        }
                    }
                }
                catch (Exception iae)
                {
                    // Eat exception.
                    str.append("An error occurred while trying to retrieve the object's properties.");
                }

                str.append(strLineSep);
                return str.toString();
            }
            finally
            {
                // Reset in finally so that an exception does not leave every later toString
                // printing only the marker.
                _insideToString = false;
            }
    }
    
    private String formatAsString(Object obj)
    {
        if(obj instanceof Calendar)
        {
            return DbUtil.calendarToString((Calendar)obj);
        }
        if(obj instanceof BigDecimal)
        {
            BigDecimal objBD = (BigDecimal)obj;
            return objBD.toPlainString();
        }
        return obj.toString();
    }

    /**
     * Two {@link Identifiable} instances with the same id are considered equal.
     */
	@Override
	public boolean equals(Object anObject)
	{
		if (anObject instanceof Identifiable)
		{
			// Equality and hashCode depend only on the id, so changing the id changes both.
			return ((Identifiable)anObject).getId().equals(getId());
		}
		return false;
	}
	
	/**
	 * @see #equals(Object)
	 * @return the hashcode of this object's id
	 */
	@Override
	public int hashCode()
	{
		return getId().hashCode();
	}

    public int getMaxLength(String fieldGetterMethod)
    {
        return AnnotationUtil.getMaxLength(this.getClass(), fieldGetterMethod);
    }
    
	/**
	 * Return true if the {@link blackboard.data.AbstractIdentifiable} has
	 * been changed in a way that requires the object to be updated in the
	 * persistence layer.
	 * 
	 * @return the isDirty state of the Identifiable.
	 */
	@Override
    public boolean getIsDirty()
    {
        return _isDirty;
    }

	/**
	 * Explicitly set the isDirty state of the AbstractIdentifiable object.
	 * @param isDirty The isDirty state of the AbstractIdentifiable. True if the object 
	 * needs to be updated to the persistence layer. Otherwise, false.
	 */
	@Override
	public void setIsDirty(boolean isDirty)
    {
        _isDirty = isDirty;
    }
	
	/**
	 * Compare the old value to the new value and set AbstractIdentifiable's the isDirty
	 * correctly. Supports objects and null values.
	 * 
	 * @param oldValue The old value
	 * @param newValue The new value
	 */
	protected void setDirtyIfChanged(Object oldValue, Object newValue)
	{
	    // Note that this does handle nulls 
	    if(oldValue == newValue)
	    {
	        return;
	    }
	    if((oldValue == null && newValue != null) ||
	       (oldValue != null && newValue == null))
	    {
	        // This method only ever sets the flag and never clears it.
	        setIsDirty(true);
	        return;
	    }

	    // compareTo treats 1.0 and 1.00 as equal, where equals would not.
	    if((oldValue instanceof BigDecimal) && (newValue instanceof BigDecimal))
	    {
	        BigDecimal oldValueBD = (BigDecimal)oldValue;
	        BigDecimal newValueBD = (BigDecimal)newValue;
	        if(oldValueBD.compareTo(newValueBD) == 0)
	        {
	            return;
	        }
	    }
	    else if(oldValue.equals(newValue) == true)
        {
            return;
        }
	   
	    //value has changed
        setIsDirty(true);
    }
}
