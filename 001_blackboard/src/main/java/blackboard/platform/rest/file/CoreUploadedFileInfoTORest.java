package blackboard.platform.rest.file;

import blackboard.platform.rest.documentation.BaseSelfDocumentingType;
import blackboard.platform.rest.util.RawText;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A file uploaded to the REST API: where the uploaded file waits (an encrypted temporary
 * location), the name to give it and, for types that need them, its mime type and whether it is a
 * media file.
 */
public abstract class CoreUploadedFileInfoTORest extends BaseSelfDocumentingType
{
  private static final long serialVersionUID = 1L;

  /**
   * Fields are protected so subclasses can set them directly; the getters leave null fields out of
   * the JSON.
   */
  protected RawText _fileLocation;
  protected RawText _fileName;
  protected String _mimeType;
  protected Boolean _isMedia;

  protected CoreUploadedFileInfoTORest()
  {
  }

  /**
   * Only the name is set here; the location stays null until internalSetFileLocation is called.
   */
  protected CoreUploadedFileInfoTORest( RawText fileName )
  {
    _fileName = fileName;
  }

  /**
   * @return the temporary location of the uploaded file
   */
  @JsonInclude( JsonInclude.Include.NON_NULL )
  public RawText getFileLocation()
  {
    return _fileLocation;
  }

  protected void internalSetFileLocation( RawText fileLocation )
  {
    _fileLocation = fileLocation;
  }

  /**
   * @return the name to give the file
   */
  @JsonInclude( JsonInclude.Include.NON_NULL )
  public RawText getFileName()
  {
    return _fileName;
  }

  protected void internalSetFileName( RawText fileName )
  {
    _fileName = fileName;
  }

  /**
   * @return whether this type needs the media data of the file (mime type and media flag)
   */
  @JsonIgnore
  public boolean areMediaFileDataRequired()
  {
    // Default for types without media: mime type and media flag may stay null. Types that need
    // them override this.
    return false;
  }

  @JsonInclude( JsonInclude.Include.NON_NULL )
  public String getMimeType()
  {
    return _mimeType;
  }

  public void setMimeType( String mimeType )
  {
    _mimeType = mimeType;
  }

  /**
   * @return whether the file is a media file (image, audio or video); null when not known
   */
  @JsonInclude( JsonInclude.Include.NON_NULL )
  public Boolean getIsMedia()
  {
    return _isMedia;
  }

  public void setIsMedia( Boolean isMedia )
  {
    _isMedia = isMedia;
  }
}
