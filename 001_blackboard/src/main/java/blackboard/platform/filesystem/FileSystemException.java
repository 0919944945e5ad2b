package blackboard.platform.filesystem;

import blackboard.platform.BbServiceException;

/**
 * Thrown by the file system service and its file managers when a directory or file cannot be
 * located, created or moved.
 */
public class FileSystemException extends BbServiceException
{
  /**
   * Fixed so serialized instances stay compatible; change it only when this class's serialized
   * fields change.
   */
  private static final long serialVersionUID = 1L;

  public FileSystemException()
  {
    super();
  }

  public FileSystemException(String message)
  {
    super(message);
  }

  public FileSystemException(Throwable cause)
  {
    super(cause);
  }

  public FileSystemException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
