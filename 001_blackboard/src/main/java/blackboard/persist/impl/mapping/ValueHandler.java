package blackboard.persist.impl.mapping;

import blackboard.persist.PersistenceException;

/**
 * Reads and writes the property values of mapped objects: through BbAttributes
 * ({@link BbObjectValueHandler}) or through fields ({@link FieldValueHandler}).
 */
public interface ValueHandler
{
  /**
   * mappingName names a mapping of map; any failure to read or write surfaces as
   * PersistenceException.
   */
  Object getTargetValue( Object target, DbObjectMap map, String mappingName ) throws PersistenceException;

  void setTargetValue( Object target, DbObjectMap map, String mappingName, Object value ) throws PersistenceException;
}
