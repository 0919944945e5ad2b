package blackboard.persist.navigation.impl;

import blackboard.data.course.Course;
import blackboard.data.navigation.CourseContentHandler;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.plugin.ContentHandler;

/**
 * Maps {@link CourseContentHandler} (whether a content handler may be used in a course) to
 * course_content_handlers. The handle is not a column there: it is read from content_handlers by
 * the loader's join and never written.
 */
public class CourseContentHandlerDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(CourseContentHandler.class, "course_content_handlers");

  static
  {
    // pk1 is marked OUTPUT, then NONE, unlike the columns below that both insert and update write.
    MAP.addMapping(new IdMapping("id", CourseContentHandler.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("ContentHandlerId", ContentHandler.DATA_TYPE, "content_handlers_pk1", Use.INPUT,
        Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Use.INPUT, Use.INPUT, false));
    // Dropping the NONE uses would make writes name a column that course_content_handlers lacks.
    MAP.addMapping(new StringMapping("Handle", "handle", Use.NONE, Use.NONE, false));
  }
}
