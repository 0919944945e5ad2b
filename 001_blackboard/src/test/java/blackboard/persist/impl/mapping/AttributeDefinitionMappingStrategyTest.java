/*
 * The test registers four attribute definitions for an entity type used only in this test, then
 * builds a DbObjectMap for that type through AttributeDefinitionMappingStrategy. It checks that
 * each definition became one mapping of the expected kind. The Syllabus class carries only its
 * reference annotation, and the DataType built from it is the key under which the definitions are
 * registered and later found. Registration comes before buildMapping, because the four mappings
 * checked are exactly the four definitions registered.
 */
package blackboard.persist.impl.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.metadata.PropertyAttributeDefinition.ValueType;
import blackboard.persist.metadata.ReferenceAttribute;
import blackboard.persist.metadata.impl.EnumeratedAttributeDefinitionImpl;
import blackboard.persist.metadata.impl.EnumeratedAttributeValueMapping;
import blackboard.persist.metadata.impl.PropertyAttributeDefinitionImpl;
import blackboard.persist.metadata.service.AttributeDefinitionManager;
import blackboard.persist.metadata.service.AttributeDefinitionManagerFactory;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AttributeDefinitionMappingStrategyTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    // Runs once, so the attribute definition manager is available to the test.
    PlatformTestSupport.start();
  }

  /** An entity whose CourseId refers to a course. */
  @ReferenceAttribute( name = "CourseId", type = Course.class )
  static class Syllabus
  {
  }

  @Test
  void registeredDefinitionsBecomeTheMappingsOfTheEntity()
  {
    DataType type = new DataType( Syllabus.class );
    AttributeDefinitionManager mgr = AttributeDefinitionManagerFactory.getInstance();
    // The id definition is registered with false and the others with true, and the checks below
    // expect id to take no part in updates while CourseId is an update input.
    mgr.registerPropertyDefinition( new PropertyAttributeDefinitionImpl( type, "id", ValueType.Id, false, "pk1" ) );
    mgr.registerPropertyDefinition( new PropertyAttributeDefinitionImpl( type, "CourseId", ValueType.Id, true, "crsmain_pk1" ) );
    mgr.registerPropertyDefinition( new PropertyAttributeDefinitionImpl( type, "Title", ValueType.ShortString, true, "title" ) );
    // An enumerated definition stored in column term, with allowed values FALL and SPRING.
    mgr.registerPropertyDefinition( new EnumeratedAttributeDefinitionImpl( type, "Term", true, "term", "FALL", "SPRING" ) );

    // The strategy fills a base map for the table "syllabus" with mappings built from the
    // registered definitions.
    DbObjectMap map = new AttributeDefinitionMappingStrategy( type )
        .buildMapping( new DbBbObjectMap( Syllabus.class, "syllabus" ) );

    assertEquals( 4, map.getMappingList().size() );
    Mapping key = map.getMapping( "id" );
    assertEquals( Mapping.Use.NONE, key.getUpdateUse() );
    Mapping course = map.getMapping( "CourseId" );
    // An Id value type gives an IdMapping, a ShortString gives a StringMapping and the enumerated
    // definition gives an EnumeratedAttributeValueMapping.
    assertTrue( course instanceof IdMapping );
    assertEquals( Mapping.Use.INPUT, course.getUpdateUse() );
    assertTrue( map.getMapping( "Title" ) instanceof StringMapping );
    assertTrue( map.getMapping( "Term" ) instanceof EnumeratedAttributeValueMapping );
  }
}
