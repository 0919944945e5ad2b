package blackboard.util.upload;

import java.io.File;

/**
 * A file received in an upload: the stored temporary file and the name the client gave it.
 */
public class FileUpload
{
  /**
   * Kept apart from the client's name, which is only what the client sent and may differ from the
   * stored file's name.
   */
  private final File _file;
  private final String _fileName;

  /**
   * @param file where the upload was stored
   * @param fileName the file's name on the client
   */
  public FileUpload(File file, String fileName)
  {
    _file = file;
    _fileName = fileName;
  }

  public File getFile()
  {
    return _file;
  }

  public String getFileName()
  {
    return _fileName;
  }
}
