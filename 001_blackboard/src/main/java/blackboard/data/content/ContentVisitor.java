package blackboard.data.content;

/**
 * Visits a content tree with {@link Content#traverseContent(ContentVisitor, Content)}: each item is
 * visited before its children and left after them.
 */
public interface ContentVisitor
{
  /**
   * Called before the item's children are visited.
   */
  public void visitContent( Content content );

  /**
   * Called after all its children, once for each visitContent call.
   */
  public void leaveContent( Content content );
}
