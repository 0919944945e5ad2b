/*
 * Turns a set of property attribute definitions into column mappings and adds them to a
 * DbObjectMap. buildMapping walks the definitions held since construction and hands each to
 * addMapping, which calls createMapping; subclasses can override either hook. createMapping picks
 * a mapping class in this order: enumerated definitions, then id-valued ones through getIdMapping,
 * then the value type, with Java enum types resolved by bean introspection in getJavaEnumMapping.
 * Writable definitions get INPUT use and read-only ones get NONE.
 */
package blackboard.persist.impl.mapping;

import blackboard.persist.DataType;
import blackboard.persist.metadata.EnumeratedAttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.ReferenceAttribute;
import blackboard.persist.metadata.impl.EnumeratedAttributeDefinitionImpl;
import blackboard.persist.metadata.impl.EnumeratedAttributeValueMapping;
import blackboard.persist.metadata.service.AttributeDefinitionManagerFactory;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.List;
import java.util.Set;

/**
 * Creates a DbObjectMap from a list of attribute definitions.
 */
public class AttributeDefinitionMappingStrategy implements MappingStrategy<DbObjectMap>
{
  public AttributeDefinitionMappingStrategy(DataType dataType)
  {
    // When built from a DataType, the definitions come from the shared
    // AttributeDefinitionManagerFactory instance for that type.
    this(AttributeDefinitionManagerFactory.getInstance().getPropertyDefinitions(dataType));
  }
  public AttributeDefinitionMappingStrategy(Set<PropertyAttributeDefinition> definitions)
  {
    _definitions = definitions;
  }
  
  /**
   * Builds the mapping by adding a mapping for each attribute definition.
   */
  @Override
  public DbObjectMap buildMapping(DbObjectMap map)
  {
    // Mappings are added in the set's iteration order, and the same map that was passed in is
    // filled and returned.
    for(PropertyAttributeDefinition def : _definitions)
    {
      addMapping(def, map);
    }
    
    return map;
  }
  
  /**
   * Method designed to hide how to get a mapping added to the dbObjectMap.  This methods implementation will be
   * used when trying to extend mapping capabilities.
   * <p/>
   * Called from the buildMapping(DbObjectMap) method; overriding this method is the desired pattern.
   *
   * @param map mapping to add a element mapping for
   */
  protected void addMapping(PropertyAttributeDefinition attributeDefinition, DbObjectMap map)
  {
    map.addMapping(createMapping(attributeDefinition));
  }
  
  /**
   * Creates the mapping for the given attribute definition.  This method is protected so that derived classes have
   * the ability to override.
   */
  protected Mapping createMapping(PropertyAttributeDefinition attributeDefinition)
  {
    Mapping mapping = null;
    // Writable definitions take part in both insert and update (INPUT), while read-only ones use
    // NONE for both; the helpers below repeat this choice.
    Mapping.Use use = (attributeDefinition.isWritable() ? Mapping.Use.INPUT : Mapping.Use.NONE);

    // Both checks must hold: only the Impl class is routed here, so other enumerated definitions
    // fall through to the id or value-type branches.
    if(attributeDefinition.isEnumerated() && attributeDefinition instanceof EnumeratedAttributeDefinitionImpl)
    {
      EnumeratedAttributeDefinition enumDefinition = (EnumeratedAttributeDefinition)attributeDefinition;
      mapping = new EnumeratedAttributeValueMapping(enumDefinition, use, use);
    }
    else if(attributeDefinition.isIdValueType())
    {
      // The id check comes before the value-type switch, so an id-valued definition never reaches
      // the switch.
      mapping = getIdMapping(attributeDefinition);
    }
    else
    {
      switch(attributeDefinition.getValueType())
      {
        case UniqueId :
          // The update use is fixed to NONE, so a UniqueId column is written on insert only, and
          // then only when the definition is writable.
          mapping = new StringMapping(attributeDefinition.getName(), attributeDefinition.getColumnName(), use,
              Mapping.Use.NONE, false, true);
          break;
  
        case ShortString :
        case MediumString :
        case LongString :
          mapping = new StringMapping(attributeDefinition.getName(), attributeDefinition.getColumnName(), use, use, false, true);
          break;
  
        case UnlimitedString :
          mapping = new ClobMapping(attributeDefinition.getName(), attributeDefinition.getColumnName(), use, use, false, true);
          break;
  
        case FormattedText :
          // FormattedText spans two columns: the first two names are passed in order, and fewer
          // than two names throws ArrayIndexOutOfBoundsException.
          String columns[] = attributeDefinition.getColumnNames();
          mapping = new FormattedTextClobMapping(attributeDefinition.getName(), columns[0], columns[1], use, use, false);
          break;
  
        case Integer :
          mapping = new IntegerMapping(attributeDefinition.getName(), attributeDefinition.getColumnName(), use, use, false);
          break;
  
        case Long :
          mapping = new LongMapping(attributeDefinition.getName(), attributeDefinition.getColumnName(), use, use, false);
          break;
  
        case Float :
          mapping = new FloatMapping(attributeDefinition.getName(), attributeDefinition.getColumnName(), use, use, false);
          break;

        case BigDecimal :
          mapping = new BigDecimalMapping(attributeDefinition.getName(), attributeDefinition.getColumnName(), use, use,
              false);
          break;
  
        case Date :
        case Time :
          mapping = new CalendarMapping(attributeDefinition.getName(), attributeDefinition.getColumnName(), use, use, false);
          break;
  
        case DateTime:
          // The names createdDate and modifiedDate get dedicated mappings built from the column
          // name alone, ignoring writability; any other DateTime becomes a plain CalendarMapping.
          if(attributeDefinition.getName().equals("createdDate"))
          {
            mapping = new DateCreatedMapping(attributeDefinition.getColumnName());
          }
          else if(attributeDefinition.getName().equals("modifiedDate"))
          {
            mapping = new DateModifiedMapping(attributeDefinition.getColumnName());
          }
          else
          {
            mapping = new CalendarMapping(attributeDefinition.getName(), attributeDefinition.getColumnName(), use, use, false);
          }
          break;
  
        case Boolean :
          mapping = new BooleanMapping(attributeDefinition.getName(), attributeDefinition.getColumnName(), use, use, false);
          break;
  
        case Enum :
          mapping = getJavaEnumMapping(attributeDefinition);
          break;
  
        default:
          // A value type with no case here fails at once instead of leaving the mapping null.
          throw new IllegalStateException("Mapping does not exist for value type: " + attributeDefinition.getValueType());
      }
    }

    return mapping;
  }
    
