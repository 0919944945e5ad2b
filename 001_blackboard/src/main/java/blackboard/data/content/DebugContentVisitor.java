package blackboard.data.content;

import blackboard.platform.log.LogServiceFactory;

/**
 * Writes a content tree to the debug log, one line per item, indented by depth.
 */
public class DebugContentVisitor implements ContentVisitor
{
  private int _depth = 0;

  @Override
  public void visitContent( Content content )
  {
    StringBuilder line = new StringBuilder();
    for ( int i = 0; i < _depth; i++ )
    {
      line.append( "  " );
    }
    line.append( content.getTitle() ).append( " [" ).append( content.getContentHandler() ).append( ", " )
        .append( content.getId() ).append( "]" );
    LogServiceFactory.getInstance().logDebug( line.toString() );
    // Incremented after logging so children indent one step further; leaveContent undoes it, so
    // depth returns to 0 after a full traversal.
    _depth++;
  }

  @Override
  public void leaveContent( Content content )
  {
    _depth--;
  }
}
