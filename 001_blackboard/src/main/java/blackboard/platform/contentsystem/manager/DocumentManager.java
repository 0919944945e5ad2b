package blackboard.platform.contentsystem.manager;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.filesystem.FileSystemException;

/**
 * The content system's document manager for paths anywhere in the content system.
 */
public interface DocumentManager extends IDocumentManager
{
  /**
   * @param path path of a folder
   * @return the folder
   * @throws FileSystemException if there is no readable folder at the path
   */
  ResourceFolder loadFolder(String path) throws FileSystemException;

  /**
   * @param parentPath path of the parent folder
   * @param name name of the new folder
   * @return the created folder
   * @throws FileSystemException if the folder cannot be created
   */
  ResourceFolder createFolder(String parentPath, String name) throws FileSystemException;

  /**
   * @param location path of a resource
   * @return the web URL the resource is served under
   */
  String getResourceUrl(String location);

  /**
   * @param path path of a file
   * @return the file
   * @throws KeyNotFoundException if there is no file at the path
   */
  ResourceFile loadFile(String path) throws KeyNotFoundException, PersistenceException;

  /**
   * @param permanentId permanent id (or path) of a file or folder
   * @return the resource
   * @throws KeyNotFoundException if there is no such resource
   */
  Resource loadResource(String permanentId) throws KeyNotFoundException, PersistenceException;

  /**
   * Removes the resource at the path, with everything a folder holds.
   *
   * @param path path of a file or folder
   * @throws KeyNotFoundException if there is nothing at the path
   */
  void remove(String path) throws KeyNotFoundException, PersistenceException;
}
