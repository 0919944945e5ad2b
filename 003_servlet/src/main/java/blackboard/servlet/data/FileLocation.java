package blackboard.servlet.data;

import blackboard.platform.filesystem.Location;
import blackboard.platform.filesystem.MultipartRequest;

/**
 * Where the files embedded in a text box's content are kept. Subclasses give the folder for one
 * kind of owner (a content item, the user's session...); the text box name and the multipart
 * request that carried the files tell which uploaded files belong to the text.
 */
public abstract class FileLocation implements Location
{
  /**
   * Both are null until the setters are called.
   */
  private String _textboxName;
  private MultipartRequest _multipartRequest;

  /**
   * @return the name of the text box whose embedded files are processed
   */
  public String getTextboxName()
  {
    return _textboxName;
  }

  public void setTextboxName(String textboxName)
  {
    _textboxName = textboxName;
  }

  /**
   * @return the multipart request that carried the uploaded files, or null
   */
  public MultipartRequest getMultipartRequest()
  {
    return _multipartRequest;
  }

  public void setMultipartRequest(MultipartRequest multipartRequest)
  {
    _multipartRequest = multipartRequest;
  }

  /**
   * These defaults suit owners whose files live outside the private document store.
   * TempFileLocation overrides the two private-document flags.
   */
  @Override
  public boolean getUsesPrivateDocumentsForEmbeddedFiles()
  {
    return false;
  }

  @Override
  public boolean getSaveAsArtifact()
  {
    return false;
  }

  @Override
  public boolean useCSLocationForPrivateDocuments()
  {
    return false;
  }

  @Override
  public boolean useMathImageDir()
  {
    return false;
  }
}
