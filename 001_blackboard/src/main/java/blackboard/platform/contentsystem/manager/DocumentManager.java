package blackboard.platform.contentsystem.manager;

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
}
