/*
 * Represents one row of the msg_tag link table as a pair of ids, mapped through column
 * annotations, and takes its own identity from AbstractIdentifiable. A post with three tags needs
 * three such rows.
 */
package blackboard.data.discussionboard;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.tagging.Tag;

/**
 * The link between a discussion post and one of its tags (table msg_tag).
 */
@Table( "msg_tag" )
public class MessageTag extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( MessageTag.class );

  @Column( "msgmain_pk1" )
  @RefersTo( Message.class )
  private Id _messageId = Id.UNSET_ID;

  @Column( "tag_pk1" )
  @RefersTo( Tag.class )
  private Id _tagId = Id.UNSET_ID;

  /**
   * Leaves both ids as Id.UNSET_ID until they are set, either by mapping a row or by a caller.
   */
  public MessageTag()
  {
  }

  /**
   * Takes the post id first and the tag id second; swapping them would link the wrong rows.
   */
  public MessageTag( Id messageId, Id tagId )
  {
    _messageId = messageId;
    _tagId = tagId;
  }

  public Id getMessageId()
  {
    return _messageId;
  }

  public void setMessageId( Id messageId )
  {
    _messageId = messageId;
  }

  public Id getTagId()
  {
    return _tagId;
  }

  public void setTagId( Id tagId )
  {
    _tagId = tagId;
  }
}
