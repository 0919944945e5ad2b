package blackboard.platform.filesystem;

import blackboard.base.FormattedText;
import blackboard.persist.DataType;
import blackboard.platform.CorePlatformService;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Platform service that locates the directories of the installation (data, temp, recycle bin, logs,
 * docs) and hands out the file manager registered for a data type.
 */
public interface FileSystemService extends CorePlatformService
{
  /**
   * @return the data directory of the given virtual installation, created if missing
   */
  File getVIDataDirectory(VirtualInstallation vi) throws FileSystemException;

  /**
   * @return the data directory of the virtual installation of the current context
   */
  File getVIDataDirectory() throws FileSystemException;

  /**
   * @return the persistent system data directory of the current virtual installation
   */
  File getVISystemDataDirectory() throws FileSystemException;

  /**
   * @return the web path of the system data directory
   */
  String getWebVISystemDataDirectory() throws FileSystemException;

  /**
   * @return the root of the web service session directories
   */
  File getWebServiceSessionDirectoryRoot() throws FileSystemException;

  /**
   * @return the root of the web service directories
   */
  File getWebServiceDirectoryRoot() throws FileSystemException;

  /**
   * @return the recycle bin of the current virtual installation
   */
  File getRecycleDirectory() throws FileSystemException;

  /**
   * @param file a file or directory that is to be recycled
   * @return the matching directory in a recycle bin, created if missing
   */
  File getRecycleDirectory(File file) throws IOException, FileSystemException;

  /**
   * @return a new unique temp directory
   */
  File getTempDirectory() throws FileSystemException;

  /**
   * @return a new unique temp directory on the shared file system
   */
  File getUniqueSharedTempDirectory() throws FileSystemException;

  /**
   * @return a new unique temp directory on the local file system
   */
  File getUniqueLocalTempDirectory() throws FileSystemException;

  /**
   * @return the local temp directory of the core code
   */
  File getLocalTempDirectory() throws FileSystemException;

  /**
   * @return the local temp directory of the given plug-in
   */
  File getLocalTempDirectory(PlugIn plugin) throws FileSystemException;

  /**
   * @return the logs directory of the installation
   */
  File getLogsDirectory() throws FileSystemException;

  /**
   * @return the docs directory of the installation
   */
  File getDocsDirectory() throws FileSystemException;

  /**
   * @param dataType data type whose files are managed
   * @return the file manager registered for the data type, or null when none is registered
   */
  <T extends FileManager> T getFileManager(DataType dataType);

  /**
   * Reads a multipart/form-data request.
   *
   * @return the request with its form fields and uploaded files, or null when it is not multipart
   */
  MultipartRequest processUpload(HttpServletRequest request) throws IOException;

  /**
   * Saves the files embedded in the text at the source location and rewrites their references.
   *
   * @return the text with its references pointing at the saved files
   */
  FormattedText processEmbeddedFiles(Location source, FormattedText body) throws FileSystemException;

  /**
   * Moves the embedded files of the source location to the target location.
   */
  void processEmbeddedFiles(Location source, Location target) throws FileSystemException;
}
