package blackboard.platform.contentsystem.manager;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.rest.data.BbMLFilePart;
import blackboard.platform.session.BbSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Course and path based access to private documents, the files kept behind the Content System's
 * access control, plus copy, move and purge between courses, sessions and local disk.
 */
public interface PrivateDocumentManager
  extends IDocumentManager,
          IDocumentManagerEx
{

  /**
   * Creates the folder at the given path within the course and returns it.
   */
  public ResourceFolder createFolder(Course course, String path)
      throws KeyNotFoundException,
      PersistenceException;

  /**
   * Loads an existing folder within the course; a missing path is reported with
   * KeyNotFoundException.
   */
  public ResourceFolder loadFolder(Course course, String path)
      throws KeyNotFoundException,
      PersistenceException;

  /**
   * Load a Resource (either File or Folder) by the complete path
   * Exceptions that are thrown include any of the following:
   * <UL>
   * <LI> KeyNotFoundException - If the path doesn't exist </LI>
   * <LI> InvalidDataException - If path is malformed </LI>
   * <LI> ResourceException - If the path cannot be loaded </LI>
   * </UL>
   * 
   * @param course the Course that owns the Resource
   * @param path the absolute path of the requested Resource 
   * @return the Resource, or null if the path is "/"
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Resource loadResource(Course course, String path)
      throws KeyNotFoundException,
      PersistenceException;

  /**
   * Get the document listing
   * 
   * @param path the absolute destination path of the Resource.  Same conventions as loadFolder
   * @param searchDepth the depth of the search
   * @return the list of Resources 
   * @throws FileSystemException
   */
  public List<Resource> getDocumentListing(String path,
                                           DocumentManagerEx.SearchDepth searchDepth)
      throws FileSystemException;
  
  /**
   * Write the the contents of a file to the local temporary directory.
   * 
   * @param sResourceURL identifier of the file on the resource server
   * @param mimeType mime type of the file
   * @throws FileSystemException
   */
  public File writeToLocalTempDir(String sResourceURL, String mimeType)
      throws FileSystemException;

  
  /**
   * Write the the contents of a file to an output stream.
   * 
   * @param sResourceURL identifier of the file on the resource server
   * @param os OutputStream to write the data to
   * @throws KeyNotFoundException, FileSystemException
   */
  public void writeToOutputStream(String sResourceURL,
                                  OutputStream os)
      throws KeyNotFoundException,
      FileSystemException;
  
  /**
   * Write the the contents of a file to an output stream.
   * 
   * @param file the file on the resource server
   * @param os OutputStream to write the data to
   * @throws FileSystemException
   */
  public void writeToOutputStream(ResourceFile file,
                                  OutputStream os)
      throws FileSystemException;

  /**
   * Remove the entire Resource by URL
   * 
   * @param course the course that owns the Resources
   * @param sResourceURL resource identifier
   * @throws KeyNotFoundException if the Resource path does not exist
   * @throws PersistenceException Any error
   */
  public void removeResource(Course course, String sResourceURL)
      throws KeyNotFoundException,
      PersistenceException;
  
  /**
   * Remove the entire Resource by URL
   * 
   * @param resourceURL resource identifier
   * @throws KeyNotFoundException if the Resource path does not exist
   * @throws PersistenceException Any error
   */
  public void remove(String resourceURL)
      throws KeyNotFoundException,
      PersistenceException;
  /**
   * Removes all the private files on a Xythos server.
   * 
   * @param course the course whose private resources should be purged
   * @param directory directory where the private resources are physically located on Xythos
   * @throws PersistenceException Database, configuration, etc
   */
  public void purgeCourseResources(Course course,
                                   File directory)
      throws PersistenceException;
  
  /**
   * Create a file in an unspecified resource location.  That is, the Course that owns the file
   * will be responsible for determining where the file is put based on internal rules, taking
   * into account things like course or section scoping or resource limits.
   * 
   * @param course Course that owns the file
   * @param fileName name of the file
   * @param is InputStream from which the file contents will be created
   * @param handling specifies how the file contents should be handled if the destination file already exists
   * @param sourceResourceId
   * @return the created ResourceFile
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public ResourceFile createFile(Course course,
                                 String fileName,
                                 InputStream is,
                                 DuplicateFileHandling handling,
                                 Id sourceResourceId)
      throws KeyNotFoundException,
      PersistenceException;

  /**
   * Create a file in a specified resource location.
   * 
   * @param course Course that owns the file
   * @param resourceLocation path of the resource (the prefix to the fileName)
   * @param fileName name of the file
   * @param is InputStream from which the file contents will be created
   * @param handling the action to be taken if there is a name conflict
   * @param sourceResourceId
   * @return the created ResourceFile
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public ResourceFile createFile(Course course,
                                 String resourceLocation,
                                 String fileName,
                                 InputStream is,
                                 DuplicateFileHandling handling,
                                 Id sourceResourceId)
      throws KeyNotFoundException,
      PersistenceException;

  /**
   * Same as createFile, except with the added behavior of creating a resource URL to reference
   * the created ResourceFile instance.
   * 
   * @param course Course that owns the file
   * @param resourceLocation path of the resource (the prefix to the fileName)
   * @param fileName name of the file
   * @param is InputStream from which the file contents will be created
   * @param handling - action to be taken if there is a name conflict
   * @param sourceResourceId
   * @return the created ResourceFile
   * @throws KeyNotFoundException - if the resource can't be found at the given location
   * @throws PersistenceException
   */
  public ResourceFile createFileFromTempReference(Course course,
                                                  String resourceLocation,
                                                  String fileName,
                                                  InputStream is,
                                                  IDocumentManager.DuplicateFileHandling handling,
                                                  Id sourceResourceId)
      throws KeyNotFoundException,
      PersistenceException;

  /**
   * Copies a file from one location on the server to another.
   * @param course Course that owns the file
   * @param resourceLocation target location
   * @param fileName new name of the file
   * @param source ResourceFile to be copied
   * @param handling handling for duplicate files
   * @param sourceResourceId
   * @return the copied ResourceFile
   * @throws KeyNotFoundException 
   * @throws PersistenceException
   */
  public ResourceFile copyFile(Course course,
                               String resourceLocation,
                               String fileName,
                               ResourceFile source,
                               DuplicateFileHandling handling,
                               Id sourceResourceId)
      throws KeyNotFoundException,
      PersistenceException;


  /**
   * Create a file from an InputStream into a particular destination
   *
   * @param path the destination of the file
   * @param is the InputStream from which the data will be read
   * @param handling - action to be taken if there is a name conflict
   * @return the created ResourceFile
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public ResourceFile createFile(String path,
                                 InputStream is,
                                 DuplicateFileHandling handling)
      throws KeyNotFoundException,
      PersistenceException;
  
  /**
   * Load a File from a ResourceURL (via a Resource)
   * 
   * @param course the Course that owns the file
   * @param ResourceURL the identifier of the file Resource
   * @returns the loaded ResourceFile instance
   * @throws KeyNotFoundException when a parent folder doesn't exist
   * @throws PersistenceException
   */
  public ResourceFile loadFile(Course course, String ResourceURL)
      throws KeyNotFoundException,
      PersistenceException;

  /**
   * Determines if the path exists and is accessible within the given course
   * 
   * @param course the Course that contains the file
   * @param path to the Resource
   * @return true if file exists and is accessible
   * @throws PersistenceException
   */
  public boolean resourceExists(Course course, String path)
      throws PersistenceException;

  /**
   * Indicates whether a resource exists in course files.
   * 
   * @param path The course relative request path (i.e. /webapps/content-iron/coursefiles/CR_115_E-1/foo.txt)
   * @return true if the file exists, false otherwise
   */
  public boolean resourceExists(String path)
      throws PersistenceException;
  
  /**
   * Copies a set of documents from one course to another and returns a list of changes made.
   * 
   * @param sourceCourse Source course
   * @param targetCourse Target course
   * @param basePath Location to start copying.
   * @return mapping of old names to new names used to create duplicate files
   * @throws PersistenceException
   */
  public Map<String, String>  copyResourcesWithMap(Course sourceCourse,
                                                   Course targetCourse,
                                                   String basePath)
      throws PersistenceException;

  /**
   * Copies a set of resources from one course to another.
   * 
   * @param sourceCourse Source course
   * @param targetCourse Target course
   * @param basePath Location to start copying. This path should point to a folder, not a file.
   * @param handling Specifies how duplicates should be handled
   * @throws PersistenceException
   */
  public void copyResources(Course sourceCourse,
                            Course targetCourse,
                            String basePath,
                            DuplicateFileHandling handling)
      throws PersistenceException;

  /**
   * Copies a set of resources from a folder in a source course to a folder in a target course.
   * 
   * @param sourceCourse Source course
   * @param targetCourse Target course
   * @param sourceBasePath Location to start copying. This path should point to a folder, not a file.
   * @param targetBasePath
   * @param handling Specifies how duplicates should be handled
   * @throws PersistenceException
   */
  public void copyResources(Course sourceCourse,
                            Course targetCourse,
                            String sourceBasePath,
                            String targetBasePath,
                            DuplicateFileHandling handling)
      throws PersistenceException;

  /**
   * Moves a set of resources within a course.  If targetBasePath does not
   * exist, an attempt will be made to create it.
   * 
   * @param course Course that is being modified
   * @param sourceBasePath source base path
   * @param targetBasePath target base path
   * @throws PersistenceException
   */
  public void moveResources(Course course,
                            String sourceBasePath,
                            String targetBasePath)
      throws PersistenceException;

  /**
   * Moves resources from Xythos to a local directory.
   *
   * @param course Course that owns the resources
   * @param basePath the absolute base destination_path, NOT A FILE PATH
   * @param targetDirectory local directory where files will be stored
   * @throws PersistenceException
   */
  public void moveResources(Course course,
                            String basePath,
                            File targetDirectory)
      throws PersistenceException;

  /**
   * Copies resources from Xythos to a local directory.
   *
   * @param course Course that owns the resources
   * @param resourceLocation the location relative to the course storage, NOT A FILE PATH.
   * @param path local file system relative path segment for storage of files
   * @param linkResources indicates whether links to resources rather than actual resources
   * @throws PersistenceException
   */
  public void copyToLocalResources(Course course,
                                   String resourceLocation,
                                   File path,
                                   boolean linkResources)
    throws PersistenceException;

  /**
   * Copies a set of resources, from Xythos references, to local relative path.
   *
   * @param course Course that owns the resources
   * @param resourceLocation the absolute source path on Xythos
   * @param path local file system relative storage path
   * @return the local folder created that contains the resources
   * @throws PersistenceException
   */
  public File copyReferencesToLocalResources(Course course,
                                             String resourceLocation,
                                             File path)
      throws PersistenceException;

  /**
   * Copies a set of resources from a a local folder, into a Xythos repository.
   * 
   * @param course 
   * @param localPath the local path to copy
   * @param toolSpecificFolder the destination folder
   * @throws PersistenceException
   */
  public void copyToPrivateResources(Course course,
                                     File localPath,
                                     File toolSpecificFolder)
      throws PersistenceException;
  
  /**
   * Dispatches to the reader of a private document.  Private documents live behind the access
   * control of the Content System.
   * 
   * @param request contextual information about the request being serviced
   * @param response output to be written
   * @param context ServletContext for the repository
   * @throws IOException
   */
  public void dispatchDocument(HttpServletRequest request,
                               HttpServletResponse response,
                               ServletContext context) throws IOException;

  /**
   * Dispatches in response to handling an OPTIONS from the Content System repository.
   * 
   * @param request 
   * @param response
   * @param context
   * @throws IOException
   */
  public void dispatchWebDAVOptions(HttpServletRequest request,
                                           HttpServletResponse response,
                                           ServletContext context) throws IOException;

  /**
   * Loads a folder from its full path.  Assumes that the folder exists.
   * @param folder
   * @return the loaded folder
   */
  public ResourceFolder loadFolder(String folder) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a file from its full path.  Assumes that the file exists.
   * @param folder
   * @return the loaded file
   */
  public ResourceFile loadFile(String folder) throws KeyNotFoundException, PersistenceException;

  /**
   * Obtains the base path for the session.
   * 
   * @see SessionDocumentManager
   * @param bbSession
   * @return the session folder
   * @throws PersistenceException
   */
  public ResourceFolder getSessionFolder(BbSession bbSession) throws PersistenceException; 
  
  /**
   * Removes temporary resources for the session
   * @param bbSession
   * @throws PersistenceException
   */
  public void purgeSessionFolder(BbSession bbSession) throws PersistenceException;
  
  /**
   * Does the provided file path need to be XSSFiltered?
   * 
   * @param urlDecodedPath - the url decoded file path to check
   * @return True if the file needs XSSFiltering, otherwise False
   * @throws PersistenceException if there is an error determining if the file needs filtering
   */
  public boolean xssFilterFile(String urlDecodedPath)
    throws PersistenceException;
  
  /**
   * Returns the folder at the path, creating it when it is absent, so calling it twice gives the
   * same folder.
   */
  public ResourceFolder findOrCreateFolder(String path)
    throws blackboard.persist.PersistenceException;
  
  /**
   * Loads a resource from an already parsed ResourceURL instead of a path string.
   */
  public Resource loadResource(ResourceURL resourceURL)
    throws PersistenceException;

  /**
   * Load a Resource (either File or Folder) by the complete path
   * 
   * @param path the complete path to the resource
   * @return the Resource
   * @throws PersistenceException
   */
  public Resource loadResource(String path)
      throws PersistenceException;

  /**
   * Copies a Resource from one location to another and returns a Resource representing the copied Resource.
   * 
   * @param sourcePath Source path
   * @param targetPath Target path
   * @param fileName fileName for the new Resource
   * @param handling Specifies duplicate file handling strategy
   * @return the Resource at the new path
   * @throws PersistenceException
   */
  public Resource copyResources(String sourcePath,
                                String targetPath,
                                String fileName,
                                DuplicateFileHandling handling)
    throws PersistenceException;
  /**
   * Copies Resources from one location to another.
   * 
   * @param sourcePath Source path
   * @param targetPath Target path
   * @param handling Specifies duplicate file handling strategy
   * @throws PersistenceException
   */
  public void copyResources(String sourcePath, String targetPath, DuplicateFileHandling handling)
      throws PersistenceException;
  /**
   * Moves Resources from one location to another.
   * 
   * @param sourceFolder
   * @param targetPath
   * @throws PersistenceException
   */
  public void moveResources(String sourceFolder, String targetPath)
    throws PersistenceException;

  /**
   * Moves a Resource from one location to another and returns a Resource representing the moved Resource.
   * 
   * @param sourceFolder Source path
   * @param targetPath Target path
   * @param fileName fileName for the new Resource
   * @param handling Specifies duplicate file handling strategy
   * @return the Resource at the new path
   * @throws PersistenceException
   */
  public Resource moveResources(String sourceFolder, String targetPath, String fileName, DuplicateFileHandling handling)
    throws PersistenceException;

  /**
   * Convenience method to copy a resource and return the File Location
   * 
   * @param url Source location relative to the Xythos root directory.  For a course, this
   * will be something like /courses/<course-id>/xsl-lib/tab.xsl
   * @param path local destination
   * 
   * @return the local directory where the file has been copied
   */
  public File copyToLocalResources(String url, File path)
    throws PersistenceException;


  /**
   * Moves a ResourceFile from one location to another and returns a ResourceFile
   * representing the location in Xythos
   * 
   * @param course the owner course of the target Resource
   * @param resourceLocation new path for the file
   * @param fileName of the new file
   * @param file ResourceFile to be moved
   * @param handling action taken for duplicate files
   * @param sourceResourceId
   * @return the moved ResourceFile
   * @throws KeyNotFoundException 
   * @throws PersistenceException
   */
  public ResourceFile moveFile(Course course,
                               String resourceLocation, 
                               String fileName, 
                               ResourceFile file, 
                               DuplicateFileHandling handling,
                               Id sourceResourceId)
    throws KeyNotFoundException,
    PersistenceException;
  
  /**
   * Remove all files that don't belong to the course and that reside on the Docbase or are reference by the old text,
   * return the list of files that will be removed.
   *
   * @param newText
   * @param oldText
   * @param course
   * @return a list of filenames that will be removed on commit.
   * @throws KeyNotFoundException 
   * @throws PersistenceException
   */
  public List<BbMLFilePart> removeUnreferencedPrivateFilesInBbML(String newText,
                                                                 String oldText,
                                                                 Course course)
      throws KeyNotFoundException,
             PersistenceException;
  
  /**
   * Whether the path is one of the root folders accepted as internal.
   */
  public boolean isValidInternalRootFolder(String path);
}
