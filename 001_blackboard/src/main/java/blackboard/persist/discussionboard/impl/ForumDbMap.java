/*
 * Declares, once at class load, how each Forum property maps onto a forum_main column, for the
 * generic loaders and persisters that take MAP. Every mapping is added in the static block, so MAP
 * is complete before other code can read the field.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.Forum;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextClobMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.PositionMapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps {@link Forum} to forum_main. Each forum belongs to one conference (confmain_pk1).
 */
public class ForumDbMap
{
  /** Type of the conference ids, named as Link names types it does not load. */
  private static final DataType CONFERENCE_DATA_TYPE = new DataType("blackboard.data.discussionboard.Conference");

  public static final DbObjectMap MAP = new DbBbObjectMap(Forum.class, "forum_main");

  static
  {
    // The key is generated on insert and read back into the Forum, and it is never written on
    // update.
    MAP.addMapping(new IdMapping("id", Forum.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    // Neither this timestamp nor the modified date on the next line is inserted or updated through
    // this map.
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Use.NONE, Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Use.NONE, Use.NONE, false));
    // This is written on insert and on every update, so persisting a Forum that carries another
    // conference id moves it to that conference.
    MAP.addMapping(new IdMapping("ConferenceId", CONFERENCE_DATA_TYPE, "confmain_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Title", "name", Use.INPUT, Use.INPUT, false, true));
    // The description text and its format type are kept in two columns that are written together.
    MAP.addMapping(new FormattedTextClobMapping("Description", "description", "text_format_type", Use.INPUT,
                                                Use.INPUT, false));
    MAP.addMapping(new PositionMapping("Position", "position", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("StartDate", "start_date", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("EndDate", "end_date", Use.INPUT, Use.INPUT, false));
  }
}
