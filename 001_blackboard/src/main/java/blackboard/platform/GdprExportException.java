package blackboard.platform;

/**
 * A GdprExporter should throw an Exception in the event
 * of an error.
 */
public class GdprExportException extends Exception
{
  
  /**
   * Constructor.
   * @param nestedException the cause
   */
  public GdprExportException(Throwable nestedException)
  {
    // Keeps the underlying failure as the cause, preserving its stack trace.
    super(nestedException);
  }
  
  /**
   * Constructor.
   * @param message the error message
   */
  public GdprExportException(String message)
  {
    super(message);
  }
}
