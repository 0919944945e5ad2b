package blackboard.persist;

/**
 * Unchecked form of a persistence failure, for code paths that cannot declare
 * PersistenceException.
 */
public class PersistenceRuntimeException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public PersistenceRuntimeException()
  {
    super();
  }

  public PersistenceRuntimeException( String message )
  {
    super( message );
  }

  public PersistenceRuntimeException( Throwable cause )
  {
    super( cause );
  }

  public PersistenceRuntimeException( String message, Throwable cause )
  {
    super( message, cause );
  }

  /**
   * @return true if the wrapped failure is a KeyNotFoundException
   */
  public boolean getIsKeyNotFoundException()
  {
    // Only the direct cause is checked, not causes further down the chain.
    return getCause() instanceof KeyNotFoundException;
  }

  /**
   * @return true if the wrapped failure is a ValidationException
   */
  public boolean getIsValidationException()
  {
    // Only the direct cause is checked, as above.
    return getCause() instanceof blackboard.data.ValidationException;
  }

  /**
   * Throws this failure as the checked PersistenceException: the wrapped one itself, or a new one
   * wrapping this exception's cause.
   */
  public void convertToCheckedPE() throws PersistenceException
  {
    Throwable cause = getCause();
    if ( cause instanceof PersistenceException )
    {
      // The wrapped exception is rethrown unchanged, so callers still see its own subtype, such as
      // KeyNotFoundException.
      throw (PersistenceException) cause;
    }
    // With no cause, this exception becomes the cause so its stack trace is kept.
    throw new PersistenceException( getMessage(), cause == null ? this : cause );
  }
}
