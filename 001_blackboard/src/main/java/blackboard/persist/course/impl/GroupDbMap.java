package blackboard.persist.course.impl;

import blackboard.data.course.Group;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;

/**
 * The map of {@link Group}, read from the annotations of the class, as GroupDAO uses it.
 */
public class GroupDbMap
{
  /** The group map (property names as declared on Group: id, courseId, setId, title, ...). */
  public static final DbObjectMap MAP = AnnotationMappingFactory.getMap(Group.class);
}
