package blackboard.data.content;

import blackboard.platform.plugin.ContentHandlerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A content item that holds other content items (a folder, a content area, a learning module).
 * The children are those loaded into it, not necessarily all that are stored.
 */
public class ContentFolder extends Content implements Aggregate
{
  private static final long serialVersionUID = 4437711232618349226L;

  /**
   * Transient: loaded children are not serialized with the folder, and field initializers do not
   * run on deserialization.
   */
  private transient List<Content> _children = new ArrayList<Content>();

  public ContentFolder()
  {
    super();
    setIsFolder( true );
    setContentHandler( ContentHandlerInfo.Folder.getHandle() );
  }

  @Override
  public List<Content> getChildren()
  {
    // After deserialization the list is null; recreate it rather than fail.
    if ( _children == null )
    {
      _children = new ArrayList<Content>();
    }
    return _children;
  }

  @Override
  public void addContent( Content child )
  {
    getChildren().add( child );
  }

  @Override
  public void removeAllChildren()
  {
    getChildren().clear();
  }
}
