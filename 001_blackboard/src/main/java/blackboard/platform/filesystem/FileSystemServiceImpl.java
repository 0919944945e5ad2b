package blackboard.platform.filesystem;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.PersistenceException;
import blackboard.platform.branding.MoveBrandingToPrivateDocStore;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.contentarea.service.impl.DefaultSaveEmbeddedFilesStrategy;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentLOBProcessor;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInUtilEx;
import blackboard.platform.service.ServiceNotifications;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Blackboard file system service implementation.
 */
public class FileSystemServiceImpl extends DeprecatedFileSystemService implements FileSystemService, ServiceNotifications
{
  /**
   * Name of init param indicating the relative path to a configuration file.
   */
  public static final String CONFIG_PARAM = "blackboard.service.filesystem.param.config";

  /**
   * Name of init param that, if set to <tt>true</tt>, indicates that the local temp directories
   * shall be deleted on startup and shutdown.
   */
  public static final String DELETE_ON_EXIT_PARAM = "blackboard.service.filesystem.param.deleteOnExit";

  /**
   * Char used by web server as a delimiter in path names.
   */
  public static final char WEB_DELIMITER = '/';

  /**
   * Folder containing Blackboard file system.
   */
  private File _blackboardDir;

  /**
   * Folder containing Blackboard shareable directories.
   */
  private File _blackboardSharedDir;

  /**
   * If set to <tt>true</tt>, indicates that the local temp directories shall be deleted on startup and shutdown.
   */
  private boolean _deleteOnExit;

  /**
   * Folder containing temp files.
   */
  private static final String TEMP_FILE_DIR = "bb_tmp";

  /**
   * Folder containing vi information.
   */
  private static final String VI_STUB = "vi";
  
  /**
   * Local system temp directory context of core code.
   */
  private static final String LOCAL_TEMP_DIR_CONTEXT_CORE = "core";
  
  /**
   * Local system temp directory root for plugins context.
   */
  private static final String LOCAL_TEMP_DIR_CONTEXT_PLUGIN = "plugins";

  /**
   * Registered file managers by data type.
   */
  private Map<DataType, FileManager> _fileManagers;

