/*
 * Declares the msg_attach column mapping of MessageAttachment. It is built in the static block at
 * class load and used by MessageAttachmentDbPersisterImpl for inserts and deletes.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.persist.impl.mapping.BbFileMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;

/**
 * Maps {@link MessageAttachment} to msg_attach: the file of a post, its path relative to the
 * post's attachment folder.
 */
public class MessageAttachmentDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap( MessageAttachment.class, "msg_attach" );

  static
  {
    // The pk1 key is read back after insert and is never updated.
    MAP.addMapping( new IdMapping( "id", MessageAttachment.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE,
                                   true ) );
    MAP.addMapping( new CalendarMapping( "createdDate", "dtcreated", Mapping.Use.NONE, Mapping.Use.NONE, false ) );
    MAP.addMapping( new CalendarMapping( "modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false ) );
    // MessageDbPersisterImpl.persist sets this id on the post's attachment only after the post is
    // inserted, so an attachment carries its parent's id only once that post has been persisted.
    MAP.addMapping( new IdMapping( "ParentMsgId", Message.DATA_TYPE, "msgmain_pk1", Mapping.Use.INPUT,
                                   Mapping.Use.INPUT, false ) );
    MAP.addMapping( new BbFileMapping( "File", "file_name", null, Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
  }
}
