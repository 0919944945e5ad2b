package blackboard.persist.metadata.service;

import blackboard.persist.DataType;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.ReferenceAttribute;

import java.util.List;
import java.util.Set;

/**
 * Holds the property definitions of entity types and tells which of their id properties refer to
 * other entities.
 */
public interface AttributeDefinitionManager
{
  /** Adds the definition to those of its entity type, replacing one of the same name. */
  void registerPropertyDefinition( PropertyAttributeDefinition definition );

  /** @return the property definitions of the entity type, in the order they were registered */
  Set<PropertyAttributeDefinition> getPropertyDefinitions( DataType dataType );

  /** @return the reference attributes declared on the entity type's class */
  List<ReferenceAttribute> getReferenceAttributes( DataType dataType );
}
