package blackboard.platform.coursecontent;

import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.Id;

import java.io.File;

/**
 * One file change of an attempt submission: a file to add, a file that replaces an existing
 * attempt file, or an attempt file to remove.
 */
public class UploadAttemptFileDetails
{
  private Id _courseId;
  private File _file;
  private String _filename;
  private String _linkName;
  private AttemptFile.FileType _fileType;
  private AttemptFile _existingFile;
  private Id _removeFileId;
  /**
   * Adding is the default; setExistingFile turns it off when a file to replace is given.
   */
  private boolean _addFile = true;
  /**
   * Off by default, so the local file is kept unless a caller asks otherwise.
   */
  private boolean _deleteLocalFileWhenDone;

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  /**
   * @return the uploaded local file
   */
  public File getFile()
  {
    return _file;
  }

  public void setFile(File file)
  {
    _file = file;
  }

  public String getFilename()
  {
    return _filename;
  }

  public void setFilename(String filename)
  {
    _filename = filename;
  }

  public String getLinkName()
  {
    return _linkName;
  }

  public void setLinkName(String linkName)
  {
    _linkName = linkName;
  }

  /**
   * @return whose file it is (student, instructor comments, instructor notes)
   */
  public AttemptFile.FileType getFileType()
  {
    return _fileType;
  }

  public void setFileType(AttemptFile.FileType fileType)
  {
    _fileType = fileType;
  }

  /**
   * @return the attempt file replaced by the upload, when it is not added
   */
  public AttemptFile getExistingFile()
  {
    return _existingFile;
  }

  public void setExistingFile(AttemptFile existingFile)
  {
    _existingFile = existingFile;
    // Giving a file switches to replace mode and giving null switches back to add mode. A later
    // setAddFile call overrides this, so order matters.
    _addFile = existingFile == null;
  }

  /**
   * @return id of the attempt file to remove, or null
   */
  public Id getRemoveFileId()
  {
    return _removeFileId;
  }

  public void setRemoveFileId(Id removeFileId)
  {
    _removeFileId = removeFileId;
  }

  /**
   * @return true to add the file, false to replace {@link #getExistingFile()}
   */
  public boolean isAddFile()
  {
    return _addFile;
  }

  public void setAddFile(boolean addFile)
  {
    // Overrides whatever setExistingFile derived; whichever of the two runs last wins.
    _addFile = addFile;
  }

  /**
   * @return true when the local upload is temporary and is removed once saved
   */
  public boolean shouldManuallyDeleteLocalFileWhenDone()
  {
    return _deleteLocalFileWhenDone;
  }

  public void setManuallyDeleteLocalFileWhenDone(boolean delete)
  {
    _deleteLocalFileWhenDone = delete;
  }
}
