package blackboard.platform.filesystem.manager;

import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.gradebook2.AttemptFileType;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.util.FileUtilEx;
import blackboard.util.URLUTF8Encoder;

import java.io.File;

/**
 * The GradebookFileManager will create and return a File object to all the directories within the Gradebook.
 */
@PublicAPI
public class GradebookFileManager extends AbstractFileManager
{

  /**
   * Returns the web location to the gradebook folder
   * 
   * @param crsId
   *          The Course for which the web path for the gradebook folder is generated.
   * @return The location of the gradebook folder
   * @exception FileSystemException
   *              thrown if there is an error while creating the directory.
   */
  public String getWebContentDirectory(Id crsId) throws FileSystemException
  {
    // Builds "<course web root>gradebook/". The course web root is appended as returned, so it has
    // to end with a separator for the result to be well formed.
    StringBuilder webContentDir = new StringBuilder();

    webContentDir.append(getCourseFileManager().getWebRootDirectory(crsId));

    webContentDir.append("gradebook");
    webContentDir.append('/');

    return webContentDir.toString();
  }

  /**
   * Gets the gradebook content directory.
   * 
   * @param crsId
   *          The Course for which the web path for the gradebook folder is generated.
   * @param contentId
   *          the content id for content in the gradebook, this is used as the directory name under the gradebook folder
   * @return The location of the gradebook folder
   * @exception FileSystemException
   *              thrown if there is an error while creating the directory.
   */
  public String getWebContentDirectory(Id crsId, Id contentId) throws FileSystemException
  {

    StringBuilder sb = new StringBuilder();

    // Yields "<course web root>gradebook/<contentId>/". contentId must not be null, because
    // toExternalString() is called on it directly.
    sb.append(getWebContentDirectory(crsId)).append(contentId.toExternalString()).append('/');
    return sb.toString();
  }

  /**
   * Retrieves the top level gradebook directory. The name of the course directory is converted to the internal name.
   * 
   * @param courseId
   *          Course ID object
   * @exception FileSystemException
   *              thrown if there is an error while retrieving the directory
   */
  public File getGradebookDirectory(Id courseId) throws FileSystemException
  {
    // A null or unset course id is rejected here so that no path is built from an empty id. The
    // overloads below that take an attempt id rely on this check.
    if (courseId == null || !courseId.isSet())
    {
      throw new FileSystemException("Invalid Course Id:" + courseId);
    }
    return new File(getCourseFileManager().getRootDirectory(courseId), "gradebook");
  }

  /**
   * Retrieves an attempt's gradebook file directory.
   * 
   * @param courseId
   *          Course ID object
   * @param attemptId
   *          Attempt ID object
   * @exception FileSystemException
   *              thrown if there is an error while retrieving the directory
   */
  public File getGradebookDirectory(Id courseId, Id attemptId) throws FileSystemException
  {
    // The attempt id is checked before the course id, so when both are invalid the error message
    // names the attempt.
    if (attemptId == null || !attemptId.isSet())
    {
      throw new FileSystemException("Invalid Attempt Id:" + attemptId);
    }
    // The attempt folder is named by the external form of the attempt id, directly under "<course
    // root>/gradebook".
    return new File(getGradebookDirectory(courseId), attemptId.toExternalString());
  }

  /**
   * Retrieves an attempt's instructor file directory.
   * 
   * @param courseId
   *          Course ID object
   * @param attemptId
   *          Attempt ID object
   * @param fileGuid
   *          Unique file name used to be guarantee uniqe file name during move operations
   * @exception FileSystemException
   *              thrown if there is an error while retrieving the directory
   */
  public File getGradebookInstructorDirectory(Id courseId, Id attemptId, String fileGuid) throws FileSystemException
  {
    // An empty GUID would collapse the path to "instructor/", which all files of the attempt would
    // then share. The GUID is what keeps each file's folder distinct.
    if (fileGuid == null || fileGuid.length() == 0)
    {
      throw new FileSystemException("Invalid File GUID:" + fileGuid);
    }
    // The name uses the platform separator, and File accepts this nested relative child. Example:
    // "instructor/abc/" under "<course>/gradebook/<attemptId>".
    String localDirName = "instructor" + File.separatorChar + fileGuid + File.separatorChar;
    return new File(getGradebookDirectory(courseId, attemptId), localDirName);
  }

  /**
   * Retrieves an attempt's student file directory.
   * 
   * @param courseId
   *          Course ID object
   * @param attemptId
   *          Attempt ID object
   * @param fileGuid
   *          Unique file name used to be guarantee uniqe file name during move operations
   * @exception FileSystemException
   *              thrown if there is an error while retrieving the directory
   */
  public File getGradebookStudentDirectory(Id courseId, Id attemptId, String fileGuid) throws FileSystemException
  {
    // Same rule as the instructor directory: a null or empty GUID is rejected so that each file
    // keeps its own folder.
    if (fileGuid == null || fileGuid.length() == 0)
    {
      throw new FileSystemException("Invalid File GUID:" + fileGuid);
    }
    String localDirName = "student" + File.separatorChar + fileGuid + File.separatorChar;
    return new File(getGradebookDirectory(courseId, attemptId), localDirName);
  }

