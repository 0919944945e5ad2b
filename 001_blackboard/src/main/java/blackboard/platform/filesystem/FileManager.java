package blackboard.platform.filesystem;

import blackboard.persist.Id;

import java.io.File;

/**
 * Manages the part of the file structure that belongs to one data type; registered with the
 * {@link FileSystemService} for that type.
 */
public interface FileManager
{
  /**
   * @param id id of the owning object
   * @return the local directory holding the object's files
   */
  File getRootDirectory(Id id) throws FileSystemException;

  /**
   * @param id id of the owning object
   * @return the web path of the object's files, with a trailing slash
   */
  String getWebRootDirectory(Id id) throws FileSystemException;
}
