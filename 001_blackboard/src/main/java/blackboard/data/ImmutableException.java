package blackboard.data;

/**
 * Thrown when a value that is read-only is changed.
 */
public class ImmutableException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * The default message is used when the caller gives none.
   */
  public ImmutableException()
  {
    super( "The value is read-only and cannot be changed" );
  }

  public ImmutableException( String message )
  {
    super( message );
  }
}
