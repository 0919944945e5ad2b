package blackboard.platform.contentsystem.manager;

import blackboard.data.BbFile;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.security.AccessException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Document Content Manager APIs that support Course Content Storage Tasks
 */
public interface DocumentManagerEx extends DocumentManager, IDocumentManagerEx
{
  /**
   * Sets how far getDocumentListing descends and what kind of objects the listing holds.
   */
  public static enum SearchDepth
  {
    TOP,                        // top level only, list Resources
    INCLUDE_CHILDREN,           // include recursive children one level, list Resources
    INCLUDE_CHILDREN_AND_CUSTOM // include recursive children infinitely, list custom Objects
  }

  /**
   * Writes the document source stream to a local file system for processing
   *
   * @param documentPath - document path
   * @param localFile - a local file in which content of the documentPath is written to
   *
   * @throws FileSystemException
   */
  public void writeToLocalFileSystem(String documentPath, File localFile) throws FileSystemException;

  /**
   *  Call to turn the cache of resource objects on. Remember to turn off the cache (call disableRequestCache)
   *  once the manager is no longer being used! The cache should only be enabled for the lifecycle of simple
   *  operation that modifies the numerous children and resource files underneath a resource.
   */
  public void enableRequestCache();

  /**
   * Writes the document source stream to a local file system for processing;
   * the source file is considered a temporary reference.  If the file is successfully written to local system,
   * it is removed from the Content System, ie expected this is a temporary file that no API can access elsewhere.
   *
   * @param documentPath - document path
   * @param localFile - a local file in which content of the documentPath is written to
   *
   * @throws FileSystemException
   */
  public void writeTemporaryReferenceToLocalFileSystem(String documentPath, File localFile) throws FileSystemException;

  /**
   * Writes the CS File to OutputStream.
   * The document content is streamed to a local file firstly and written to localStream then.
   *
   * @param permanentId permanent id of the resource
   * @param localStream output stream where data is written to
   *
   * @throws FileSystemException
   */
  public void writeToLocalOutputStream(String permanentId, OutputStream localStream) throws FileSystemException;

  /**
   * store the document source file to local file system with provided file name and returns the stored location
   *
   * @param permanentId permanent id of the resource
   * @param providedFileName - store file with this name
   * @return File
   */
  public File writeToLocalTempDir(String permanentId, String providedFileName) throws FileSystemException;

  /**
   * Writes a local File to the content system in the specified directory.
   *
   * @param localFile source local file
   * @param directory destination directory to store the file
   * @param overwrite if overwrite[true] or skip[false] if a same name file already exists on content system
   * @return full path of the destination file
   * @throws FileSystemException if fails to write to CS or find destination directory
   */
  public List<String> writeToContentSystem(File localFile, String directory, boolean overwrite) throws FileSystemException;

  /**
   * Writes a local File to the content system in the specified directory.
   *
   * @param localFile source local file
   * @param directory destination directory to store the file
   * @param preferredBaseFileName suggested base name (prefix)
   * @param overwrite if overwrite[true] or skip[false] if a same name file already exists on content system
   * @return full path of the destination file
   *
   * @throws FileSystemException if fails to write to CS or find destination directory
   */
  public List<String> writeToContentSystem(File localFile, String directory,
                                             String preferredBaseFileName, boolean overwrite)  throws FileSystemException;

  /**
   * Creates a file from a temp reference such as upload directory
   *
   * @param documentPath - filename
   * @param destinationPath - destination path
   * @param localFileInputStream - InputStream to write
   * @param duplicateFileHandling - {@link IDocumentManager.DuplicateFileHandling} on overwriting a file
   *
   * @return ResourceFile
   *
   * @throws PersistenceException
   */
  public ResourceFile createFileFromTemporaryReference(String documentPath, String destinationPath, InputStream localFileInputStream,
                                                       IDocumentManager.DuplicateFileHandling duplicateFileHandling) throws KeyNotFoundException,
                                                                                                           PersistenceException;

