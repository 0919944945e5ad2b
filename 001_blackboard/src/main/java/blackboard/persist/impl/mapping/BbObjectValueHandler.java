package blackboard.persist.impl.mapping;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.data.BbAttribute;
import blackboard.data.BbAttributes;
import blackboard.data.IBbObject;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Allows persistence handlers to find the value from an BbObject.
 *
 */
public class BbObjectValueHandler implements ValueHandler
{
  /**
   * Gets the value of the named attribute from the given BbObject, or null if the target is not a BbObject or has
   * no such attribute.
   */
  public Object getTargetValue(Object target, DbObjectMap map, String mappingName)
  {
    // Non-BbObject targets and unknown attributes both read as null, unlike setTargetValue, which
    // rejects non-BbObjects.
    if(!(target instanceof IBbObject))
    {
      return null;
    }
    
    BbAttributes attribs = ((IBbObject)target).getBbAttributes();
    BbAttribute attrib = attribs.getBbAttribute(mappingName);
    if(attrib == null)
    {
      return null;
    }
    
    // Each type is read through its typed getter; a type not listed here fails rather than
    // returning a raw object.
    BbAttribute.Type type = attrib.getType();
    if(type == BbAttribute.Type.INTEGER)
    {
      return attribs.getInteger(mappingName);
    }
    if(type == BbAttribute.Type.LONG)
    {
      return attribs.getLong(mappingName);
    }
    if(type == BbAttribute.Type.FLOAT)
    {
      return attribs.getFloat(mappingName);
    }
    if(type == BbAttribute.Type.DOUBLE)
    {
      return attribs.getDouble(mappingName);
    }
    if(type == BbAttribute.Type.BOOLEAN)
    {
      return attribs.getBoolean(mappingName);
    }
    if(type == BbAttribute.Type.STRING)
    {
      return attribs.getString(mappingName);
    }
    if(type == BbAttribute.Type.CALENDAR)
    {
      return attribs.getCalendar(mappingName);
    }
    if(type == BbAttribute.Type.OBJECT)
    {
      return attribs.getObject(mappingName);
    }
    if(type == BbAttribute.Type.ID)
    {
      return attribs.getId(mappingName);
    }
    if(type == BbAttribute.Type.BBENUM)
    {
      return attribs.getBbEnum(mappingName);
    }
    if(type == BbAttribute.Type.FORMATTEDTEXT)
    {
      return attribs.getFormattedText(mappingName);
    }
    if(type == BbAttribute.Type.BBOBJECT)
    {
      return attribs.getBbObject(mappingName);
    }
    if(type == BbAttribute.Type.JAVAENUM)
    {
      return attribs.getJavaEnum(mappingName);
    }
    if(type == BbAttribute.Type.BIGDECIMAL)
    {
      return attribs.getBigDecimal(mappingName);
    }
    
    throw new RuntimeException("Unable to handle attribute of type: " + type.toString());
  }

  /**
   * Attempts to set a value in the given target object using the descriptor for the field specified.
   *
   * @param target the object to set the value on
   * @param map the map about the object that can be used to handle things generically
   * @param mappingName the name of the mapping to retrieve the value for
   * @param obj the value object to set
   * @throws PersistenceException if there is an exception
   */
  public void setTargetValue(Object target, DbObjectMap map, String mappingName, Object obj) throws PersistenceException
  {
    // Writing to anything other than a BbObject is an error, with the target's class named in the
    // message or "null".
    if(!(target instanceof IBbObject))
    {
      throw new PersistenceException("Trying to unmarshall non-BbObject type: " + (target == null ? "null" :
          target.getClass().getName()));
    }
    BbAttributes attribs = ((IBbObject)target).getBbAttributes();
    BbAttribute attrib = attribs.getBbAttribute(mappingName);
    if(attrib == null)
    {
      // Unknown attribute names are silently ignored, so the mapping name must match the attribute
      // name exactly.
      return;
    }
    
    BbAttribute.Type type = attrib.getType();
    // Each cast must match the attribute type; a value of the wrong class fails with
    // ClassCastException.
    if(type == BbAttribute.Type.INTEGER)
    {
      attribs.setInteger(mappingName, (Integer)obj);
    }
    else if(type == BbAttribute.Type.LONG)
    {
      attribs.setLong(mappingName, (Long)obj);
    }
    else if(type == BbAttribute.Type.FLOAT)
    {
      attribs.setFloat(mappingName, (Float)obj);
    }
    else if(type == BbAttribute.Type.DOUBLE)
    {
      attribs.setDouble(mappingName, (Double)obj);
    }
    else if (type == BbAttribute.Type.BIGDECIMAL)
    {
      attribs.setBigDecimal(mappingName, (BigDecimal)obj);
    }
    else if(type == BbAttribute.Type.BOOLEAN)
    {
      attribs.setBoolean(mappingName, (Boolean)obj);
    }
    else if(type == BbAttribute.Type.STRING)
    {
      attribs.setString(mappingName, (String)obj);
    }
    else if(type == BbAttribute.Type.CALENDAR)
    {
      attribs.setCalendar(mappingName, (Calendar)obj);
    }
    else if(type == BbAttribute.Type.OBJECT)
    {
      attribs.setObject(mappingName, obj);
    }
    else if(type == BbAttribute.Type.ID)
    {
      attribs.setId(mappingName, (Id)obj);
    }
    else if(type == BbAttribute.Type.BBENUM)
    {
      attribs.setBbEnum(mappingName, (BbEnum)obj);
    }
    else if(type == BbAttribute.Type.FORMATTEDTEXT)
    {
      attribs.setFormattedText(mappingName, (FormattedText)obj);
    }
    else if(type == BbAttribute.Type.BBOBJECT)
    {
      attribs.setBbObject(mappingName, (IBbObject)obj);
    }
    else if(type == BbAttribute.Type.JAVAENUM)
    {
      attribs.setJavaEnum(mappingName, (Enum)obj);
    }
    else
    {
      throw new RuntimeException("Unable to handle attribute of type: " + type.toString());
    }
  }
}
