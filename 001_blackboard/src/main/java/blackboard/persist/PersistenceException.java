package blackboard.persist;

/**
 * Thrown from the persistence layer when a load, save or query fails.
 */
public class PersistenceException extends Exception
{
  private static final long serialVersionUID = 1L;

  public PersistenceException()
  {
    super();
  }

  public PersistenceException( String message )
  {
    super( message );
  }

  public PersistenceException( Throwable cause )
  {
    super( cause );
  }

  public PersistenceException( String message, Throwable cause )
  {
    super( message, cause );
  }

  /**
   * @return the messages of this exception and of its causes, one per line, outermost first
   */
  public String getFullMessageTrace()
  {
    StringBuilder sb = new StringBuilder();
    // A cause that is the throwable itself ends the walk. A PersistenceException wrapping an
    // SQLException gives two lines.
    for ( Throwable t = this; t != null; t = ( t.getCause() == t ) ? null : t.getCause() )
    {
      if ( sb.length() > 0 )
      {
        sb.append( '\n' );
      }
      // A null message is printed as "null".
      sb.append( t.getClass().getName() ).append( ": " ).append( t.getMessage() );
    }
    return sb.toString();
  }
}
