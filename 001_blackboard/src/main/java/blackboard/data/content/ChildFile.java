package blackboard.data.content;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A file that belongs to a linked HTML file of a content item: an image, style sheet or page that
 * the HTML page refers to and that was uploaded with it (a package's other files).
 */
public class ChildFile extends AbstractContentFile
{
  private static final long serialVersionUID = 7003917706542291376L;

  public static final DataType DATA_TYPE = new DataType( ChildFile.class );

  public ChildFile()
  {
    // Starts unattached: the id stays UNSET_ID until the owning HTML file's id is set.
    _bbAttributes.setId( "ParentId", Id.UNSET_ID );
  }

  /**
   * Each child file reports its own tag, separate from ContentFile's.
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /** @return the id of the HTML file ({@link ContentFile}) this file belongs to */
  public Id getParentId()
  {
    return _bbAttributes.getSafeId( "ParentId" );
  }

  public void setParentId( Id parentId )
  {
    _bbAttributes.setId( "ParentId", parentId );
  }
}
