package blackboard.persist.impl.mapping;

import blackboard.persist.PersistenceException;
import blackboard.util.ReflectionUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Handles getting and setting values on fields within the target object using reflection (performed by
 * blackboard.util.ReflectionUtil).
 *
 */
public class FieldValueHandler implements ValueHandler
{
  /**
   * Attempts to set a value in the given target object using the descriptor for the field specified.
   *
   * @param target the object to set the value on
   * @param map the map about the object that can be used to handle things generically
   * @param mappingName the name of the mapping to set the value for
   * @param value the value to set
   * @throws PersistenceException if an error occurs
   */
  @Override
	@SuppressWarnings("unchecked")
  public void setTargetValue(final Object target, final DbObjectMap map, final String mappingName, final Object value) throws PersistenceException
  {
    try
    {
      // The mapping's physical name, not the mapping name, is the field that is written.
      final Mapping mapping = map.getMapping(mappingName);
      // Reflection runs in a privileged block so field access is checked against this code's
      // permissions rather than the caller's.
      AccessController.doPrivileged( new PrivilegedExceptionAction() {
        public Object run() throws Exception
        {
          ReflectionUtil.setFieldValue(mapping.getPhysicalName(), target, value);
          return null;
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      // Only checked exceptions arrive wrapped; unchecked ones from the action propagate unwrapped
      // here, unlike getTargetValue.
      throw new PersistenceException(e);
    }
  }

  /**
   * Gets a value from the target class for the given mapping name.
   *
   * @param target the object to retrieve the value from
   * @param map the object map that contains information about the target object
   * @param mappingName the name of the mapping within the map whose value will be retrieved from target
   * @return the value object
   * @throws PersistenceException if there is an error
   */
  @Override
	@SuppressWarnings("unchecked")
  public Object getTargetValue(final Object target, final DbObjectMap map, final String mappingName) throws PersistenceException
  {
    try
    {
      final Mapping mapping = map.getMapping(mappingName);
      // Reads the field named by the mapping's physical name under the same privilege as
      // setTargetValue.
      return AccessController.doPrivileged( new PrivilegedExceptionAction() {
        public Object run() throws Exception
        {
          return ReflectionUtil.getFieldValue(mapping.getPhysicalName(), target);
        }
      });
    }
    catch (Exception e)
		{
    	throw new PersistenceException(e);
		}
  }

}
