/*
 * Builds, once at class initialisation, the mapping between CourseRegistryEntry properties and
 * course_registry columns that CourseRegistryEntryDbLoaderImpl queries through. The columns match
 * those of the system registry map, plus crsmain_pk1, which ties each entry to a course.
 */
package blackboard.persist.registry.impl;

import blackboard.data.course.Course;
import blackboard.data.registry.CourseRegistryEntry;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps {@link CourseRegistryEntry} to the course_registry table.
 */
public class CourseRegistryEntryDbMap
{
  /**
   * Shared by every query of the course loader; the static block below completes it right after
   * this field is assigned.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(CourseRegistryEntry.class, "course_registry");

  static
  {
    // pk1 is the only column whose final argument is true; the loader's addWhere("id", ...)
    // filters on it.
    MAP.addMapping(new IdMapping("id", CourseRegistryEntry.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // Both date columns use NONE twice, so they are not written from the entry's properties.
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));
    // The loaders' addWhere("Key", ...) resolves to registry_key through this name.
    MAP.addMapping(new StringMapping("Key", "registry_key", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Value", "registry_value", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // CourseId holds a Course id in crsmain_pk1, the column loadByKeyAndCourseId filters on.
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("RowStatus", "row_status", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("isRequired", "required_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // registry_long_value is a CLOB column, beside the string registry_value.
    MAP.addMapping(new ClobMapping("longValue", "registry_long_value", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
  }
}
