/*
 * Holds one user's reading state for one discussion post in the inherited _bbAttributes store. The
 * attribute keys are lower-case, column-style names. Each getter and setter must use the same key
 * as the constructor, and renaming a key here without also changing the queries that use it would
 * break those queries.
 */
package blackboard.data.discussionboard;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Whether a user has read a discussion post, and how often (table user_msg_state). The attribute
 * names are those of UserMsgStateDbMap, which its persister's queries use.
 */
public class UserMsgState extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( UserMsgState.class );

  public UserMsgState()
  {
    _bbAttributes.setId( "msgmain_id", Id.UNSET_ID );
    _bbAttributes.setId( "user_id", Id.UNSET_ID );
    // A new state is unread, has been read zero times and is not flagged, until the persister or a
    // caller sets otherwise.
    _bbAttributes.setBoolean( "read_state_ind", false );
    // The read count and the read flag are set independently; nothing here keeps them consistent
    // with each other.
    _bbAttributes.setInteger( "msg_read_count", 0 );
    _bbAttributes.setBoolean( "flag_ind", false );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getMsgMainId()
  {
    return _bbAttributes.getSafeId( "msgmain_id" );
  }

  public void setMsgMainId( Id msgMainId )
  {
    _bbAttributes.setId( "msgmain_id", msgMainId );
  }

  public Id getUserId()
  {
    return _bbAttributes.getSafeId( "user_id" );
  }

  public void setUserId( Id userId )
  {
    _bbAttributes.setId( "user_id", userId );
  }

  public boolean getReadState()
  {
    return _bbAttributes.getSafeBoolean( "read_state_ind" );
  }

  public void setReadState( boolean readState )
  {
    _bbAttributes.setBoolean( "read_state_ind", readState );
  }

  /** How many times the user has opened the post. */
  public int getMsgReadCount()
  {
    return _bbAttributes.getSafeInteger( "msg_read_count" );
  }

  public void setMsgReadCount( int msgReadCount )
  {
    _bbAttributes.setInteger( "msg_read_count", msgReadCount );
  }

  public boolean getIsFlagged()
  {
    // Flagging is stored separately from reading, so a post can be flagged whether or not it has
    // been read.
    return _bbAttributes.getSafeBoolean( "flag_ind" );
  }

  public void setIsFlagged( boolean isFlagged )
  {
    _bbAttributes.setBoolean( "flag_ind", isFlagged );
  }
}
