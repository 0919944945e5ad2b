package blackboard.platform.filesystem;

/**
 * Thrown when a local file is to be stored in a content area whose file storage is disabled. Carries
 * the path of that area, which may be null when it is not known.
 */
public class DisabledContentAreaFileSystemException extends FileSystemException
{
  private static final long serialVersionUID = 1L;

  private final String _path;

  public DisabledContentAreaFileSystemException(String message, String path)
  {
    super(message);
    // Kept as given; null is allowed when the area is not known.
    _path = path;
  }

  /**
   * @return the path of the disabled content area, or null
   */
  public String getPath()
  {
    return _path;
  }
}