  /**
   * Writes a BbFile to the content system in the specified directory and returns the permanent id reference
   * No rollback is performed.
   *
   * @param course
   * @param documentPath
   * @param file
   * @param overwrite - throws FileSystem exception if a file already exists
   * @return String - permanent id of the created file
   *
   * @throws PersistenceException
   */
  public String writeCourseResourceToContentSystem(Course course, String documentPath, BbFile file, boolean overwrite) throws PersistenceException;

  /**
   * Writes a BbFile to the content system in the specified directory and returns the permanent id reference
   *
   * @param course
   * @param documentPath
   * @param file
   * @param overwrite - throws FileSystem exception if a file already exists
   * @param createParents - Create parent folder resources if folder is detected to be non-existent
   * @return String - permanent id of the created file
   *
   * @throws PersistenceException
   */
  public String writeCourseResourceToContentSystem(Course course, String documentPath, BbFile file, boolean overwrite, boolean createParents) throws PersistenceException;

  /**
   * Writes the stream to documentPath; overwrite controls whether an existing file there is
   * replaced.
   */
  public String writeToContentSystem(String documentPath, InputStream localFileInputStream, boolean overwrite) throws FileSystemException;

  /**
   * Looks up a resource by its source file name.
   */
  public Resource getDocument(String sourceFileName);

  /**
   * Performs the same lookup as getDocument but in an administrative context.
   */
  public Resource getDocumentWithAdminContext(String sourceFileName);
  /**
   * Counts the immediate children of the course home directory identified by permanentId; isAdmin
   * selects the access context used for the count.
   */
  public int getCourseHomeDirImmediateChildNum(String permanentId, boolean isAdmin) throws PersistenceException;

  /**
   * Returns the course home directory, creating it when it does not yet exist.
   */
  public ResourceFolder findOrCreateCourseHomeDirectory(Course course) throws FileSystemException;


  /**
   * Get the source file reference list for the source file root path
   * @param documentRootPath
   * @param depth - {@link SearchDepth}
   *
   * @return
   * @throws FileSystemException
   */
  public List<Resource> getDocumentListing(String documentRootPath, SearchDepth depth) throws FileSystemException;

  /**
   * Copy file from source to target destination
   * @param sourcePath path of the source document reference
   * @param targetPath target document path (file name and folder)
   * @param overwrite true when overwrite is requested
   * @throws FileSystemException
   */
  public void copy(String sourcePath, String targetPath, boolean overwrite) throws FileSystemException;

  /**
   * Loads the requested resource version
   *
   * @param permanentId
   * @param fileVersion
   * @return ResourceFile
   *
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public ResourceFile loadFile(String permanentId, int fileVersion) throws KeyNotFoundException, PersistenceException;

  /**
   * Turns file versioning on or off for the resource with the given permanent id.
   */
  public void enableFileVersions(String permanentId, boolean value) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all file versions
   *
   * @param permanentId - permanentId
   * @return List<ResourceFile>
   *
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<ResourceFile> loadAllFileVersions(String permanentId) throws KeyNotFoundException, PersistenceException;

  /**
   * Removes a single version of the file identified by permanentId.
   */
  public void removeFile(String permanentId, int version) throws KeyNotFoundException, PersistenceException;

  /**
   * Removes the requested resource version
   *
   * @param permanentId
   * @param version
   * @param requestedRemoveAll - true when remove all versions is requested
   *
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void removeResource(String permanentId, Integer version, boolean requestedRemoveAll) throws KeyNotFoundException, PersistenceException, AccessException;


  /**
   * Writes a local File to the content system in the specified directory. Detecting name conflict, an automatic
   * rename would be done by calling CS API getUniqueFileName
   *
   * @param localFile source local file
   * @param directory destination directory to store the file
   * @param name
   *
   * @return full path of the destination file
   *
   * @throws FileSystemException
   */
  public List<String> writeToContentSystemWithAutomaticRename(File localFile, String directory, String name) throws FileSystemException;

  /**
   * Writes a local File to the content system in the specified directory
   * Detect automatic rename by CS API getUniqueFileName
   *
   * @param localFile source local file
   * @param preferredBaseFileName suggested base name (prefix)
   *
   * @return full path of the destination file
   *
   * @throws FileSystemException if fails to write to CS or find destination directory
   */
  public String writeToContentSystemWithAutomaticRename(File localFile, String preferredBaseFileName) throws FileSystemException;

