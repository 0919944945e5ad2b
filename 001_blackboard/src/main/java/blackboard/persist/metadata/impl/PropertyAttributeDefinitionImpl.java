package blackboard.persist.metadata.impl;

import blackboard.persist.DataType;
import blackboard.persist.metadata.PropertyAttributeDefinition;

/**
 * A property definition as it is registered with the attribute definition manager.
 */
public class PropertyAttributeDefinitionImpl implements PropertyAttributeDefinition
{
  private final DataType _entityDataType;
  private final String _name;
  private final ValueType _valueType;
  private final String[] _columnNames;
  private final boolean _writable;

  /**
   * @param columnNames the column(s) of the property; formatted text needs the text column and the
   *          type column
   */
  public PropertyAttributeDefinitionImpl( DataType entityDataType, String name, ValueType valueType, boolean writable,
                                          String... columnNames )
  {
    _entityDataType = entityDataType;
    _name = name;
    _valueType = valueType;
    _writable = writable;
    // The array is copied, so later changes to the caller's array do not reach the definition.
    _columnNames = columnNames.clone();
  }

  @Override
  public String getName()
  {
    return _name;
  }

  @Override
  public String getColumnName()
  {
    // With no column names this throws ArrayIndexOutOfBoundsException. A definition needs at least
    // one column.
    return _columnNames[0];
  }

  @Override
  public String[] getColumnNames()
  {
    // A copy is returned so callers cannot alter the stored columns.
    return _columnNames.clone();
  }

  @Override
  public boolean isWritable()
  {
    return _writable;
  }

  @Override
  public boolean isEnumerated()
  {
    // EnumeratedAttributeDefinitionImpl overrides this to return true.
    return false;
  }

  @Override
  public ValueType getValueType()
  {
    return _valueType;
  }

  @Override
  public DataType getEntityDataType()
  {
    return _entityDataType;
  }
}
