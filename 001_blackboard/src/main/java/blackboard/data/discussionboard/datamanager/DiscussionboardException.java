package blackboard.data.discussionboard.datamanager;

/**
 * A discussion board operation failed.
 */
public class DiscussionboardException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public DiscussionboardException( String message )
  {
    super( message );
  }

  public DiscussionboardException( String message, Throwable cause )
  {
    super( message, cause );
  }
}
