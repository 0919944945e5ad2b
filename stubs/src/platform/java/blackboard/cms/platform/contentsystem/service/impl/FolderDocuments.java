package blackboard.cms.platform.contentsystem.service.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.CSResourceLinkDAO;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.filesystem.FileSystemException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;

/**
 * Part of the content-system stand-in (see {@link ContentSystemServiceImpl}): the operations of the
 * document managers (DocumentManager, DocumentManagerEx, PrivateDocumentManager) that the platform
 * calls, over the folder store. The private document manager keeps its files under /internal.
 */
final class FolderDocuments
{
  private static final String WEBDAV_PATH = "/bbcswebdav";

  private final FolderStore _store;
  private final boolean _private;
  private final CSResourceLinkDAO _links = new CSResourceLinkDAO();

  FolderDocuments(FolderStore store, boolean privateDocuments)
  {
    _store = store;
    _private = privateDocuments;
  }

  private String folder(String directory)
  {
    String dir = FolderStore.normalize(directory);
    if (_private && !dir.equals("/internal") && !dir.startsWith("/internal/"))
    {
      dir = "/internal" + dir;
    }
    return dir;
  }

  /** DocumentManager: the web path the resource is served under. */
  String getResourceUrl(String location)
  {
    return WEBDAV_PATH + FolderStore.normalize(location);
  }

  /** IDocumentManagerEx: the folder of a course's files. */
  String getCourseRootDirectoryPath(String courseId)
  {
    return folder("/courses/" + courseId);
  }

  /** IDocumentManagerEx: stores a local file in an existing folder, or a local folder with all it holds. */
  List<String> writeToContentSystem(File localFile, String directory, String name,
                                    IDocumentManager.DuplicateFileHandling handling) throws FileSystemException
  {
    return Collections.singletonList(_store.store(localFile, folder(directory), name, handling, false));
  }

  /** IDocumentManagerEx: stores a resource of the store (or a local file) in an existing folder. */
  List<String> writeToContentSystem(String sourcePath, String directory, String name,
                                    IDocumentManager.DuplicateFileHandling handling) throws FileSystemException
  {
    return Collections.singletonList(_store.store(source(sourcePath), folder(directory), name, handling, false));
  }

  /** DocumentManagerEx: stores a local file, creating missing folders. */
  List<String> writeToContentSystemAndCreateParentFolderIfNotExist(File localFile, String directory, String name,
                                                                   IDocumentManager.DuplicateFileHandling handling)
      throws FileSystemException, PersistenceException
  {
    return Collections.singletonList(_store.store(localFile, folder(directory), name, handling, true));
  }

  /** DocumentManagerEx: copies a resource of the store (or a local file), creating missing folders. */
  List<String> writeToContentSystemAndCreateParentFolderIfNotExist(String sourcePath, String targetPath, String name,
                                                                   IDocumentManager.DuplicateFileHandling handling)
      throws FileSystemException, PersistenceException
  {
    return Collections.singletonList(_store.store(source(sourcePath), folder(targetPath), name, handling, true));
  }

  /** A store path when the store has it, else a local file path. */
  private File source(String sourcePath) throws FileSystemException
  {
    File inStore = _store.fileOf(sourcePath);
    if (inStore.isFile())
    {
      return inStore;
    }
    File local = new File(sourcePath);
    if (local.isFile())
    {
      return local;
    }
    throw new FileSystemException("No such resource or file: " + sourcePath);
  }

  /** DocumentManagerEx: the calls of one request look resource ids up in a cached index. */
  void enableRequestCache()
  {
    _store.enableRequestCache();
  }

  /** DocumentManagerEx: the course's folder, created (with its parents) when missing. */
  ResourceFolder findOrCreateCourseHomeDirectory(Course course) throws FileSystemException
  {
    String dir = getCourseRootDirectoryPath(course.getCourseId());
    _store.createFolders(dir);
    try
    {
      return FolderResource.load(_store, dir);
    }
    catch (KeyNotFoundException e)
    {
      throw new FileSystemException("Cannot create the course folder " + dir, e);
    }
  }

