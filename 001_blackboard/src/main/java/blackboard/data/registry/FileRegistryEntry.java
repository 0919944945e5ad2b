package blackboard.data.registry;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A setting of a content file as key and value (file_registry).
 */
public class FileRegistryEntry extends RegistryEntry
{
  private static final long serialVersionUID = 3389402181176330718L;

  public static final DataType DATA_TYPE = new DataType( FileRegistryEntry.class );

  public FileRegistryEntry()
  {
    super();
    // Until setFileId is called the file id is Id.UNSET_ID. There is only a no-argument
    // constructor, so file, key and value are set afterwards.
    _bbAttributes.setId( "FileId", Id.UNSET_ID );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /** @return the content file the setting belongs to */
  public Id getFileId()
  {
    return _bbAttributes.getSafeId( "FileId" );
  }

  public void setFileId( Id fileId )
  {
    _bbAttributes.setId( "FileId", fileId );
  }
}
