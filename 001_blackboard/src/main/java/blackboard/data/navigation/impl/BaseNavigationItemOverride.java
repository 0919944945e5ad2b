/*
 * Lets a subclass replace attribute values on one navigation item, picked by its internal handle.
 * Call initOverride before overrideAttributes. overrideAttributes throws if no handle was stored,
 * returns null for any other handle, and otherwise writes each attribute from getReplacementValues
 * into the attributes taken from the source. Each value is passed to the setter that matches the
 * attribute's declared type.
 */
package blackboard.data.navigation.impl;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.data.BbAttribute;
import blackboard.data.BbAttributes;
import blackboard.data.BbAttributesSource;
import blackboard.data.IBbObject;
import blackboard.data.navigation.NavigationItemOverride;
import blackboard.persist.Id;

import java.math.BigDecimal;
import java.util.Calendar;

public abstract class BaseNavigationItemOverride implements NavigationItemOverride
{
  // The NavigationItem's internal_handle that this instance will override.
  private String _navItemHandle = null;
  
  
  /**
   * Initializes this NavigationItemOverride with the internal_handle of the item to override.
   * Must be called before use.
   * @param handleToOverride
   */
  public void initOverride(String handleToOverride)
  {
    // Passing null leaves the instance uninitialized, so the next overrideAttributes call still
    // throws.
    _navItemHandle = handleToOverride;
  }

  
  private boolean handlesNavigationItem(String internal_handle)
  {
    // A null on either side counts as no match rather than an error, so overrideAttributes returns
    // null.
    if (_navItemHandle == null || internal_handle == null)
      return false;
    
    return internal_handle.equals(_navItemHandle);
  }
 

  /**  
   * {@inheritDoc}
   */
  @Override
  public BbAttributes overrideAttributes(String internal_handle, BbAttributesSource source)
  {
    // Runs before the handle check, so an uninitialized instance throws even for handles it would
    // not match.
    assertInit();

    if (!handlesNavigationItem(internal_handle))
      return null;
    
    return getAttributes(source);
  }


  private void assertInit()
  {
    if (_navItemHandle == null) {
      throw new IllegalStateException("NavigationItemOverride instance has not been initialized.");
    }
  }
  
  
  /**
   * The result is the object returned by source.getAttributes(), with the replacement values
   * written into it. Names missing from the replacement list keep their current values.
   */
  @SuppressWarnings("deprecation")
  private BbAttributes getAttributes(BbAttributesSource source)
  { 
    // Get attributes with replacement values set.
    BbAttributes replacementValues = getReplacementValues();
    
    // Get current NavigationItem attributes.
    BbAttributes currentValues = source.getAttributes();
    
    // Fill in the attribute values according to each attribute's type.
    for (BbAttribute attr : replacementValues.getBbAttributeList()) {
      
      // Each cast must fit the attribute's declared type, or a ClassCastException ends the loop.
      // Boolean, Integer and Long values are unboxed, so a null value of those types throws
      // NullPointerException.
      if (attr.getType() == BbAttribute.Type.BBENUM) {
        currentValues.setBbEnum(attr.getName(), (BbEnum)attr.getValue());
      } else if (attr.getType() == BbAttribute.Type.BBOBJECT) {
        currentValues.setBbObject(attr.getName(), (IBbObject)attr.getValue());
      } else if (attr.getType() == BbAttribute.Type.BOOLEAN) {
        currentValues.setBoolean(attr.getName(), ((Boolean)attr.getValue()).booleanValue());
      } else if (attr.getType() == BbAttribute.Type.CALENDAR) {
        currentValues.setCalendar(attr.getName(), (Calendar)attr.getValue());
      } else if (attr.getType() == BbAttribute.Type.DOUBLE) {
        currentValues.setDouble(attr.getName(), (Double)attr.getValue());
      } else if (attr.getType() == BbAttribute.Type.FLOAT) {
        currentValues.setFloat(attr.getName(), (Float)attr.getValue());
      } else if (attr.getType() == BbAttribute.Type.BIGDECIMAL) {
        currentValues.setBigDecimal(attr.getName(), (BigDecimal)attr.getValue());
      } else if (attr.getType() == BbAttribute.Type.FORMATTEDTEXT) {
        currentValues.setFormattedText(attr.getName(), (FormattedText)attr.getValue());
      } else if (attr.getType() == BbAttribute.Type.ID) {
        currentValues.setId(attr.getName(), (Id)attr.getValue());
      } else if (attr.getType() == BbAttribute.Type.INTEGER) {
        currentValues.setInteger(attr.getName(), ((Integer)attr.getValue()).intValue());
      } else if (attr.getType() == BbAttribute.Type.JAVAENUM) {
        currentValues.setJavaEnum(attr.getName(), (Enum<?>)attr.getValue());
      } else if (attr.getType() == BbAttribute.Type.LONG) {
        currentValues.setLong(attr.getName(), ((Long)attr.getValue()).longValue());
      } else if (attr.getType() == BbAttribute.Type.OBJECT ||
                 attr.getType() == BbAttribute.Type.DEFAULT) {
        // OBJECT and DEFAULT both use the untyped setter, so the value is passed without a cast.
        currentValues.setObject(attr.getName(), attr.getValue());
      } else if (attr.getType() == BbAttribute.Type.STRING) {
        currentValues.setString(attr.getName(), (String)attr.getValue());
      } else {
        // Any type without a branch aborts the whole override. Attributes earlier in the list have
        // already been written to currentValues.
        throw new IllegalStateException(
           String.format("Can not override BbAttribute of unrecognized type %s", 
                         attr.getType()));
      }
      
    }
    
    return currentValues;
  }
  
  

  /**
   * @return BbAttributes with replacement values for the current NavigationItem's handle.
   */
  protected abstract BbAttributes getReplacementValues();
  

}
