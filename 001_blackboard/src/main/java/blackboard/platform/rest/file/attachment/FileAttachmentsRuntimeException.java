package blackboard.platform.rest.file.attachment;

/**
 * Saving, moving or deleting the files attached to an item failed.
 */
public class FileAttachmentsRuntimeException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Keeps the cause so the exception of the failing file operation is not lost.
   */
  public FileAttachmentsRuntimeException( String message, Throwable cause )
  {
    super( message, cause );
  }
}
