/*
 * Fills the shared MAP once, in a static block that runs when the class is first loaded, with the
 * mappings between CourseCourse properties and course_course columns. Both ParentCourseId and
 * ChildCourseId carry Course ids, so only their column names tell parent from child. The key, pk1,
 * is the only mapping marked OUTPUT, and the modified date is marked NONE in both Use positions.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.Course;
import blackboard.data.course.CourseCourse;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;

/**
 * Maps CourseCourse, the link of a child course merged into its parent (cross-listing), to the
 * course_course table.
 */
public class CourseCourseDbMap
{
  public final static DbObjectMap MAP = new DbBbObjectMap( CourseCourse.class, "course_course" );

  static
  {
    MAP.addMapping( new IdMapping( "id", CourseCourse.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true ) );
    MAP.addMapping( new CalendarMapping( "modifiedDate", "dtmodified", Use.NONE, Use.NONE, false ) );
    MAP.addMapping( new IdMapping( "ParentCourseId", Course.DATA_TYPE, "crsmain_parent_pk1", Use.INPUT, Use.INPUT,
                                   true ) );
    MAP.addMapping( new IdMapping( "ChildCourseId", Course.DATA_TYPE, "crsmain_pk1", Use.INPUT, Use.INPUT, true ) );
    MAP.addMapping( new IdMapping( "DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Use.INPUT, Use.INPUT,
                                   false ) );
  }
}
