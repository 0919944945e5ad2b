package blackboard.persist.metadata;

import blackboard.persist.DataType;

/**
 * The definition of one stored property of an entity type: its name, the column(s) that hold it,
 * the kind of value and whether it is written. {@link blackboard.persist.impl.mapping.AttributeDefinitionMappingStrategy}
 * builds the database mapping of an entity from the definitions of its properties.
 */
public interface PropertyAttributeDefinition
{
  /**
   * The kinds of property values.
   */
  enum ValueType
  {
    /**
     * Enumerated definitions in EnumeratedAttributeDefinitionImpl use ShortString, not Enum. Test
     * isEnumerated() to find them.
     */
    Id, UniqueId, ShortString, MediumString, LongString, UnlimitedString, FormattedText, Integer, Long, Float,
    BigDecimal, Date, Time, DateTime, Boolean, Enum
  }

  /** @return the property's name, the name of its mapping */
  String getName();

  /** @return the (first) column of the property */
  String getColumnName();

  /** @return all columns of the property (formatted text spans the text and its type) */
  String[] getColumnNames();

  /** @return true when the property is written on insert and update */
  boolean isWritable();

  /** @return true when the property takes one of a fixed set of values */
  boolean isEnumerated();

  /** @return the kind of value */
  ValueType getValueType();

  /** @return true when the value is an id (of the entity or of another one) */
  default boolean isIdValueType()
  {
    // Only Id counts. UniqueId and other kinds return false.
    return getValueType() == ValueType.Id;
  }

  /** @return the data type of the entity the property belongs to */
  DataType getEntityDataType();
}
