/*
 * Describes how a Conference object and conference_main columns correspond, property by property,
 * for the loaders that query it. MAP is filled once by the static block when the class is first
 * used, and loaders share that single instance.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.discussionboard.Conference;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextClobMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps {@link Conference} to conference_main: the discussion board of a course (no group) or of
 * one of its groups.
 */
public class ConferenceDbMap
{
  /**
   * Shared by every query built on it, so changing a mapping here changes every load of
   * conferences.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap( Conference.class, "conference_main" );

  static
  {
    // "id" is the property name that loadById filters on, so renaming it breaks that query.
    MAP.addMapping( new IdMapping( "id", Conference.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true ) );
    MAP.addMapping( new CalendarMapping( "createdDate", "dtcreated", Use.NONE, Use.NONE, false ) );
    MAP.addMapping( new CalendarMapping( "modifiedDate", "dtmodified", Use.NONE, Use.NONE, false ) );
    // "CourseId" and "GroupId" are the names used in the loader's where clauses; GroupId is null
    // for the course's own board and set for a group board.
    MAP.addMapping( new IdMapping( "CourseId", Course.DATA_TYPE, "crsmain_pk1", Use.INPUT, Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( "GroupId", Group.DATA_TYPE, "group_pk1", Use.INPUT, Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "Title", "name", Use.INPUT, Use.INPUT, false, true ) );
    // The formatted description takes two columns, its text in description and its format in
    // text_format_type.
    MAP.addMapping( new FormattedTextClobMapping( "Description", "description", "text_format_type", Use.INPUT,
                                                  Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping( "IsAvailable", "available_ind", Use.INPUT, Use.INPUT, false ) );
  }
}
