package blackboard.persist.metadata.impl;

import blackboard.data.announcement.Announcement;
import blackboard.data.content.Content;
import blackboard.data.content.StaffInfo;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.DataType;
import blackboard.persist.announcement.impl.AnnouncementDbMap;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.content.impl.StaffInfoDbMap;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.course.impl.GroupDbMap;
import blackboard.persist.discussionboard.impl.ForumDbMap;
import blackboard.persist.discussionboard.impl.MessageDbMap;
import blackboard.persist.gradebook.impl.OutcomeDefinitionDbMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Gives the database map of a course entity (a course, its content items, announcements, forums,
 * messages, groups, grade columns...) from the entity's data type, so that entities of that type
 * can be loaded by id. Subclasses of a known entity class (content types, organizations) use the
 * map of that class; other classes with a {@link Table} annotation use their annotation map.
 */
public class CourseEntityMapFactory
{
  /** Known entity classes and their maps; the maps are read only when asked for. */
  private static final Map<Class<?>, Supplier<DbObjectMap>> MAPS = new LinkedHashMap<>();

  /**
   * LinkedHashMap keeps this order, and the first key assignable from the type class wins. A class
   * must come before any of its supertypes listed here.
   */
  static
  {
    // The suppliers defer reading each MAP field until it is asked for. Loading this class does
    // not initialise every DbMap class.
    MAPS.put( Content.class, () -> ContentDbMap.MAP );
    MAPS.put( StaffInfo.class, () -> StaffInfoDbMap.MAP );
    MAPS.put( Announcement.class, () -> AnnouncementDbMap.MAP );
    MAPS.put( Forum.class, () -> ForumDbMap.MAP );
    MAPS.put( Message.class, () -> MessageDbMap.MAP );
    MAPS.put( Group.class, () -> GroupDbMap.MAP );
    MAPS.put( Course.class, () -> CourseDbMap.MAP );
    MAPS.put( OutcomeDefinition.class, () -> OutcomeDefinitionDbMap.MAP );
  }

  private final DataType _dataType;

  /**
   * @param dataType data type of the entities
   */
  public CourseEntityMapFactory( DataType dataType )
  {
    _dataType = dataType;
  }

  /**
   * @return the map of the entity type, or null when the type is not a mapped entity
   */
  public DbObjectMap createDbObjectMap()
  {
    // A null data type or a type without a class gives null rather than an exception.
    if ( null == _dataType )
    {
      return null;
    }
    Class<?> typeClass = _dataType.getTypeClass();
    if ( null == typeClass )
    {
      return null;
    }
    for ( Map.Entry<Class<?>, Supplier<DbObjectMap>> entry : MAPS.entrySet() )
    {
      // Subclasses match their listed supertype, so a subclass of Content gets ContentDbMap.MAP.
      if ( entry.getKey().isAssignableFrom( typeClass ) )
      {
        return entry.getValue().get();
      }
    }
    // The Table annotation is checked only after no listed class matched.
    if ( typeClass.isAnnotationPresent( Table.class ) )
    {
      return AnnotationMappingFactory.getMap( typeClass );
    }
    return null;
  }
}
