package blackboard.data.content;

import java.util.List;

/**
 * An item that holds child items (a content folder, a staff information folder).
 *
 * @param <T> the type of the children
 */
public interface Folder<T>
{
  /**
   * Returns the children loaded into this folder, in order; the list is the folder's own.
   */
  public List<T> getChildren();

  /**
   * Adds a child at the end.
   */
  public void addContent( T child );

  /**
   * Removes all loaded children.
   */
  public void removeAllChildren();
}