  // service implementation
  /**
   * {@inheritDoc}
   */
  @Override
  public void serviceInit(ConfigurationService config)
  {
    _blackboardDir = config.getBlackboardDir();
    _blackboardSharedDir = config.getSharedContentDir();

    // Register various file managers
    _fileManagers = new HashMap<DataType, FileManager>();

    // Stays null only when the method returns early, so the loop below never sees a null list.
    List<FileManagerDescriptor> descriptors = null;
    File configFile = null;
    try
    {
      // Read registered object types from optional config file.
      configFile = config.getConfiguredFile(CONFIG_PARAM, true);

      // A missing config file is not an error: the service starts with no file managers and
      // _deleteOnExit keeps its default of false.
      if (configFile == null || !configFile.exists())
      {
        return;
      }

      descriptors = FileManagerDescriptor.parseConfigFile(configFile);
      // Read only after the config file parsed; if the file is absent or fails to parse, temp dirs
      // are never deleted on startup or shutdown.
      _deleteOnExit = Boolean.parseBoolean(config.getBbProperty(DELETE_ON_EXIT_PARAM, "false"));
    }
    catch (Exception e)
    {
      // Any parse failure leaves the manager map empty, and getFileManager then returns null for
      // every data type.
      LogServiceFactory.getInstance().logDebug("config file not available", e);
      // No file managers are registered.
      return;
    }

    for (FileManagerDescriptor descriptor : descriptors)
    {
      for (FileManagerDescriptor.DescriptorItem fileManager : descriptor.getDescriptorItemList())
      {
        try
        {
          // Each descriptor item is registered on its own, so one bad class name only skips that
          // manager and the rest still register.
          registerFileManager(fileManager);
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logWarning("FileSystemService initialiation warning", e);
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void serviceStartup()
  {
    // Check if we need to do anything with local temp dirs.
    if (_deleteOnExit)
    {
      // Clears temp dirs left by an earlier run before any code asks for a new local temp dir.
      deleteLocalTempDirectories();
    }
    
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startupComplete()
  {
    // Branding images are moved into the private doc store.
    new MoveBrandingToPrivateDocStore().execute();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<?> getServiceInterface()
  {
    // Returns the implementation class rather than the FileSystemService interface.
    return this.getClass();
  }

  /**
   * Deletes the local temp directories on shutdown if configured to do so.
   */
  @Override
  public void serviceShutdown()
  {
    // Check if we need to do anything with local temp dirs.
    if (_deleteOnExit)
    {
      deleteLocalTempDirectories();
    }
  }

  /**
   * Gets the id (BbUid) of the VI associated with the context.
   *
   * @return id of VI specifically assigned to the context
   * @throws PersistenceException
   */
  private String getVirtualInstallationBbUid() throws PersistenceException
  {
    ContextManager cm = ContextManagerFactory.getInstance();

    // Uses the VI bound to the calling thread's context, so the path differs from one VI to
    // another.
    return getVirtualInstallationBbUid(cm.getContext().getVirtualInstallation());
  }

  /**
   * Gets the BbUid associated with the virtual installation.
   *
   * @param vi virtual installation
   * @return vi's BbUid
   */
  private String getVirtualInstallationBbUid(VirtualInstallation vi)
  {
    return vi.getBbUid();
  }

  // FileSystemService implementation
  /**
   * Gets the virtual installation's (vi) data directory from the virtual install passed in. Differs from getVIDataDirectory
   * in that context information is irrelevant.
   *
   * @param vi virtual installation.
   * @return File the virtual installation's data directory
   * @throws FileSystemException
   */
  @Override
  public File getVIDataDirectory(VirtualInstallation vi) throws FileSystemException
  {
    try
    {
      // Resolves to <shared>/vi/<BbUid>, made on demand; the no-argument overload builds the same
      // path from the current context.
      File dir = new File(_blackboardSharedDir, VI_STUB + WEB_DELIMITER + getVirtualInstallationBbUid(vi));
      FileUtilEx.mkdirs(dir);

      return dir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.vidata");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Gets the data directory of the vi the context is associated with.
   */
  @Override
  public File getVIDataDirectory() throws FileSystemException
  {
    try
    {
      File dir = new File(_blackboardSharedDir, VI_STUB + WEB_DELIMITER + getVirtualInstallationBbUid());
      FileUtilEx.mkdirs(dir);

      return dir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.vidata");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Gets the system data directory -- a persistent directory that can be used to store small files -- relative
   * to the default <tt>WEB_DELIMITER</tt>.
   *
   * <blockquote><pre>
   * Usage Notes
   *
   *   - Use this directory to store small amounts of persistent data, i.e. xml manifests.<br>
   *   - Do <b>not</b> store large files in this directory as performace can be degraded.
   * </pre></blockquote>
   * @return File object for the system data directory.
   * @throws FileSystemException
   */
  @Override
  public File getVISystemDataDirectory() throws FileSystemException
  {
    try
    {
      // Under the same VI root as getVIDataDirectory, e.g. <shared>/vi/<BbUid>/systemdata.
      File dir = new File(_blackboardSharedDir, VI_STUB + WEB_DELIMITER + getVirtualInstallationBbUid() + WEB_DELIMITER + "systemdata");

      FileUtilEx.mkdirs(dir);

      return dir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.vidata");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Gets the web path of the systemdata directory; no virtual install id is needed
   * as it just returns a directory (non-file path).
   */
  @Override
  public String getWebVISystemDataDirectory() throws FileSystemException
  {
    // Relative web path only; it does not depend on the VI or on any directory on disk.
    return WEB_DELIMITER + "systemdata";
  }

  /**
   * Gets the web service session directory under the vi data folder.
   */
  @Override
  public File getWebServiceSessionDirectoryRoot()
  throws FileSystemException
  {
    try
    {
      // Get the web services data directory
      File dir = new File(getVIDataDirectory(), "ws_sessions");

      // Create it if it doesnt already exist
      FileUtilEx.mkdirs(dir);

      // Return it
      return dir;
    }
    catch(Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.webservice.session");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
  * Gets the web service  directory under the system data folder.
  */
  @Override
  public File getWebServiceDirectoryRoot()
  throws FileSystemException
  {
    try
    {
      // Get the web services data directory
      File dir = new File(getVISystemDataDirectory(), "webservices");

      // Create it if it doesnt already exist
      FileUtilEx.mkdirs(dir);

      // Return it
      return dir;
    }
    catch(Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.webservice");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Returns <shared>/vi/<BbUid>/recyclebin, creating it if needed; failure to create it is
   * reported with the temp-dir message key.
   */
  @Override
  public File getRecycleDirectory()
  throws FileSystemException
  {
    try
    {
      File dir = new File(_blackboardSharedDir, VI_STUB + WEB_DELIMITER +
                          getVirtualInstallationBbUid() + WEB_DELIMITER + "recyclebin" + WEB_DELIMITER);

      // mkdirs returning false after an exists check means creation really failed, not that
      // another caller made the dir first.
      if (!dir.exists() && !dir.mkdirs())
      {
        throw new IOException("Could not create recycle directory: " + dir);
      }

      return dir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.temp");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Maps a file's location to a matching place in a recycle bin, creating that directory; only
   * directories are returned.
   */
  @Override
  public File getRecycleDirectory(File file)
  throws IOException, FileSystemException
  {
    // If file is a file, get it's parent directory
    if (!file.isDirectory())
    {
      file = file.getParentFile();
    }

    String path = file.getAbsolutePath();

    String course_dir = "courses";

    // Plain substring search, so any occurrence of "courses" counts, not just a whole path
    // segment.
    int iCourses = path.indexOf(course_dir);

    // Greater than zero, not >= 0: an absolute path never starts with "courses", so index 0 cannot
    // be a real match.
    if (iCourses > 0)
    {
      // Replaces every occurrence of "courses" in the path, e.g. /x/courses/1/courses_a becomes
      // /x/recyclebin/1/recyclebin_a.
      path = StringUtil.replace(path, "courses", "recyclebin");

      File recycleDir = new File(path);

      if (!recycleDir.exists() && !recycleDir.mkdirs())
      {
        throw new IOException("Could not create recycle directory: " + recycleDir);
      }

      return recycleDir;
    }
    else
    {
      // For non-course files, any file location that is under the blackboard shared
      // directory goes in the recycle directory.
      String bbRoot = _blackboardSharedDir.getAbsolutePath();
      // The shared dir is checked before the install dir, so a path under both is made relative to
      // the shared dir.
      int iBbRoot = path.indexOf(bbRoot);
      if (iBbRoot < 0)
      {
        // If not, we also check to see if it is in the blackboard install root directory.
        bbRoot = _blackboardDir.getAbsolutePath();
        iBbRoot = path.indexOf(bbRoot);
      }

      if (iBbRoot >= 0)
      {
        // Strips everything up to the end of the root, e.g. root /bb and path /bb/logs/x gives
        // /logs/x under the VI recycle bin.
        path = path.substring(bbRoot.length());
        // Tack on the recycle bin directory to the path and return it!
        File recycleDir = new File(getRecycleDirectory(), path);
        if (!recycleDir.exists() && !recycleDir.mkdirs())
        {
          throw new IOException("Could not create recycle directory: " + recycleDir);
        }

        return recycleDir;
      }
    }

    // This is either not a course file or not in a place we expect files to be (under the bb root directory).
    String errMsg = buildMessage("filesys.err.recycle.illegal");
    // Reached only when the path holds no "courses" and sits under neither root.
    throw new FileSystemException(errMsg);
  }

  /**
   * @see blackboard.platform.filesystem.FileSystemService#getTempDirectory
   */
  @Override
  public File getTempDirectory() throws FileSystemException
  {
    return getUniqueSharedTempDirectory();
  }

  /**
   * @see blackboard.platform.filesystem.FileSystemService#getUniqueSharedTempDirectory()
   */
  @Override
  public File getUniqueSharedTempDirectory()
  throws FileSystemException
  {
    try
    {
      // Shared temp dirs live inside the recycle bin under bb_tmp, where RecycleBinCleanupTask
      // purges them on the shorter tmp retention.
      File dir = new File(getRecycleDirectory(),
                          TEMP_FILE_DIR + WEB_DELIMITER + UuidFactory.createFormattedUuid() + WEB_DELIMITER);

      FileUtilEx.mkdirs(dir);

      return dir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.temp");
      throw new FileSystemException(errMsg, e);
    }
  }
  
  /**
   * @see blackboard.platform.filesystem.FileSystemService#getUniqueLocalTempDirectory()
   */
  @Override
  public File getUniqueLocalTempDirectory()
  throws FileSystemException
  {
    // A fresh UUID per call keeps concurrent callers out of each other's directories.
    File tmpDir = new File(getLocalTempDirectory(), UuidFactory.createFormattedUuid() + WEB_DELIMITER);
    FileUtilEx.mkdirs(tmpDir);
    
    return tmpDir;
  }

  /**
   * @see blackboard.platform.filesystem.FileSystemService#getLocalTempDirectory()
   */
  @Override
  public File getLocalTempDirectory()
  throws FileSystemException
  {
    PlugIn plugin = PlugInUtilEx.getCurrentPlugIn();
    return getLocalTempDirectory(plugin);
  }
  
  /**
   * @see blackboard.platform.filesystem.FileSystemService#getLocalTempDirectory(blackboard.platform.plugin.PlugIn)
   */
  @Override
  public File getLocalTempDirectory(final PlugIn plugin)
  throws FileSystemException
  {
    // Use a sub directory of the system temp directory for the bb context.
    File tempDirRoot = new File(System.getProperty("java.io.tmpdir"));
    
    // Infer temp dir partition for plugin use.
    File tmpDirUndecided = null;
    // A null plugin means core code: <java.io.tmpdir>/core; plugins get
    // <java.io.tmpdir>/plugins/<uniqueHandle>.
    if(null == plugin)
    {
      tmpDirUndecided = new File(tempDirRoot, LOCAL_TEMP_DIR_CONTEXT_CORE);
    }
    else
    {
      tmpDirUndecided = new File(tempDirRoot, 
          LOCAL_TEMP_DIR_CONTEXT_PLUGIN + WEB_DELIMITER + plugin.getUniqueHandle());
    }
    
    // Make final to use for the privileged access block below
    final File tmpDir = tmpDirUndecided;
    
    // Create system sub-directory; and allow non security permitted code to get the path
    // regardless of the security folder access capabilities.
    AccessController.doPrivileged(new PrivilegedAction<Object>() {
      // Runs with this class's own permissions, so plugin code without file permission can still
      // get its directory made.
      public Object run()
      {
        FileUtilEx.mkdirs(tmpDir);
        return null;
      }
    });
    
    return tmpDir;
  }
  
  /**
   * Does cleanup of local temp directories based on <tt>FileSystemServiceImpl::_deleteOnExit</tt> value; 
   * this method deletes directories returned by a call(s) to <tt>getLocalTempDirectory(plugin)</tt>.
   *
   */
  protected void deleteLocalTempDirectories()
  {
    // Deletes the whole core dir and the whole plugins tree, so every plugin's local temp files
    // go, not only the current one's.
    try
    {
      // Get the bbtemp dir and delete it.
      File localTempDirCore = getLocalTempDirectory(null);
      // Sibling of core, i.e. <java.io.tmpdir>/plugins, found from core's parent rather than
      // through a plugin.
      File localTempDirPlugins = new File(
          localTempDirCore.getParentFile(), LOCAL_TEMP_DIR_CONTEXT_PLUGIN);
      
      // place directories that need to be cleaned up into a list.
      List<File> toDelete = Lists.newArrayList();
      toDelete.add(localTempDirCore);
      toDelete.add(localTempDirPlugins);
      
      for(File tmpDir : toDelete)
      {
        if (tmpDir.exists())
        {
          // A failed delete is logged and the loop carries on so the other directory is still
          // tried.
          if (!FileUtil.delete(tmpDir))
          {
            // Log error and continue until all directories have been cleaned.
            LogServiceFactory.getInstance().logError(
                "Local temp dir cleanup failed: '" + tmpDir.getAbsolutePath() + "' failed to be cleaned.");
          }
        }
      }
    }
    catch (FileSystemException e)
    {
      LogServiceFactory.getInstance().logError("Local temp dirs cleanup failed.", e);
    }
  }

  /**
   * Gets the bb logs directory.
   */
  @Override
  public File getLogsDirectory() throws FileSystemException
  {
    try
    {
      File dir = new File(_blackboardDir, "logs");
      FileUtilEx.mkdirs(dir);

      return dir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.logs");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Processes an upload.  Returns a <tt>MultipartRequest</tt> instance
   * which gives access to uploaded files and form data.
   * See {@link MultipartRequest} for more details.
   *
   */
  @Override
  public MultipartRequest processUpload(HttpServletRequest req)
  throws IOException
  {
    // Upload parsing is left to UploadUtil.
    return UploadUtil.processUpload(req);
  }

  /**
   * Builds a message within the context of this service.
   *
   * @param key key to lookup.
   * @return String of the translated message.
   */
  static String buildMessage(String key)
  {
    // Message keys are looked up in the "platform" bundle.
    return BundleManagerFactory.getInstance().getBundle("platform").getString(key);
  }

  /**
   * Gets a File Manager based on the input data type.  If the data type is not
   * registered, null is returned.
   *
   * @param dataType Desired data type.
   * @return File Mgr for the desired data type or null otherwise.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T extends FileManager> T getFileManager(DataType dataType)
  {
    // Unchecked cast: a caller asking for the wrong manager type gets a ClassCastException where
    // the result is used, not here.
    return (T) _fileManagers.get(dataType);
  }

  /**
   * Creates the file manager described by a config file descriptor item and registers it
   * for the item's data type.
   *
   * @param relObj descriptor item naming the data type class and the file manager class.
   * @throws Exception
   */
  private void registerFileManager(FileManagerDescriptor.DescriptorItem relObj)
  throws Exception
  {
    // Both class names come from the config file; a ClassNotFoundException or a failed cast is
    // caught and logged by serviceInit.
    DataType dataType = new DataType(Class.forName(relObj.getDataType()));
    FileManager fileManager = (FileManager) (Class.forName(relObj.getClassName())).newInstance();

    registerFileManager(dataType, fileManager);
  }

  /**
   * Adds a new file manager to the list of registered file managers.  An existing manager will be replaced.
   *
   * @param dataType type of data content.
   * @param fileManager file manager associated w/the data type.
   */
  public void registerFileManager(DataType dataType, FileManager fileManager)
  {
    // One manager per data type; registering again replaces the earlier one.
    _fileManagers.put(dataType, fileManager);
  }

  /**
   * Removes a file manager from the service.  That type will not be able to be used.
   *
   * @param dataType type of data content to remove.
   */
  public void deregisterFileManager(DataType dataType)
  {
    _fileManagers.remove(dataType);
  }

  // *************************************************
  // MIME embedded file management
  // *************************************************

  @Override
  public FormattedText processEmbeddedFiles(Location source, FormattedText body)
      throws FileSystemException
  {
    return ContentLOBProcessor.execute(new DefaultSaveEmbeddedFilesStrategy(source), source, body);
  }

  /**
   * Moves embedded files; which path is used depends on where the source lives and whether there
   * is a course context.
   */
  @Override
  public void processEmbeddedFiles(Location source, Location target)
  throws FileSystemException
  {
    // Null locations or a missing embedded dir make this a no-op, not an error.
    if ((source == null) || (target == null)) { return; }

    // Check that there's a non-null embedded file directory
    if (null == source.getEmbeddedFileDirectory()) { return; }

    // o For data in the private doc store, move it to the target location in the docstore.
    // o For data outside a course env, move the #dir in the location.
    // o For local data in a course env, move it into the course's private docstore.
    File dir = new File(source.getEmbeddedFileDirectory());

    // The directory path is parsed as a resource location to tell private-storage sources from
    // local ones.
    ResourceURL url = ContentSystemServiceExFactory.getInstance().getNavigationManager().parseResourceLocation(dir.getPath());
    boolean isXythosSource = ResourceUtil.inPrivateStorage(url);

    // If local data no longer exists, there is nothing to move.
    if (!isXythosSource && !dir.exists()) { return; }

    // A private-storage source always takes the docstore branch, even without a course context.
    if (!ContextManagerFactory.getInstance().getContext().hasCourseContext() && !isXythosSource)
    {
      moveToLocalTarget(source, target);
    }
    else if(isXythosSource)
    {
      try
      {
        moveFromXythosToPrivateDocstore(url, target);
      }
      catch (PersistenceException e)
      {
        throw new FileSystemException("Move to private docstore failed", e);
      }
    }
    else
    {
      moveFromLocalToPrivateDocstore(source, target);
    }
  }

  /**
   * Moves data from the local source directory to the target location in the course private document store,
   * then removes the source directory and any course directories left empty.
   *
   * @param source source location
   * @param target target location
   * @throws FileSystemException thrown for some unexpected scenerios
   */
  private void moveFromLocalToPrivateDocstore(Location source, Location target)
  throws FileSystemException
  {
    // Needs a course context; this is only called when one exists.
    String targetDir = target.getEmbeddedFileDirectory();

    Course course = ContextManagerFactory.getInstance().getContext().getCourse();
    File sourceDir = new File(source.getEmbeddedFileDirectory());

    // listFiles gives only direct children, so subdirectories are not copied one by one here.
    for (File child : sourceDir.listFiles())
    {
      // Assumes the target path holds the course id; the text after it becomes the docstore
      // location, with backslashes turned into slashes.
      int pos = targetDir.indexOf(course.getCourseId());
      String location = targetDir.substring(pos + course.getCourseId().length());
      location = StringUtil.replace(location, "\\", "/");

      try
      {
        ContentSystemServiceEx service = ContentSystemServiceExFactory.getInstance();
        FileInputStream is = new FileInputStream(child);

        try
        {
          service.getPrivateDocumentManager().createFile(
                  course,
                  location,
                  child.getName(),
                  is,
                  IDocumentManager.DuplicateFileHandling.Replace,
                  null);
        }
        finally
        {
          IOUtil.silentClose(is);
        }
      }
      catch(Exception e)
      {
        // The first failed child stops the move, and the source is then not deleted.
        throw new FileSystemException("Failure writing document", e);
      }

    }

    // All children are now in the target folders now.
    FileUtil.delete(sourceDir);

    // Now clean up the source dir, and up the scale.
    CourseFileManager mgr = getFileManager(Course.DATA_TYPE);

    // Empty parents are pruned up to, but not past, the course root.
    File courseRoot = mgr.getRootDirectory(course);
    FileUtilEx.deleteEmptyDirectories(sourceDir.getParentFile(), courseRoot);

    // if we removed the last embedded object, course content dir can now safely be destroyed.
    File contentRoot = new File(courseRoot, "content");
    // content, and then the course root itself, are removed only when they hold nothing.
    if (FileUtil.size(contentRoot) == 0)
    {
      FileUtil.delete(contentRoot);
    }
    // If removal of empty folders, removed last object from the course folder, we can safely
    // trash the course folder.
    if (FileUtil.size(courseRoot) == 0)
    {
      FileUtil.delete(courseRoot);
    }
  }

  /**
   * Moves resources from a private storage location to the target folder in the private doc store.
   * 
   * @param source
   * @param target
   * @throws PersistenceException
   */
  private void moveFromXythosToPrivateDocstore(ResourceURL source, Location target) throws PersistenceException
  {
    String targetDir = target.getEmbeddedFileDirectory();
    PrivateDocumentManager mgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();

    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx.hasCourseContext())
    {
      Course crs = ContextManagerFactory.getInstance().getContext().getCourse();

      // With a course context the target becomes a path inside the course's secured docstore area,
      // not the raw local directory.
      String location = LocationUtil.getRelativeLink(crs.getCourseId(), new File(targetDir));
      targetDir = ResourceUtil.normalizeResourceLocation(ResourceUtil.getSecuredCourseLocation(crs), location);
    }

    // A source already gone is a no-op rather than a move failure.
    if (!ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().resourceExists(source.getLocation()))
    {
      // Nothing to move!
      return;
    }

    mgr.findOrCreateFolder(targetDir);
    mgr.moveResources(source.getLocation(), targetDir);
  }

  /**
   * Use File APIs to move to a local location.
   *
   * @param source source location
   * @param target target location
   * @throws FileSystemException thrown for some unexpected scenerios
   */
  private void moveToLocalTarget(Location source, Location target)
  throws FileSystemException
  {
    File sourceDir = new File(source.getEmbeddedFileDirectory());
    File targetDir = new File(target.getEmbeddedFileDirectory());

    // Copying a directory onto itself and then deleting the source would lose the data.
    if (sourceDir.equals(targetDir))
    {
      // Nothing to move since source == target.
      return;
    }

    // Move all the data to the target directory.
    try
    {
      // The source is deleted only after the copy finishes without throwing.
      FileUtil.copyDirectoryFiles(sourceDir, targetDir);
    }
    catch (Exception e)
    {
      throw new FileSystemException("directory copy failure", e);
    }

    // copy succeeded, so kill the source now.
    FileUtil.delete(sourceDir);
  }

  /**
   * Unlike the other getters it calls mkdir, not mkdirs, so _blackboardDir must already exist.
   */
  @Override
  public File getDocsDirectory()
  throws FileSystemException
  {
    try
    {
      File dir = new File(_blackboardDir, "docs");
      FileUtilEx.mkdir(dir);

      return dir;
    }
    catch (Exception e)
    {
      throw new FileSystemException("could not locate docs directory", e);
    }
  }
}