  private Mapping getJavaEnumMapping(PropertyAttributeDefinition attributeDefinition)
  {
    try
    {
      Mapping.Use use = (attributeDefinition.isWritable() ? Mapping.Use.INPUT : Mapping.Use.NONE);
      Mapping mapping = null;
      Class entityClass = attributeDefinition.getEntityDataType().getTypeClass();
      
      // Introspects the entity class to find the bean property whose name equals the definition's
      // name; that property's declared type supplies the enum constants.
      BeanInfo beanInfo = Introspector.getBeanInfo(entityClass);
      PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
      for(PropertyDescriptor descriptor : descriptors)
      {
        if(descriptor.getName().equals(attributeDefinition.getName()))
        {
          Class enumClass = descriptor.getPropertyType();
          // The constants are taken from the property type in declaration order.
          Enum<?> e[] = (Enum[])enumClass.getEnumConstants();
          mapping = new JavaEnumMapping(attributeDefinition.getName(), attributeDefinition.getColumnName(), use, use, e);
          break;
        }
      }
      
      // If no property name matched, no mapping was built, so this throws rather than returning
      // null.
      if(mapping == null)
      {
        throw new RuntimeException("Unable to find mapping for definition: " + attributeDefinition.getName());
      }
      
      return mapping;
    }
    catch(IntrospectionException e)
    {
      // The checked introspection failure is rethrown unchecked with its cause kept.
      throw new RuntimeException("Error loading enumeration values", e);
    }
  }
  
  private IdMapping getIdMapping(PropertyAttributeDefinition definition)
  {
    // modifyingUserId gets its own mapping before any foreign-key lookup takes place.
    if(definition.getName().equals("modifyingUserId"))
    {
      return new ModifyingUserIdMapping(definition.getColumnName());
    }
    DataType dataType = definition.getEntityDataType();
    // The definition starts out as a primary key typed by its own entity and is changed only if a
    // reference matches.
    boolean isPk = true;
    Mapping.Use use = (definition.isWritable() ? Mapping.Use.INPUT : Mapping.Use.NONE);
    
    // if this is a foreign key, use the referenced dataType for the fk.
    List<ReferenceAttribute> refAtts = AttributeDefinitionManagerFactory.getInstance().getReferenceAttributes(definition.getEntityDataType());
    // If a reference attribute has the same name as the definition, the id is a foreign key: its
    // data type becomes the referenced type and isPk becomes false; the first match wins.
    for(ReferenceAttribute reference : refAtts)
    {
      if(reference.name().equals(definition.getName()))
      {
        dataType = new DataType(reference.type());
        isPk = false;
        break;
      }
    }

    // A primary key uses NONE on update, so it is never rewritten; a foreign key updates like any
    // writable column.
    return new IdMapping(definition.getName(), dataType, definition.getColumnName(), use,
        isPk ? Mapping.Use.NONE : use, isPk);
  }

  /**
   * Holds the set as given and iterates it again on each buildMapping call.
   */
  private final Set<PropertyAttributeDefinition> _definitions;
}
