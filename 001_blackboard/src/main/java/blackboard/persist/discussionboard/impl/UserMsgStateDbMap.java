/*
 * Declares how UserMsgState maps onto user_msg_state, with one row for each user and post pair.
 * The loader filters on the msgmain_id and user_id mapping names declared here.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.UserMsgState;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;

/**
 * Maps {@link UserMsgState} to user_msg_state: one row per user and post.
 */
public class UserMsgStateDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap( UserMsgState.class, "user_msg_state" );

  static
  {
    MAP.addMapping( new IdMapping( "id", UserMsgState.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true ) );
    // Only the creation timestamp is mapped, and it is not written through the map.
    MAP.addMapping( new CalendarMapping( "createdDate", "dtcreated", Mapping.Use.NONE, Mapping.Use.NONE, false ) );
    // Rows point at msg_main, whose foreign key deletes them along with their post.
    MAP.addMapping( new IdMapping( "msgmain_id", Message.DATA_TYPE, "msgmain_pk1", Mapping.Use.INPUT,
                                   Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( "user_id", User.DATA_TYPE, "users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT,
                                   false ) );
    // From here on the mapping names equal the column names, so a query built on the map refers to
    // these fields by their column-style names.
    MAP.addMapping( new BooleanMapping( "read_state_ind", "read_state_ind", Mapping.Use.INPUT, Mapping.Use.INPUT,
                                        false ) );
    MAP.addMapping( new IntegerMapping( "msg_read_count", "msg_read_count", Mapping.Use.INPUT, Mapping.Use.INPUT,
                                        false ) );
    MAP.addMapping( new BooleanMapping( "flag_ind", "flag_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
  }
}
