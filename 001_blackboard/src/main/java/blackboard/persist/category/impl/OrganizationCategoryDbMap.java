/*
 * Builds the mapping between BbOrganizationCategory objects and rows of community_categories, with
 * one Mapping per column. It repeats the course category map column for column. The only
 * differences are the class, the table, and the data types of the id and the parent.
 */
package blackboard.persist.category.impl;

import blackboard.data.category.BbOrganizationCategory;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps {@link BbOrganizationCategory} to the community_categories table. The property names are the attribute names of
 * BbAdminCategory, which the category queries search and sort by.
 */
public class OrganizationCategoryDbMap
{
  /** The organization category map. */
  public static final DbObjectMap MAP;
  /**
   * Runs once, on class initialisation, so MAP is fully populated before it can be read.
   */
  static
  {
    MAP = new DbBbObjectMap(BbOrganizationCategory.class, "community_categories");
    // The id alone is flagged true and uses OUTPUT then NONE; the other columns use INPUT, INPUT
    // or NONE, NONE.
    MAP.addMapping(new IdMapping("id", BbOrganizationCategory.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new StringMapping("BatchUid", "batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Description", "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // The parent id is typed as an organization category, so it refers to another row of
    // community_categories.
    MAP.addMapping(new IdMapping("ParentId", BbOrganizationCategory.DATA_TYPE, "parent_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // The data source column is typed as BbDataSource.
    MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // These three _ind columns are mapped as booleans.
    MAP.addMapping(new BooleanMapping("FrontPageInd", "frontpage_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsRestricted", "restrict_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // row_status is mapped as an integer.
    MAP.addMapping(new IntegerMapping("RowStatus", "row_status", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // The created and modified dates use NONE for both uses, unlike every other non-id column.
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));
  }
}
