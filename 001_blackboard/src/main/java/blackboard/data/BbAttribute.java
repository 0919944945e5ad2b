/*
 * Holds one named, typed value for a BbAttributes parent and tracks two flags: whether a value is
 * set and whether it has changed since the dirty flag was last cleared. Every step that marks the
 * attribute dirty also calls the parent's setIsDirty(true); clearing the flag does not reach the
 * parent. setValue compares the new value with the stored one first, so assigning an equal value
 * leaves both flags as they are. The nested Type enumeration labels the kind of value, and
 * toString uses it to format calendars and nested objects.
 */
package blackboard.data;

import blackboard.base.BbEnum;
import blackboard.platform.api.PublicAPI;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Calendar;

@PublicAPI
public class BbAttribute implements Serializable, StateTracker {
    private static final long serialVersionUID = -8140568754581737599L;
    private String _strName = null;
    private Object _value = null;
    private Type _eType = Type.DEFAULT;
    /**
     * Must be non-null before anything marks this attribute dirty, the constructor included,
     * because setIsDirty calls into it.
     */
    private BbAttributes _parent = null;
    private boolean _bIsDirty = false;
    private boolean _bIsSet = false; // whether or not the value has been set
    /**
     * Checked by the no-argument setValue that unsets the value.
     */
    private boolean _bIsReadOnly = false;

    protected BbAttribute(Type eType, String strName, Object val, BbAttributes parent)
    {
        _eType = eType;
        _strName = strName;
        _value = val;
        _parent = parent;
        // A new attribute starts set and dirty, so it counts as a change even when val is null.
        setIsDirty(true);
        setIsSet(true);
    }

    /**
     * Returns the name.
     * @return String
     */
    public String getName()
    {
        return _strName;
    }

    /**
     * Returns the type.
     * @return Type
     */
    public Type getType()
    {
        return _eType;
    }

    /**
     * Returns whether this attribute is read-only.
     * @return boolean
     */
    public boolean getIsReadOnly()
    {
        return _bIsReadOnly;
    }
    
    /**
     * Sets the read only status
     * @param isReadOnly - Whether or not this property is read-only.
     */
    public void setIsReadOnly(boolean isReadOnly)
    {
    	_bIsReadOnly = isReadOnly;
    }

    /**
     * Returns the value.
     * @return Object
     */
    public Object getValue()
    {
        return _value;
    }

    /**
     * Unset the attribute value.
     * 
     * @throws ImmutableException if the attribute is read-only
     */
    protected void setValue()
    {
    	if(getIsReadOnly())
    	{
    		throw new ImmutableException();
    	}
    	
        // Unsetting an attribute that is already unset changes nothing and leaves the dirty flag
        // as it is.
        if(getIsSet())
        {
            _value = null;
            setIsSet(false);
            setIsDirty(true);
        }
    }

    /**
     * Sets the value.
     * @param val - the new value to set.
     */
    public void setValue(Object val)
    {
        // The first assignment after an unset always marks the attribute dirty, even when val is
        // null.
        if(!getIsSet())
        {
        	_value = val;
        	setIsSet(true);
        	setIsDirty(true);
        }
        else
        if(_value == null && val == null)
        {
        	//Setting to the same value
        	return;
        }
        else 
        if((_value == null && val != null) || (_value != null && val == null))
        {
        	_value = val;
        	setIsDirty(true);
        }
        else 
        if (_value instanceof BigDecimal && val instanceof BigDecimal)
    	{
        	BigDecimal _valueBD = (BigDecimal)_value;
        	BigDecimal valBD = (BigDecimal)val;
            if (_valueBD.compareTo(valBD) == 0)
            {
                return; // they're equal, so we don't want to execute the following code
            }
    	}
        else if(_value == val || _value.equals(val)) 
        {
            return;
        }
        
        _value = val;
        setIsDirty(true);
    }

    public boolean getIsSet()
    {
        return _bIsSet;
    }

    protected void setIsSet(boolean bIsSet)
    {
        _bIsSet = bIsSet;
    }

    @Override
	public boolean getIsDirty()
    {
        return _bIsDirty;
    }

    @Override
	public void setIsDirty(boolean bIsDirty)
    {
        _bIsDirty = bIsDirty;
        // Only true is passed on; setting false clears this attribute alone and leaves the
        // parent's flag untouched.
        if(bIsDirty)
        {
            _parent.setIsDirty(true);
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        if(!getIsSet())
        {
            return getName() + ": {UNSET VALUE}";
        }
        else if(getType() == Type.CALENDAR)
        {
            // A calendar prints as the Date from getTime(); a value that is set but null prints as
            // "name: null".
            return getName() + ": " + (getValue() == null ? null : ((Calendar)getValue()).getTime());
        }
        else if(getType() == Type.BBOBJECT)
        {
            // A non-null BBOBJECT prints its own toString, with no name prefix.
            return getValue() == null ? getName() + ": null" : getValue().toString();
        }
        else
        {
            return getName() + ": " + getValue();
        }
    }

    /**
     *  enumeration of attribute types
     */
    public static final class Type extends BbEnum {
        public static final Type INTEGER              = new Type("INTEGER");
        public static final Type LONG                 = new Type("LONG");
        public static final Type FLOAT                = new Type("FLOAT");
        public static final Type DOUBLE               = new Type("DOUBLE");
        public static final Type BIGDECIMAL           = new Type("BIGDECIMAL");
        public static final Type BOOLEAN              = new Type("BOOLEAN");
        public static final Type STRING               = new Type("STRING");
        public static final Type CALENDAR             = new Type("CALENDAR");
        public static final Type OBJECT               = new Type("OBJECT");
        public static final Type ID                   = new Type("ID");
        public static final Type BBENUM               = new Type("BBENUM");
        public static final Type FORMATTEDTEXT        = new Type("FORMATTEDTEXT");
        public static final Type BBOBJECT             = new Type("BBOBJECT");
        public static final Type JAVAENUM             = new Type("JAVAENUM");

        /**
         * DEFAULT is defined from OBJECT through BbEnum.defineDefault and is the type an attribute
         * holds before its constructor assigns one.
         */
        public static final Type DEFAULT              = (Type) defineDefault(Type.OBJECT);

        private Type(String enumFieldName)
        {
            super(enumFieldName);
        }

        /**
         * @return The list of all values defined on BbAttribute.Type.
         */
        public static Type[] getValues()
        {
            // Both static methods hand Type.class to BbEnum's class-based helpers and cast the
            // result back to Type.
            return (Type[]) getValues(Type.class);
        }

        public static Type fromExternalString(String externalString)
            throws IllegalArgumentException
        {
            return (Type) fromExternalString(externalString, Type.class);
        }

    }

}
