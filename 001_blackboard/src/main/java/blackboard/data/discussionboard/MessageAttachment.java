package blackboard.data.discussionboard;

import blackboard.data.BbFile;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * The file attached to a discussion post (table msg_attach). The file's path is relative to the
 * post's folder in the discussion board file store.
 */
public class MessageAttachment extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( MessageAttachment.class );

  public MessageAttachment()
  {
    _bbAttributes.setId( "ParentMsgId", Id.UNSET_ID );
    // The file starts as BbFile.UNSET_FILE rather than null, and the parent post as UNSET_ID,
    // until the attachment is linked and given a file.
    _bbAttributes.setObject( "File", BbFile.UNSET_FILE );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getParentMsgId()
  {
    return _bbAttributes.getSafeId( "ParentMsgId" );
  }

  public void setParentMsgId( Id parentMsgId )
  {
    _bbAttributes.setId( "ParentMsgId", parentMsgId );
  }

  public BbFile getFile()
  {
    return (BbFile) _bbAttributes.getObject( "File" );
  }

  public void setFile( BbFile file )
  {
    _bbAttributes.setObject( "File", file );
  }
}