  /**
   * DocumentManagerEx: the resource at a path that a write returned.
   *
   * @return null when nothing is stored there
   */
  Resource getDocument(String sourceFileName)
  {
    try
    {
      return FolderResource.load(_store, folder(sourceFileName));
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /**
   * DocumentManager and PrivateDocumentManager: the folder at the path. The document manager
   * reports a missing folder with FileSystemException, the private one with KeyNotFoundException.
   */
  ResourceFolder loadFolder(String path) throws FileSystemException, KeyNotFoundException
  {
    FolderResource folder;
    try
    {
      folder = FolderResource.load(_store, folder(path));
    }
    catch (KeyNotFoundException e)
    {
      if (_private)
      {
        throw e;
      }
      throw new FileSystemException("No content system folder at " + path, e);
    }
    if (folder.getType() != Resource.Type.FOLDER)
    {
      if (_private)
      {
        throw new KeyNotFoundException("Not a folder: " + folder.getLocation());
      }
      throw new FileSystemException("Not a folder: " + folder.getLocation());
    }
    return folder;
  }

  /** DocumentManager and PrivateDocumentManager: the file at the path. */
  ResourceFile loadFile(String path) throws KeyNotFoundException, PersistenceException
  {
    FolderResource file = FolderResource.load(_store, folder(path));
    if (file.getType() != Resource.Type.FILE)
    {
      throw new KeyNotFoundException("Not a file: " + file.getLocation());
    }
    return file;
  }

  /** DocumentManager and PrivateDocumentManager: the resource with the permanent id, or at the path. */
  Resource loadResource(String permanentIdOrPath) throws KeyNotFoundException, PersistenceException
  {
    String location = _store.locationOf(permanentIdOrPath);
    return FolderResource.load(_store, location != null ? location : folder(permanentIdOrPath));
  }

  /**
   * PrivateDocumentManager: the resource at the path within the course's folder ("" is the folder
   * itself), or null for "/".
   */
  Resource loadResource(Course course, String path) throws KeyNotFoundException, PersistenceException
  {
    if ("/".equals(path))
    {
      return null;
    }
    return FolderResource.load(_store, inCourse(course, path));
  }

  /** PrivateDocumentManager: the folder at the path within the course's folder, created (with its parents) when missing. */
  ResourceFolder createFolder(Course course, String path) throws KeyNotFoundException, PersistenceException
  {
    String dir = inCourse(course, path);
    try
    {
      _store.createFolders(dir);
      return loadFolder(dir);
    }
    catch (FileSystemException e)
    {
      throw new PersistenceException("Cannot create the folder " + dir, e);
    }
  }

  /** PrivateDocumentManager: the folder at the path within the course's folder. */
  ResourceFolder loadFolder(Course course, String path) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      return loadFolder(inCourse(course, path));
    }
    catch (FileSystemException e)
    {
      throw new PersistenceException("Cannot load the folder " + path, e);
    }
  }

  /** PrivateDocumentManager: whether a file or folder is stored at the path within the course's folder. */
  boolean resourceExists(Course course, String path) throws PersistenceException
  {
    try
    {
      FolderResource.load(_store, inCourse(course, path));
      return true;
    }
    catch (KeyNotFoundException e)
    {
      return false;
    }
  }