  /**
   * 
   * Gets the web attempt directory.
   * 
   * @param courseId
   * @param attemptId
   * @param fileType
   * @return
   * @throws FileSystemException
   */
  public String getWebAttemptDirectory(Id courseId, Id attemptId, AttemptFileType fileType) throws FileSystemException
  {
    // attemptId and fileType must be non-null, since neither is checked before use.
    String strAttemptFolder = attemptId.toExternalString();

    // Group attempts live under an extra "grp/" level, so a group attempt and a user attempt never
    // share a folder.
    if (GroupAttempt.DATA_TYPE.equals(attemptId.getDataType()))
    {
      strAttemptFolder = "grp/" + attemptId.toExternalString();
    }

    return _getWebAttemptDirectory(courseId, strAttemptFolder, fileType.getFolderName());
  }

  /**
   * Combines the course web root, the attempt folder name and the file type folder name into a web directory.
   * 
   * @param courseId
   * @param attemptId
   * @param attemptFolderName
   * @return the attempt directory under the course web root folder
   * @throws FileSystemException
   */
  private String _getWebAttemptDirectory(Id courseId, String attemptId, String attemptFolderName) throws FileSystemException
  {
    // Web paths always use '/', whatever the platform. Example: "<web
    // root>attempt/grp/<id>/<folder>/".
    String strWebAttemptDir = new StringBuilder().append(getCourseFileManager().getWebRootDirectory(courseId)).append("attempt").append('/').append(attemptId).append('/')
        .append(attemptFolderName).append('/').toString();

    return strWebAttemptDir;
  }

  /**
   * Same layout as the Id overload, but the course is given by its string identifier. No checked
   * exception is declared; callers wrap it instead.
   */
  private String _getWebAttemptDirectory(String courseId, String attemptId, String attemptFolderName)
  {
    String strWebAttemptDir = new StringBuilder().append(getCourseFileManager().getWebRootDirectory(courseId)).append("attempt").append('/').append(attemptId).append('/')
        .append(attemptFolderName).append('/').toString();

    return strWebAttemptDir;
  }

  /**
   * 
   * Gets the web attempt directory.
   * 
   * @param courseId
   * @param attemptId
   * @param fileType
   * @return
   * @throws FileSystemException
   */
  public String getWebAttemptDirectory(Id courseId, Id attemptId, AttemptFile.FileType fileType) throws FileSystemException
  {
    String strAttemptFolder = attemptId.toExternalString();

    // The group prefix is added here. The String overload called next adds no prefix of its own,
    // so this step must stay in place.
    if (GroupAttempt.DATA_TYPE.equals(attemptId.getDataType()))
    {
      strAttemptFolder = "grp/" + attemptId.toExternalString();
    }

    return getWebAttemptDirectory(courseId, strAttemptFolder, fileType);
  }

  /**
   * @param courseId
   * @param attemptId
   * @param fileType
   * @param fileName file name inside the attemptId directory.
   * @return
   * @throws FileSystemException
   */
  public String getWebAttemptFilePath(Id courseId, Id attemptId, AttemptFile.FileType fileType, String fileName) throws FileSystemException
  {
    String strPath = getWebAttemptDirectory(courseId, attemptId, fileType);

    // Only the file name is URL-encoded; the directory part is used as built.
    String encodedFileName = URLUTF8Encoder.encode(fileName);

    return strPath + encodedFileName;
  }

