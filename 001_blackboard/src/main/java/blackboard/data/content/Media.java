package blackboard.data.content;

/**
 * A content item that shows audio, an image or a video; its handler (audio, image or video) is
 * the one stored with the item.
 */
public class Media extends Content
{
  /**
   * No constructor of its own, so no handler is fixed here.
   */
  private static final long serialVersionUID = 23435302927798L;
}