  /** DocumentManager: removes the file or folder at the path, with all it holds. */
  void remove(String path) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      if (!_store.remove(folder(path)))
      {
        throw new KeyNotFoundException("No content system resource at " + path);
      }
    }
    catch (FileSystemException e)
    {
      throw new PersistenceException("Cannot remove " + path, e);
    }
  }

  /**
   * PrivateDocumentManager: removes the file or folder at the path within the course's folder, with
   * all it holds.
   */
  void removeResource(Course course, String resourceUrl) throws KeyNotFoundException, PersistenceException
  {
    remove(inCourse(course, resourceUrl));
  }

  /**
   * PrivateDocumentManager: copies the file or folder at the path, with all a folder holds, into the
   * target folder.
   */
  void copyResources(String sourcePath, String targetPath, IDocumentManager.DuplicateFileHandling handling)
      throws PersistenceException
  {
    try
    {
      File source = _store.fileOf(folder(sourcePath));
      if (!source.exists())
      {
        throw new KeyNotFoundException("No content system resource at " + sourcePath);
      }
      _store.store(source, folder(targetPath), null, handling, true);
    }
    catch (FileSystemException e)
    {
      throw new PersistenceException("Cannot copy " + sourcePath + " to " + targetPath, e);
    }
  }

  /**
   * DocumentManagerEx: moves the file or folder into the target folder; it keeps its permanent id.
   * The store moves folders with all they hold, whether recursively or not.
   */
  void move(String sourcePath, String targetPath, IDocumentManager.DuplicateFileHandling duplicateFileHandling,
            boolean recursively, boolean createParents) throws KeyNotFoundException, PersistenceException
  {
    FolderResource source = FolderResource.load(_store, folder(sourcePath));
    try
    {
      _store.move(source.getLocation(), folder(targetPath), duplicateFileHandling, createParents);
    }
    catch (FileSystemException e)
    {
      throw new PersistenceException("Cannot move " + sourcePath + " to " + targetPath, e);
    }
  }

  /** PrivateDocumentManager: writes the stream to the path, creating missing folders. */
  ResourceFile createFile(String path, InputStream is, IDocumentManager.DuplicateFileHandling handling)
      throws KeyNotFoundException, PersistenceException
  {
    String location = FolderStore.normalize(folder(path));
    int slash = location.lastIndexOf('/');
    return write(is, location.substring(0, slash), location.substring(slash + 1), handling);
  }

  /**
   * PrivateDocumentManager: writes the stream as the file of a folder of the course (the location
   * is taken under the course's folder) and, for a valid parent id, links the parent to the file.
   */
  ResourceFile createFile(Course course, String resourceLocation, String fileName, InputStream is,
                          IDocumentManager.DuplicateFileHandling handling, Id sourceResourceId)
      throws KeyNotFoundException, PersistenceException
  {
    ResourceFile file = write(is, inCourse(course, resourceLocation), fileName, handling);
    link(course, sourceResourceId, file);
    return file;
  }

  /**
   * PrivateDocumentManager: moves a stored file into a folder of the course under the name and,
   * for a valid parent id, links the parent to the file.
   */
  ResourceFile moveFile(Course course, String resourceLocation, String fileName, ResourceFile file,
                        IDocumentManager.DuplicateFileHandling handling, Id sourceResourceId)
      throws KeyNotFoundException, PersistenceException
  {
    FolderResource source = FolderResource.load(_store, file.getLocation());
    String dir = inCourse(course, resourceLocation);
    ResourceFile moved;
    try
    {
      String location = _store.move(source.getLocation(), dir, handling, true);
      String name = fileName == null || fileName.isEmpty() ? source.getBaseName() : fileName;
      if (!location.endsWith("/" + name))
      {
        location = _store.rename(location, name, handling);
      }
      moved = (ResourceFile) FolderResource.load(_store, location);
    }
    catch (FileSystemException e)
    {
      throw new PersistenceException("Cannot move " + file.getLocation() + " to " + dir, e);
    }
    link(course, sourceResourceId, moved);
    return moved;
  }

  /**
   * The folder of a location in the course: a path already in the course's folder (public or, for
   * private documents, under /internal) stays there; any other path is taken relative to the
   * course's folder.
   */
  private String inCourse(Course course, String resourceLocation)
  {
    String root = getCourseRootDirectoryPath(course.getCourseId());
    String publicRoot = FolderStore.normalize("/courses/" + course.getCourseId());
    String loc = resourceLocation == null ? "" : resourceLocation.replace('\\', '/').trim();
    String path = FolderStore.normalize(loc);
    if (path.equals(root) || path.startsWith(root + "/") || path.equals(publicRoot) || path.startsWith(publicRoot + "/"))
    {
      return folder(path);
    }
    while (loc.startsWith("/"))
    {
      loc = loc.substring(1);
    }
    return FolderStore.normalize(loc.isEmpty() ? root : root + "/" + loc);
  }

  private ResourceFile write(InputStream is, String directory, String name, IDocumentManager.DuplicateFileHandling handling)
      throws PersistenceException
  {
    File temp = null;
    try
    {
      temp = File.createTempFile("cs-upload", ".tmp");
      Files.copy(is, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
      String location = _store.store(temp, folder(directory), name, handling, true);
      return (ResourceFile) FolderResource.load(_store, location);
    }
    catch (IOException | FileSystemException e)
    {
      throw new PersistenceException("Cannot write " + name + " to " + directory, e);
    }
    finally
    {
      if (temp != null)
      {
        temp.delete();
      }
    }
  }

  /** Records that the parent (a course object) uses the file, once. */
  private void link(Course course, Id parentId, ResourceFile file)
  {
    if (!Id.isValid(parentId) || file.getPermanentId() == null)
    {
      return;
    }
    for (CSResourceLink l : _links.loadByCourseIdAndParentId(course.getId(), parentId))
    {
      if (file.getPermanentId().equals(l.getResourceId()))
      {
        return;
      }
    }
    CSResourceLink link = new CSResourceLink();
    link.setCourseId(course.getId());
    link.setParentId(parentId);
    link.setResourceId(file.getPermanentId());
    link.setStorageType(_private ? CSResourceLink.StorageType.PRIVATE : CSResourceLink.StorageType.PUBLIC);
    _links.persist(link);
  }
}
