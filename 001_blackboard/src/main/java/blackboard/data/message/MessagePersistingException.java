package blackboard.data.message;

/**
 * A course message, folder or message box could not be stored.
 */
public class MessagePersistingException extends Exception
{
  private static final long serialVersionUID = 1L;

  public MessagePersistingException( String message )
  {
    super( message );
  }

  public MessagePersistingException( String message, Throwable cause )
  {
    super( message, cause );
  }

  public MessagePersistingException( Throwable cause )
  {
    super( cause );
  }
}
