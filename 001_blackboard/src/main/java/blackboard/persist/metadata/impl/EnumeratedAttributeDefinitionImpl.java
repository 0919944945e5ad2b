/*
 * Describes a ShortString property limited to a fixed list of stored values. The constructor
 * copies the given values into a read-only list, which getEnumeratedValues returns; isEnumerated
 * reports true, overriding the base class's false.
 */
package blackboard.persist.metadata.impl;

import blackboard.persist.DataType;
import blackboard.persist.metadata.EnumeratedAttributeDefinition;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A string property that takes one of the given values.
 */
public class EnumeratedAttributeDefinitionImpl extends PropertyAttributeDefinitionImpl implements
    EnumeratedAttributeDefinition
{
  private final List<String> _values;

  public EnumeratedAttributeDefinitionImpl( DataType entityDataType, String name, boolean writable, String columnName,
                                            String... values )
  {
    // Every enumerated property has the ShortString value type and exactly one column.
    super( entityDataType, name, ValueType.ShortString, writable, columnName );
    // The values array is cloned before it is wrapped, so later changes to the caller's array do
    // not alter the allowed values. Calling with no values gives an empty list.
    _values = Collections.unmodifiableList( Arrays.asList( values.clone() ) );
  }

  @Override
  public boolean isEnumerated()
  {
    return true;
  }

  @Override
  public List<String> getEnumeratedValues()
  {
    return _values;
  }
}
