/*
 * Declares the single static mapping between BbOrganizationCategoryMembership properties and the
 * community_course_categories table; the membership loader and persister both use it. The static
 * block fills MAP once, when the class is first initialized, so every reader sees all seven column
 * mappings.
 */
package blackboard.persist.category.impl;

import blackboard.data.category.BbOrganizationCategory;
import blackboard.data.category.BbOrganizationCategoryMembership;
import blackboard.data.course.Organization;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;

public class OrganizationCategoryMembershipDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(BbOrganizationCategoryMembership.class, "community_course_categories");

  static
  {
    // Only the id mapping uses OUTPUT and passes true as its last argument; the other mappings
    // take INPUT or NONE and pass false.
    MAP.addMapping(new IdMapping("id", BbOrganizationCategoryMembership.DATA_TYPE, "pk1",
      Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new IdMapping("CategoryId", BbOrganizationCategory.DATA_TYPE, "commcat_pk1",
      Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // CourseId is typed with Organization.DATA_TYPE, so the crsmain_pk1 column holds organization
    // ids.
    MAP.addMapping(new IdMapping("CourseId", Organization.DATA_TYPE, "crsmain_pk1",
      Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1",
      Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind",
      Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("RowStatus", "row_status",
      Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // createdDate uses NONE for both uses, unlike the INPUT columns above it.
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated",
      Mapping.Use.NONE, Mapping.Use.NONE, false));
  }
}
