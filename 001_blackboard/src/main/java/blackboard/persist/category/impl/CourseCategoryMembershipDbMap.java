/*
 * Maps BbCourseCategoryMembership properties to columns of the gateway_course_categories table,
 * built once in a static block. Each mapping pairs a property name with its column and two
 * Mapping.Use settings. The Id mappings also carry the data type of the keys stored in that
 * column, such as Course.DATA_TYPE for crsmain_pk1.
 */
package blackboard.persist.category.impl;

import blackboard.data.category.BbCourseCategory;
import blackboard.data.category.BbCourseCategoryMembership;
import blackboard.data.course.Course;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;

/**
 * Course membership map.
 *
 */
public class CourseCategoryMembershipDbMap
{
  /**
   * The GC CourseCategoryMembership map.
   */
  public static final DbObjectMap MAP;
  static
  {
    MAP = new DbBbObjectMap(BbCourseCategoryMembership.class, "gateway_course_categories");
    // Only this primary key mapping passes true as its last argument and uses OUTPUT and NONE
    // instead of INPUT and INPUT.
    MAP.addMapping(new IdMapping("id", BbCourseCategoryMembership.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new IdMapping("CategoryId", BbCourseCategory.DATA_TYPE, "gatewaycat_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("RowStatus", "row_status", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // Uses NONE for both settings, unlike every other mapping here.
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Mapping.Use.NONE, Mapping.Use.NONE, false));
  }
}
