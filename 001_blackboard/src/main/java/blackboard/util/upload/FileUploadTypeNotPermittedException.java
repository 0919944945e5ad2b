package blackboard.util.upload;

import java.io.IOException;

/**
 * Thrown when an uploaded file's type (extension or MIME type) may not be stored.
 */
public class FileUploadTypeNotPermittedException extends IOException
{
  private static final long serialVersionUID = 1L;

  private final String _fileName;

  /**
   * As an IOException, a refused type reaches the same handlers as other upload I/O failures.
   */
  public FileUploadTypeNotPermittedException(String message, String fileName)
  {
    super(message);
    _fileName = fileName;
  }

  /**
   * @return an exception for the refused file
   */
  public static FileUploadTypeNotPermittedException create(String fileName)
  {
    // The name goes into both the message and the field, so handlers can show it without parsing
    // the message.
    return new FileUploadTypeNotPermittedException("Files of this type may not be uploaded: " + fileName, fileName);
  }

  /**
   * @return the name of the refused file
   */
  public String getFileName()
  {
    return _fileName;
  }
}
