package blackboard.data.message;

/**
 * A course message, folder or message box could not be read.
 */
public class MessageLoadingException extends Exception
{
  private static final long serialVersionUID = 1L;

  public MessageLoadingException( String message )
  {
    super( message );
  }

  public MessageLoadingException( String message, Throwable cause )
  {
    super( message, cause );
  }

  public MessageLoadingException( Throwable cause )
  {
    super( cause );
  }
}
