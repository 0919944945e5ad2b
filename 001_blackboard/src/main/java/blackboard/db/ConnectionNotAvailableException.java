package blackboard.db;

/**
 * Thrown when no database connection can be obtained from a connection pool, for example because
 * the database cannot be reached or the pool is exhausted.
 */
public class ConnectionNotAvailableException extends Exception
{
  /**
   * The serial version is fixed, so serialized instances stay readable as long as the fields do
   * not change.
   */
  private static final long serialVersionUID = 1L;

  public ConnectionNotAvailableException()
  {
    super();
  }

  public ConnectionNotAvailableException( String message )
  {
    super( message );
  }

  public ConnectionNotAvailableException( String message, Throwable cause )
  {
    super( message, cause );
  }

  public ConnectionNotAvailableException( Throwable cause )
  {
    super( cause );
  }
}
