/*
 * Keeps property definitions in memory. A concurrent map goes from entity DataType to a
 * synchronized, insertion-ordered map from property name to definition. Reads return a copy rather
 * than the live map. Reference attributes come straight from the annotations on the type's class.
 */
package blackboard.persist.metadata.service.impl;

import blackboard.persist.DataType;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.ReferenceAttribute;
import blackboard.persist.metadata.service.AttributeDefinitionManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the registered property definitions in memory, per entity type; reference attributes are
 * read from the {@link ReferenceAttribute} annotations of the entity class.
 */
public class AttributeDefinitionManagerImpl implements AttributeDefinitionManager
{
  private final Map<DataType, Map<String, PropertyAttributeDefinition>> _definitions = new ConcurrentHashMap<>();

  @Override
  public void registerPropertyDefinition( PropertyAttributeDefinition definition )
  {
    // computeIfAbsent creates the per-type map atomically, so two first registrations for the same
    // type end up in one map.
    Map<String, PropertyAttributeDefinition> ofType =
        _definitions.computeIfAbsent( definition.getEntityDataType(), t -> Collections.synchronizedMap( new LinkedHashMap<>() ) );
    // Putting a name that already exists replaces the definition but keeps its first position,
    // because LinkedHashMap keeps the original insertion order when a key is updated.
    ofType.put( definition.getName(), definition );
  }

  @Override
  public Set<PropertyAttributeDefinition> getPropertyDefinitions( DataType dataType )
  {
    Map<String, PropertyAttributeDefinition> ofType = _definitions.get( dataType );
    if ( ofType == null )
    {
      return Collections.emptySet();
    }
    // Iterating a synchronizedMap's values requires holding its lock. The copy made here is
    // unaffected by later registrations.
    synchronized ( ofType )
    {
      return new LinkedHashSet<>( ofType.values() );
    }
  }

  @Override
  public List<ReferenceAttribute> getReferenceAttributes( DataType dataType )
  {
    Class<?> type = dataType.getTypeClass();
    // getAnnotationsByType also returns ReferenceAttribute annotations held in a
    // ReferenceAttributes container. A type with no class gives an empty list.
    return type == null ? Collections.emptyList() : Arrays.asList( type.getAnnotationsByType( ReferenceAttribute.class ) );
  }
}
