package blackboard.platform.contentsystem.manager;

import blackboard.platform.filesystem.FileSystemException;

import java.io.File;
import java.util.List;

/**
 * Extended write operations from the job file system into the content system, plus course root
 * path lookup. Every write returns a list of path strings, and the duplicate file handling setting
 * decides what happens on a name conflict.
 */
public interface IDocumentManagerEx
{
  /**
   * write a file from job file system to the specified CS directory
   *
   * @param localFile - file in job file system
   * @param directory - CS directory
   * @param name
   * @param duplicateFileHandling
   *          - handling for a conflict
   * @return list of String
   * @throws FileSystemException
   */
  public List<String> writeToContentSystem(File localFile, String directory,
                                           String name, IDocumentManager.DuplicateFileHandling duplicateFileHandling)
      throws FileSystemException;

  /**
   * write a file reference from job file system to the specified CS directory
   *
   * @param localFile - file in job file system
   * @param directory - CS directory
   * @param name
   * @param duplicateFileHandling
   *          - handling for a conflict
   * @return list of String
   * @throws FileSystemException
   */
  public List<String> writeReferenceToContentSystem(File localFile, String directory,
                                           String name, IDocumentManager.DuplicateFileHandling duplicateFileHandling)
      throws FileSystemException;

  /**
   * move/copy a file from "reference path" to the specified CS directory
   *
   * @param sourcePath - file reference
   * @param directory - CS directory
   * @param name
   * @param duplicateFileHandling
   *          - handling for a conflict
   * @return list of String
   * @throws FileSystemException
   */
  public List<String> writeToContentSystem(String sourcePath, String directory,
                                           String name, IDocumentManager.DuplicateFileHandling duplicateFileHandling)
      throws FileSystemException;

  /**
   * Returns the root directory path of a course.
   *
   * @param courseId
   * @return String
   */
  public String getCourseRootDirectoryPath(String courseId);

}
