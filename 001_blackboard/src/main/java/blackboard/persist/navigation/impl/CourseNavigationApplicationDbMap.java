/*
 * Registers the column mappings of course_application in a static block, which runs after MAP is
 * assigned because static initializers run in textual order. Each row holds one course's setting
 * for one tool, keyed by crsmain_pk1 and application, with four boolean flags: enabled, guests,
 * observers and visible.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.course.Course;
import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps {@link CourseNavigationApplication} (a course's own settings for a tool) to course_application.
 */
public class CourseNavigationApplicationDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(CourseNavigationApplication.class, "course_application");

  static
  {
    // pk1 is the only column registered with OUTPUT and NONE; every other column here is INPUT for
    // both uses.
    MAP.addMapping(new IdMapping("id", CourseNavigationApplication.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Use.INPUT, Use.INPUT, false));
    // CourseNavigationApplicationDbLoaderImpl filters and sorts on this column, together with
    // CourseId.
    MAP.addMapping(new StringMapping("Application", "application", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsEnabled", "enable_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("AllowGuests", "allow_guest_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("AllowObservers", "allow_observer_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsVisible", "visible_ind", Use.INPUT, Use.INPUT, false));
  }
}
