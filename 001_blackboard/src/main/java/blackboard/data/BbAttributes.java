package blackboard.data;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.persist.Id;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The named, typed attributes that hold the state of a {@link BbObject}. Each attribute is a
 * {@link BbAttribute}; setting a value on a name that does not exist yet creates the attribute with
 * the type of the setter used. A change to any attribute marks the whole set dirty.
 * <p>
 * The plain getters return the stored value, or null when the value or the attribute is missing.
 * The "safe" getters never return null: they fall back to an empty or zero value.
 */
public class BbAttributes implements Serializable, StateTracker, Cloneable
{
  private static final long serialVersionUID = 4613032867357010419L;

  /**
   * A LinkedHashMap keeps the order in which names were first set; getBbAttributeList and toString
   * follow that order.
   */
  private Map<String, BbAttribute> _attributes = new LinkedHashMap<String, BbAttribute>();
  private boolean _bIsDirty = false;

  public BbAttributes()
  {
  }

  // ------------------------------------------------------------------ attribute access

  /**
   * Returns the attribute with the given name, or null when there is none.
   */
  public BbAttribute getBbAttribute( String name )
  {
    return _attributes.get( name );
  }

  /**
   * Returns whether an attribute with the given name exists.
   */
  public boolean hasAttribute( String name )
  {
    return _attributes.containsKey( name );
  }

  /**
   * Returns the attributes in the order they were first set.
   */
  public List<BbAttribute> getBbAttributeList()
  {
    // This is a new list, so adding to it or removing from it leaves the attributes untouched, but
    // the attribute objects are shared.
    return new ArrayList<BbAttribute>( _attributes.values() );
  }

  /**
   * Sets the value of the named attribute, creating it with the given type when it does not exist.
   */
  protected void setValue( BbAttribute.Type type, String name, Object value )
  {
    // The type is fixed when an attribute is created; later setters only pass the value to the
    // existing attribute, whatever type they name.
    BbAttribute attr = _attributes.get( name );
    if ( attr == null )
    {
      // The new attribute is given this set as its owner.
      _attributes.put( name, new BbAttribute( type, name, value, this ) );
    }
    else
    {
      attr.setValue( value );
    }
  }

  /**
   * Returns the value of the named attribute, or null when the attribute does not exist.
   */
  protected Object getValue( String name )
  {
    BbAttribute attr = _attributes.get( name );
    // A missing attribute and a null value both give null; use hasAttribute to tell them apart.
    return attr == null ? null : attr.getValue();
  }

  // ------------------------------------------------------------------ dirty state

  @Override
  public boolean getIsDirty()
  {
    return _bIsDirty;
  }

  @Override
  public void setIsDirty( boolean isDirty )
  {
    // This changes only the set's own flag; the attributes keep their own states.
    _bIsDirty = isDirty;
  }

  /**
   * Sets the dirty state of this set and of every attribute in it.
   */
  public void setIsDirtyCascading( boolean isDirty )
  {
    for ( BbAttribute attr : _attributes.values() )
    {
      attr.setIsDirty( isDirty );
    }
    // This is set after the attributes, so the set's flag ends with the given value whatever the
    // attribute calls did.
    setIsDirty( isDirty );
  }

  // ------------------------------------------------------------------ setters

  public void setString( String name, String value )
  {
    setValue( BbAttribute.Type.STRING, name, value );
  }

  public void setBoolean( String name, Boolean value )
  {
    // The boxed setters accept null, which still creates the attribute with a null value.
    setValue( BbAttribute.Type.BOOLEAN, name, value );
  }

  public void setBoolean( String name, boolean value )
  {
    setValue( BbAttribute.Type.BOOLEAN, name, Boolean.valueOf( value ) );
  }

  public void setInteger( String name, Integer value )
  {
    setValue( BbAttribute.Type.INTEGER, name, value );
  }

  public void setInteger( String name, int value )
  {
    setValue( BbAttribute.Type.INTEGER, name, Integer.valueOf( value ) );
  }

  public void setLong( String name, Long value )
  {
    setValue( BbAttribute.Type.LONG, name, value );
  }

  public void setLong( String name, long value )
  {
    setValue( BbAttribute.Type.LONG, name, Long.valueOf( value ) );
  }

  public void setFloat( String name, Float value )
  {
    setValue( BbAttribute.Type.FLOAT, name, value );
  }

  public void setFloat( String name, float value )
  {
    setValue( BbAttribute.Type.FLOAT, name, Float.valueOf( value ) );
  }

  public void setDouble( String name, Double value )
  {
    setValue( BbAttribute.Type.DOUBLE, name, value );
  }

  public void setDouble( String name, double value )
  {
    setValue( BbAttribute.Type.DOUBLE, name, Double.valueOf( value ) );
  }

  public void setBigDecimal( String name, BigDecimal value )
  {
    setValue( BbAttribute.Type.BIGDECIMAL, name, value );
  }

  public void setCalendar( String name, Calendar value )
  {
    setValue( BbAttribute.Type.CALENDAR, name, value );
  }

  public void setId( String name, Id value )
  {
    setValue( BbAttribute.Type.ID, name, value );
  }

  public void setBbEnum( String name, BbEnum value )
  {
    setValue( BbAttribute.Type.BBENUM, name, value );
  }

  public void setJavaEnum( String name, Enum<?> value )
  {
    setValue( BbAttribute.Type.JAVAENUM, name, value );
  }

  public void setFormattedText( String name, FormattedText value )
  {
    setValue( BbAttribute.Type.FORMATTEDTEXT, name, value );
  }

  /**
   * Declares an object attribute with no value yet.
   */
  public void setBbObject( String name )
  {
    // The attribute exists afterwards, so hasAttribute is true while getBbObject returns null.
    setBbObject( name, null );
  }