  /**
   * 
   * Gets the web attempt directory.
   * 
   * @param crsId
   * @param attemptId
   * @param fileType
   * @return
   * @throws FileSystemException
   */
  public String getWebAttemptDirectory(Id crsId, String attemptId, AttemptFile.FileType fileType) throws FileSystemException
  {
    try
    {
      // The Id is resolved to the course's string identifier. Any failure, including a missing
      // course, is rethrown as a FileSystemException with a localized message.
      return getWebAttemptDirectory(getCourseObject(crsId).getCourseId(), attemptId, fileType);
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.attempt");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Gets the web attempt directory.
   * 
   * @param courseId
   *          (external String)
   * @param attemptId
   *          (external String)
   * @param fileType
   *          file type
   * @return String
   * @throws FileSystemException
   *           exception
   */
  public String getWebAttemptDirectory(String courseId, String attemptId, AttemptFile.FileType fileType) throws FileSystemException
  {
    try
    {
      // A null or unrecognised file type falls back to the student folder "s". Comments go to "c"
      // and notes to "n". The File-based getAttemptDirectory(String, ...) uses the same letters,
      // so the two must be kept in step.
      String typeDir = "s";
      if (fileType == AttemptFile.FileType.STUDENT)
      {
        typeDir = "s";
      }
      else if (fileType == AttemptFile.FileType.INSTRUCTOR_COMMENTS)
      {
        typeDir = "c";
      }
      else if (fileType == AttemptFile.FileType.INSTRUCTOR_NOTES)
      {
        typeDir = "n";
      }

      // attemptId is used exactly as given. A group attempt has to arrive already carrying its
      // "grp/" prefix.
      String strWebAttemptDir = _getWebAttemptDirectory(courseId, attemptId, typeDir);

      return strWebAttemptDir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.attempt");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Retrieves an attempt's file directory.
   * 
   * @param courseId
   *          Course ID object
   * @param attemptId
   *          Attempt ID object
   * @param fileType
   *          File type providing the folder name
   * @exception FileSystemException
   *              thrown if there is an error while retrieving the directory
   */
  public File getAttemptDirectory(Id courseId, Id attemptId, AttemptFileType fileType) throws FileSystemException
  {
    String strAttemptFolder = attemptId.toExternalString();
    // Here the calls run in the reverse order from the web variant, so a null data type throws a
    // NullPointerException. That exception is wrapped below.
    if (attemptId.getDataType().equals(GroupAttempt.DATA_TYPE))
    {
      strAttemptFolder = "grp" + File.separatorChar + attemptId.toExternalString();
    }
    // This is a relative path with platform separators, resolved against the course's file system
    // root. Example: "attempt/<id>/<folder>/".
    String strAttemptDir = new StringBuilder().append("attempt").append(File.separatorChar).append(strAttemptFolder).append(File.separatorChar).append(fileType.getFolderName())
        .append(File.separatorChar).toString();

    try
    {
      return new File(getCourseFileManager().getRootDirectory(courseId), strAttemptDir);
    }
    catch (Exception e)
    {
      throw new FileSystemException(e);
    }
  }

  /**
   * Retrieves an attempt's file directory.
   * 
   * @param courseId
   *          Course ID object
   * @param attemptId
   *          Attempt ID object
   * @param fileType
   *          File type
   * @exception FileSystemException
   *              thrown if there is an error while retrieving the directory
   */
  public File getAttemptDirectory(Id courseId, Id attemptId, AttemptFile.FileType fileType) throws FileSystemException
  {
    try
    {
      // The Course is loaded only to obtain its string identifier for the overload that takes a
      // String.
      return getAttemptDirectory(getCourseObject(courseId), attemptId, fileType);
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.attempt");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Retrieves an attempt's file directory.
   * 
   * @param crs
   *          Course.data object
   * @param attemptId
   *          Attempt ID object
   * @param fileType
   *          File type
   * @exception FileSystemException
   *              thrown if there is an error while retrieving the directory
   */
  public File getAttemptDirectory(Course crs, Id attemptId, AttemptFile.FileType fileType) throws FileSystemException
  {
    return getAttemptDirectory(crs.getCourseId(), attemptId, fileType);
  }

  /**
   * Retrieves an attempt's file directory.
   * 
   * @param courseId
   *          Course identifier
   * @param attemptId
   *          Attempt ID object
   * @param fileType
   *          File type
   * @exception FileSystemException
   *              thrown if there is an error while retrieving the directory
   */
  public File getAttemptDirectory(String courseId, Id attemptId, AttemptFile.FileType fileType) throws FileSystemException
  {
    try
    {
      // These type letters must stay identical to those in getWebAttemptDirectory(String, String,
      // ...) so that web paths and file paths refer to the same folder.
      String typeDir = "s";
      if (fileType == AttemptFile.FileType.STUDENT)
      {
        typeDir = "s";
      }
      else if (fileType == AttemptFile.FileType.INSTRUCTOR_COMMENTS)
      {
        typeDir = "c";
      }
      else if (fileType == AttemptFile.FileType.INSTRUCTOR_NOTES)
      {
        typeDir = "n";
      }
      String strAttemptFolder = attemptId.toExternalString();
      // The group prefix is applied in the same way as in the other attempt directory builders.
      if (attemptId.getDataType().equals(GroupAttempt.DATA_TYPE))
      {
        strAttemptFolder = "grp" + File.separatorChar + attemptId.toExternalString();
      }
      String strAttemptDir = new StringBuilder().append("attempt").append(File.separatorChar).append(strAttemptFolder).append(File.separatorChar).append(typeDir)
          .append(File.separatorChar).toString();

      return new File(getCourseFileManager().getRootDirectory(courseId), strAttemptDir);
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.attempt");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Gets the gradebook "cache" directory for the passsed in course.
   * @param courseId Course id
   * @return File path to the gradebook "cache" directory 
   */
  public File getCacheDirectory(Id courseId)
  {
    try
    {
      // The directory is created on every call. The checked exception is rethrown unchecked,
      // because this method declares none.
      File cacheDir = new File(getGradebookDirectory(courseId), "cache");
      FileUtilEx.mkdirs(cacheDir);
      return cacheDir;
    }
    catch (FileSystemException e)
    {
      throw new RuntimeException(e);
    }
  }

}
