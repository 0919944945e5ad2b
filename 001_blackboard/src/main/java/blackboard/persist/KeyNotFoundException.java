package blackboard.persist;

/**
 * Thrown when no persisted object matches the key that was asked for.
 */
public class KeyNotFoundException extends PersistenceException
{
  private static final long serialVersionUID = 1L;

  /**
   * A subclass of PersistenceException, so a catch of that type also catches a missing key. Catch
   * this type first to tell the two apart.
   */
  public KeyNotFoundException()
  {
    super();
  }

  public KeyNotFoundException( String message )
  {
    super( message );
  }

  public KeyNotFoundException( Throwable cause )
  {
    super( cause );
  }

  public KeyNotFoundException( String message, Throwable cause )
  {
    super( message, cause );
  }
}