  /**
   * Writes a local File to the content system in the specified directory and create the individual
   * parents resources if they don't exist
   *
   * @param localFile source local file
   * @param directory destination directory to store the file
   * @param preferredBaseFileName suggested base name (prefix)
   * @param duplicateFileHandling DuplicateFileHandling parameter :
   *  {OverWRITE, AutoRename, Return}
   *
   * @return full path of the destination file
   *
   * @throws FileSystemException if fails to write to CS or find destination directory
   * @throws PersistenceException - if createResource() with createParents is false fails
   */
  public List<String> writeToContentSystemAndCreateParentFolderIfNotExist(File localFile,
                                                                          String directory, String preferredBaseFileName,
                                                                          IDocumentManager.DuplicateFileHandling duplicateFileHandling) throws FileSystemException, PersistenceException;

  /**
   * Copy file from source to target destination and create the individual
   * parents resources if they don't exist
   * @param sourcePath path of the source document reference
   * @param targetPath target document path (file name and folder)
   * @param preferredBaseFileName suggested base name (prefix)
   * @param duplicateFileHandling DuplicateFileHandling parameter :
   *  {OverWRITE, AutoRename, Return}
   *
   * @throws FileSystemException, PersistenceException
   */
  public List<String> writeToContentSystemAndCreateParentFolderIfNotExist(String sourcePath,
                                                                          String targetPath, String preferredBaseFileName,
                                                                          IDocumentManager.DuplicateFileHandling duplicateFileHandling) throws FileSystemException, PersistenceException;
  /**
   * Move file from source to target destination
   * @param sourcePath
   * @param targetPath
   * @param duplicateFileHandling - handling for a conflict
   * @param recursively - true when a copy is to be made recursively rather than by reference
   *
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void move(String sourcePath, String targetPath, IDocumentManager.DuplicateFileHandling duplicateFileHandling, boolean recursively)
                                                                                          throws KeyNotFoundException,
                                                                                                 PersistenceException;

  /**
   * Move file from source to target destination
   * @param sourcePath
   * @param targetPath
   * @param duplicateFileHandling - handling for a conflict
   * @param recursively - true when a copy is to be made recursively rather than by reference
   * @param createParents - Create parent folder resources if folder is detected to be non-existent
   *
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void move(String sourcePath, String targetPath, IDocumentManager.DuplicateFileHandling duplicateFileHandling,
                                                                        boolean recursively, boolean createParents)
                                                                                            throws KeyNotFoundException,
                                                                                                   PersistenceException;

  /**
   * see {@link IDocumentManager resourceExists }
   */
  public boolean resourceExists(String resourceId) throws PersistenceException;

  /**
   * see {@link IDocumentManager resourceExists }
   */
  public boolean resourceExists(Course course, String resourceId) throws PersistenceException;

  /**
   * see {@link IDocumentManager loadResource }
   */
  public Resource loadResource(String permanentId, Id ownerId) throws PersistenceException;

  /**
   * see {@link IDocumentManager loadCourseResource }
   */
  public Resource loadCourseResource(Course course, String permanentId) throws PersistenceException;

  /**
   * Removes a resource, assuming that the course context has been
   * dealt with independently. This method should be used only when needing to remove
   * Content System items outside of specific contexts.
   *
   * @param sourceFileNames
   * @throws Exception
   */
  public void removeCourseContent(String... sourceFileNames) throws Exception;

  /**
   * see {@link IDocumentManager isDirectoryEmpty }
   */
  public boolean isEmptyDirectory(String folderPermanentId) throws Exception;

  /**
   * see {@link IDocumentManager findOrCreateFolderPath }
   */
  public ResourceFolder findOrCreateFolderPath(Course course, String folderPath) throws PersistenceException;

  /**
   * see {@link IDocumentManager isDirectoryEmpty }
   */
  public boolean isCourseHomeDirEmpty(String folderPermanentId, boolean isAdmin) throws PersistenceException;

  /**
   * see {@link IDocumentManager getDocumentListing }
   */
  public List<Resource> loadCourseResourceListing(Course course, String documentRootPath, SearchDepth depth) throws KeyNotFoundException, FileSystemException, PersistenceException;


}