  public void setBbObject( String name, IBbObject value )
  {
    setValue( BbAttribute.Type.BBOBJECT, name, value );
  }

  /**
   * Declares an untyped attribute with no value yet.
   */
  public void setObject( String name )
  {
    setObject( name, null );
  }

  public void setObject( String name, Object value )
  {
    setValue( BbAttribute.Type.OBJECT, name, value );
  }

  // ------------------------------------------------------------------ getters

  public String getString( String name )
  {
    // The plain getters cast, so reading a value of another type throws ClassCastException, e.g.
    // getString on an Integer attribute.
    return (String) getValue( name );
  }

  public Boolean getBoolean( String name )
  {
    return (Boolean) getValue( name );
  }

  public Integer getInteger( String name )
  {
    return (Integer) getValue( name );
  }

  public Long getLong( String name )
  {
    return (Long) getValue( name );
  }

  public Float getFloat( String name )
  {
    return (Float) getValue( name );
  }

  public Double getDouble( String name )
  {
    return (Double) getValue( name );
  }

  public BigDecimal getBigDecimal( String name )
  {
    return (BigDecimal) getValue( name );
  }

  public Calendar getCalendar( String name )
  {
    return (Calendar) getValue( name );
  }

  public Id getId( String name )
  {
    return (Id) getValue( name );
  }

  public BbEnum getBbEnum( String name )
  {
    return (BbEnum) getValue( name );
  }

  public Enum<?> getJavaEnum( String name )
  {
    return (Enum<?>) getValue( name );
  }

  public FormattedText getFormattedText( String name )
  {
    return (FormattedText) getValue( name );
  }

  public IBbObject getBbObject( String name )
  {
    return (IBbObject) getValue( name );
  }

  public Object getObject( String name )
  {
    return getValue( name );
  }

  // ------------------------------------------------------------------ safe getters

  /**
   * Returns the string value, or "" when it is not set.
   */
  public String getSafeString( String name )
  {
    String value = getString( name );
    return value == null ? "" : value;
  }

  /**
   * Returns the boolean value, or false when it is not set.
   */
  public boolean getSafeBoolean( String name )
  {
    Boolean value = getBoolean( name );
    return value != null && value.booleanValue();
  }

  /**
   * Returns the integer value, or 0 when it is not set.
   */
  public Integer getSafeInteger( String name )
  {
    // Any Number is narrowed, e.g. a Long of 5000000000 becomes 705032704. A value that is not a
    // Number throws ClassCastException.
    Number value = (Number) getValue( name );
    return value == null ? Integer.valueOf( 0 ) : Integer.valueOf( value.intValue() );
  }

  /**
   * Returns the long value, or 0 when it is not set.
   */
  public long getSafeLong( String name )
  {
    Number value = (Number) getValue( name );
    return value == null ? 0L : value.longValue();
  }

  /**
   * Returns the float value, or 0 when it is not set.
   */
  public float getSafeFloat( String name )
  {
    Number value = (Number) getValue( name );
    // A Double is rounded to float precision, e.g. 0.1 loses its extra digits.
    return value == null ? 0f : value.floatValue();
  }

  /**
   * Returns the decimal value, or zero when it is not set. Other number types are converted.
   */
  public BigDecimal getSafeBigDecimal( String name )
  {
    Object value = getValue( name );
    if ( value == null )
    {
      return BigDecimal.ZERO;
    }
    if ( value instanceof BigDecimal )
    {
      return (BigDecimal) value;
    }
    // Other values go through toString, so a Double 0.1 becomes exactly 0.1. Text that is not a
    // number, and NaN or Infinity, throw NumberFormatException.
    return new BigDecimal( value.toString() );
  }

  /**
   * Returns the id value, or {@link Id#UNSET_ID} when it is not set.
   */
  public Id getSafeId( String name )
  {
    Id value = getId( name );
    return value == null ? Id.UNSET_ID : value;
  }

  /**
   * Returns the formatted text value, or an empty text when it is not set.
   */
  public FormattedText getSafeFormattedText( String name )
  {
    FormattedText value = getFormattedText( name );
    // A new empty text is made on each call and never stored, so changes to it are lost.
    return value == null ? new FormattedText() : value;
  }

  // ------------------------------------------------------------------ copying and printing

  /**
   * Returns a copy of this set: new attributes with the same names, types, values and states.
   * The values themselves are shared.
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // super.clone copies the map reference, so it is replaced here to keep the copy and the
    // original apart.
    BbAttributes copy = (BbAttributes) super.clone();
    copy._attributes = new LinkedHashMap<String, BbAttribute>();
    for ( BbAttribute attr : _attributes.values() )
    {
      // Each copied attribute is owned by the copy, not the original.
      BbAttribute attrCopy = new BbAttribute( attr.getType(), attr.getName(), attr.getValue(), copy );
      // The states are copied after construction, so they override whatever the constructor set.
      attrCopy.setIsSet( attr.getIsSet() );
      attrCopy.setIsDirty( attr.getIsDirty() );
      attrCopy.setIsReadOnly( attr.getIsReadOnly() );
      copy._attributes.put( attr.getName(), attrCopy );
    }
    // This is assigned after the loop, so the copy's flag equals the original's even if the
    // attribute calls above changed it.
    copy._bIsDirty = _bIsDirty;
    return copy;
  }

  @Override
  public String toString()
  {
    StringBuilder str = new StringBuilder();
    for ( BbAttribute attr : _attributes.values() )
    {
      // The line separator depends on the platform, so the output differs between systems.
      str.append( attr.toString() ).append( System.lineSeparator() );
    }
    return str.toString();
  }
}
