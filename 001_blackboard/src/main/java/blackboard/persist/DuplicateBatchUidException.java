package blackboard.persist;

/**
 * Thrown when an object is persisted with a batch uid (or course id) that another row already has.
 */
public class DuplicateBatchUidException extends PersistenceException
{
  private static final long serialVersionUID = 1L;

  public DuplicateBatchUidException( Throwable cause )
  {
    // The message is fixed; the failure reported by the database is kept as the cause.
    super( "An object with the same batch uid already exists", cause );
  }
}
