package blackboard.platform.rest.content;

/**
 * Thrown by content handler providers and content details when a content item cannot be created,
 * validated, updated or deleted; its {@link ExceptionType} tells the REST layer which kind of error
 * to report.
 */
public class ContentHandlerException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * The kind of failure.
   */
  public enum ExceptionType
  {
    /** The content failed validation (bad location, bad values). */
    ValidationError,
    /** Loading or saving the content failed. */
    PersistenceError,
    /** The current user is not entitled to the operation. */
    NotEntitled,
    /** The operation is not supported in Ultra courses. */
    NoUltraSupport
  }

  /**
   * Not checked for null; getExceptionType hands back whatever was passed.
   */
  private final ExceptionType _exceptionType;

  public ContentHandlerException( String message, ExceptionType exceptionType )
  {
    super( message );
    _exceptionType = exceptionType;
  }

  /**
   * Keeps the underlying failure as the cause, for example a persistence error behind
   * PersistenceError.
   */
  public ContentHandlerException( String message, Throwable cause, ExceptionType exceptionType )
  {
    super( message, cause );
    _exceptionType = exceptionType;
  }

  /**
   * @return the kind of failure
   */
  public ExceptionType getExceptionType()
  {
    return _exceptionType;
  }
}
