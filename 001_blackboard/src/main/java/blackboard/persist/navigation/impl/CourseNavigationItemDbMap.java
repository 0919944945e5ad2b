/*
 * Registers the mappings of course_navigation_item. Each row ties a course (crsmain_pk1) to a
 * navigation item (navigation_item_pk1) and stores the item's internal handle and an enabled flag
 * for that course. MAP is assigned before the static block runs, since static initializers run in
 * textual order.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.course.Course;
import blackboard.data.navigation.CourseNavigationItem;
import blackboard.data.navigation.NavigationItem;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps {@link CourseNavigationItem} (a navigation item as one course has it) to
 * course_navigation_item.
 */
public class CourseNavigationItemDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(CourseNavigationItem.class, "course_navigation_item");

  static
  {
    MAP.addMapping(new IdMapping("id", CourseNavigationItem.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("NavigationItemId", NavigationItem.DATA_TYPE, "navigation_item_pk1", Use.INPUT,
                                 Use.INPUT, false));
    // internal_handle is stored on the row itself, so CourseNavigationItemDbLoaderImpl finds an
    // item by course and handle with a plain select and no join.
    MAP.addMapping(new StringMapping("InternalHandle", "internal_handle", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsEnabled", "enabled_ind", Use.INPUT, Use.INPUT, false));
  }
}
