package blackboard.persist.impl;

import blackboard.data.StateTracker;
import blackboard.persist.impl.mapping.DbObjectMap;

/**
 * A DbObjectMapUnmarshaller is a DbUnmarshaller that uses a DbObjectMap
 * to perform the unmarshalling.
 */
public interface DbObjectMapUnmarshaller extends DbUnmarshaller 
{

  DbObjectMap getDbObjectMap();
    
  /**
   * Sets whether or not the specified object should be considered dirty,
   * if it implements the StateTracker interface.
   * 
   * @param target the object to set
   * @param isDirty true if the object should be considered dirty
   */
  default void setIsDirty(Object target, boolean isDirty)
  {
    // Objects that do not implement StateTracker are left unchanged.
    if ( target instanceof StateTracker )
      ((StateTracker)target).setIsDirty(isDirty);
  }
}
