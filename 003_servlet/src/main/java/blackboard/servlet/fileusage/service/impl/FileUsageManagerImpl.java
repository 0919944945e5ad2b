/*
 * Moves uploaded temporary files into the content system as tool attachments, removes attachments
 * along with files and folders that are no longer referenced, finds temp uploads from encrypted
 * paths or guest-session upload IDs, and hands URL signing to a signatory singleton. A save runs
 * additions before removals. Each new upload is stored in course files or private documents, the
 * callback links the tool to the stored resource, and then the temp file is deleted.
 * deleteAllAttachments collects resource ids from links before deleteUnreferencedFilesByResourceId
 * removes internal files with no remaining links and prunes empty parent folders. The class keeps
 * no instance state, and every call fetches its managers from factories.
 */
package blackboard.servlet.fileusage.service.impl;

import blackboard.base.FormattedText;
import blackboard.data.BbFile;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.BbServiceException;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.manager.ResourceLinkManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.Location;
import blackboard.platform.filesystem.manager.UltraFileUsageManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rest.file.FileAttachmentsTORest;
import blackboard.platform.rest.file.attachment.ParentOfResourcelink;
import blackboard.platform.rest.file.attachment.UltraFileAttachmentCallback;
import blackboard.platform.rest.util.RawText;
import blackboard.platform.rest.util.SingleFileTORest;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.authentication.FileUrlSignatureSecurityException;
import blackboard.servlet.data.FileLocation;
import blackboard.servlet.data.TempFileLocation;
import blackboard.servlet.data.WysiwygText;
import blackboard.servlet.fileusage.attachment.ClassicFileAttachmentCallback;
import blackboard.servlet.fileusage.attachment.FileAttachmentProcesssor;
import blackboard.servlet.fileusage.service.ClassicFileUsageManager;
import blackboard.servlet.helper.FilePickerHelper;
import blackboard.util.CollectionUtils;
import blackboard.util.FileUtil;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileUsageManagerImpl implements UltraFileUsageManager, ClassicFileUsageManager
{
  /**
   * When an emptied parent folder ends with this name, its own parent is also checked for removal.
   */
  private static final String EMBEDDED_SUBFOLDER_NAME = "embedded";
  /**
   * Location prefix a resource must have before deleteUnreferencedFilesByResourceId will consider
   * removing it; resources stored elsewhere are never touched.
   */
  private static final String INTERNAL_FOLDER_NAME = "/internal";

  /**
   * A null transfer object does nothing. New files go to course files; this differs from
   * savePrivateDocFileAttachment only in the storeInCourseFiles flag and the parent id of the
   * resource link.
   */
  public void saveCourseFilesFileAttachment(Course course, FileAttachmentsTORest fileAttachmentsTORest,
      UltraFileAttachmentCallback callback) throws Exception
  {
    if (fileAttachmentsTORest == null)
    {
      return;
    }
    addAttachments(course, fileAttachmentsTORest, callback, true, null);
    deleteAttachments(course, fileAttachmentsTORest, callback);
  }

  /**
   * Same add-then-remove flow as the course-files save, but files land in private documents under
   * the given parent id of the resource link.
   */
  public void savePrivateDocFileAttachment(Course course, FileAttachmentsTORest fileAttachmentsTORest,
      UltraFileAttachmentCallback callback, Id parentIdOfResourceLink) throws Exception
  {
    if (fileAttachmentsTORest == null)
    {
      return;
    }
    addAttachments(course, fileAttachmentsTORest, callback, false, parentIdOfResourceLink);
    deleteAttachments(course, fileAttachmentsTORest, callback);
  }

  /**
   * Add attachments from FileAttachmentsTORest object
   * 
   * @param course
   * @param fileAttachmentsTORest file attachment information from UI
   * @param callback UltraFileAttachmentCallback
   * @param storeInCourseFiles
   * @param parentIdOfResourceLink
   * @throws Exception
   */
  private void addAttachments(Course course, FileAttachmentsTORest fileAttachmentsTORest, UltraFileAttachmentCallback callback, boolean storeInCourseFiles, Id parentIdOfResourceLink)
      throws Exception
  {
    // Only new local uploads are handled here; removals are left to deleteAttachments.
    List<SingleFileTORest> newAttachments = fileAttachmentsTORest.getNewLocalAttachments();
    if (CollectionUtils.notEmpty(newAttachments))
    {
      // Makes sure the course home directory exists before any file is written, and only when at
      // least one new attachment is present.
      ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().findOrCreateCourseHomeDirectory(course);

      for (SingleFileTORest attachment : newAttachments)
      {
        RawText fileLocationRawText = attachment.getFileLocation();
        RawText fileNameRawText = attachment.getFileName();
        String tempFileId = attachment.getTempFileId();

        BbFile file = null;

        // There are two sources for an attachment: an encrypted location plus a name, or an upload
        // ID in guest session storage. Location and name win when both are present, and an entry
        // with neither is skipped without a log.
        if (RawText.notEmpty(fileLocationRawText) && RawText.notEmpty(fileNameRawText))
        {
          file = getTempFile(fileLocationRawText.getRawText(), fileNameRawText.getRawText());
          if (file == null)
          {
            LogServiceFactory.getInstance().logError("Failed to locate tempFile: " + fileNameRawText.getRawText());
            // A missing temp file is logged and skipped so the rest of the list is still stored.
            continue;
          }
          addAttachment(course, callback, storeInCourseFiles, parentIdOfResourceLink, file, fileNameRawText.getRawText(), attachment.retrieveDuplicateFileHandling());
        }
        else if (StringUtil.notEmpty(tempFileId))
        {
          file = getTempFileFromGuestSessionStorage(tempFileId);
          if (file == null)
          {
            LogServiceFactory.getInstance().logError("Failed to locate tempFile for Upload ID: " + tempFileId);
            continue;
          }
          // No name arrives with an upload ID, so the stored file's display name is used instead.
          addAttachment(course, callback, storeInCourseFiles, parentIdOfResourceLink, file, file.getDisplayFilename(), attachment.retrieveDuplicateFileHandling());
        }
      }
    }
  }

  /**
   * Stores one file, asks the callback to link the tool to it, then removes the temp copy. If
   * storing or linking throws, the temp file is left in place.
   */
  public void addAttachment(Course course, UltraFileAttachmentCallback callback, boolean storeInCourseFiles, Id parentIdOfResourceLink, BbFile file,
      String fileName, IDocumentManager.DuplicateFileHandling duplicateFileHandling)
      throws Exception
  {
    String toolSpecificFileLocation = callback.getToolPath(course);
    Resource csFile = null;
    if (storeInCourseFiles)
    {
      csFile = createCsFile(file, toolSpecificFileLocation, fileName, duplicateFileHandling);
    }
    else
    {
      csFile = saveToPrivateDocument(course, file, toolSpecificFileLocation, fileName, duplicateFileHandling, parentIdOfResourceLink);
    }

    callback.createToolToFileAssociations(course, csFile, fileName);

    // Runs last so the temp copy is only removed once the stored resource and its associations
    // exist.
    deleteTempFile(file);

  }

  /**
   * Store file into Private Documents(CS API Version)
   * 
   * @param course
   * @param file
   * @param toolSpecificFileLocation
   * @param fileName
   * @param duplicateFileHandling
   * @throws FileNotFoundException
   * @throws PersistenceException
   */
  private ResourceFile saveToPrivateDocument(Course course, BbFile file, String toolSpecificFileLocation, String fileName, IDocumentManager.DuplicateFileHandling duplicateFileHandling,
      Id parentIdOfResourceLink) throws FileNotFoundException, PersistenceException
  {
    // A file that is not local already lives in the content system and is moved from its path, not
    // copied. A local file is streamed from disk, and the stream is closed in finally even when
    // createFile throws.
    InputStream is = null;
    ResourceFile resource = null;
    PrivateDocumentManager privateDocMgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
    if (!file.isLocal())
    {
      ResourceFile src = privateDocMgr.loadFile(file.getPath());
      resource = privateDocMgr.moveFile(course, toolSpecificFileLocation, fileName, src, duplicateFileHandling, parentIdOfResourceLink);
    }
    else
    {
      is = new FileInputStream(file.getPath());
      try
      {
        resource = privateDocMgr.createFile(course, toolSpecificFileLocation, fileName, is, duplicateFileHandling, parentIdOfResourceLink);
      }
      finally
      {
        IOUtil.silentClose(is);
      }
    }
    return resource;
  }

  /**
   * Delete associations between tools and files for attachments
   * 
   * @param course
   * @param fileAttachmentsTORest file attachment information from UI
   * @param callback
   * @throws Exception
   * @throws BbSecurityException
   */
  private void deleteAttachments(Course course, FileAttachmentsTORest fileAttachmentsTORest, UltraFileAttachmentCallback callback) throws Exception,
      BbSecurityException
  {
    // An entry with an existing file reference has its tool association deleted; the boolean
    // passed is true for non-Ultra courses. Without a reference, the entry is an unsaved temp
    // upload and its file is deleted from temp storage.
    List<SingleFileTORest> attachmentsToRemove = fileAttachmentsTORest.getAttachmentsToRemove();
    if (CollectionUtils.notEmpty(attachmentsToRemove))
    {
      for (SingleFileTORest attachmentToRemove : attachmentsToRemove)
      {
        if (StringUtil.notEmpty(attachmentToRemove.getExistingFileReference()))
        {
          callback.deleteFileAssociation(course, attachmentToRemove.getExistingFileReference(), !course.getUltraStatus().isUltra());
        }
        else
        {
          RawText fileLocationRawText = attachmentToRemove.getFileLocation();
          RawText fileNameRawText = attachmentToRemove.getFileName();
          if (RawText.notEmpty(fileLocationRawText) && RawText.notEmpty(fileNameRawText))
          {
            BbFile tempFile = getTempFile(fileLocationRawText.getRawText(), fileNameRawText.getRawText());
            // getTempFile may return null here, which deleteTempFile tolerates.
            deleteTempFile(tempFile);
          }
        }
      }
    }
  }

  /**
   * Delete temp file
   * 
   * @param file
   */
  private void deleteTempFile(BbFile file)
  {
    // Guards against the null that getTempFile returns when the file or its location cannot be
    // resolved.
    if (file != null && file.exists())
    {
      file.delete();
    }
  }

  /**
   * Nothing happens for an empty list, not even folder cleanup. Resource ids are gathered into a
   * set, so a file linked from several parents is checked only once.
   */
  public void deleteAllAttachments(Id courseId, Id bbToolId, List<ParentOfResourcelink> parentOfResourceLinks, UltraFileAttachmentCallback bbToolCallback)
      throws PersistenceException,
      FileSystemException, IOException
  {
    if (CollectionUtils.notEmpty(parentOfResourceLinks))
    {
      ResourceLinkManager docMgr = ContentSystemServiceExFactory.getInstance().getResourceLinkManager();
      Set<String> resourceIds = new HashSet<String>();
      for (ParentOfResourcelink parentOfResourceLink : parentOfResourceLinks)
      {
        Id parentIdOfResourceLink = parentOfResourceLink.getParentIdOfResourceLink();
        List<CSResourceLink> resourceLinks = docMgr.getResourceLinksByCourseIdAndParentId(courseId, parentIdOfResourceLink);
        // Embedded links are unregistered in one call per parent without going through the tool
        // callback; their resource ids are still collected for cleanup.
        if (parentOfResourceLink.isEmbedded())
        {
          if (CollectionUtils.notEmpty(resourceLinks))
          {
            docMgr.unregisterResourceLinks(courseId, parentIdOfResourceLink);
            for (CSResourceLink resourceLink : resourceLinks)
            {
              resourceIds.add(resourceLink.getResourceId());
            }
          }
          continue;
        }
        if (CollectionUtils.notEmpty(resourceLinks))
        {
          for (CSResourceLink resourceLink : resourceLinks)
          {
            // Non-embedded links are removed one by one through the callback so the tool can drop
            // its own records.
            bbToolCallback.deleteFileAssociation(courseId, bbToolId, parentIdOfResourceLink, resourceLink.getResourceId(), false);
            resourceIds.add(resourceLink.getResourceId());
          }
        }
      }
      deleteUnreferencedFilesByResourceId(resourceIds);
    }
  }

  /**
   * Delete unreferenced files using resource id list. allow deleting unused folders as well
   * 
   * @param resourceIds
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  private void deleteUnreferencedFilesByResourceId(Set<String> resourceIds) throws KeyNotFoundException, PersistenceException
  {
    // A set, so each folder is checked once even when several removed files shared it.
    Set<String> parentFolders = new HashSet<String>();
    for (String resourceId : resourceIds)
    {
      Resource resource = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().loadResource(resourceId);
      // Only resources under the internal prefix qualify. removeFileIfNoLinkExists keeps a file
      // that is still linked elsewhere, and its parent is recorded either way because the later
      // emptiness check decides.
      if (resource.getLocation().startsWith(INTERNAL_FOLDER_NAME))
      {
        parentFolders.add(resource.getParentPath());
        String xythosUrl = ContentSystemServiceExFactory.getInstance().getNavigationManager().getXythosIdUrl(resourceId);
        ContentSystemServiceExFactory.getInstance().getResourceLinkManager().removeFileIfNoLinkExists(xythosUrl);
      }
    }
    // The course files read-only root marks the boundary: only folders strictly inside it may be
    // removed.
    String courseFilesReadOnly = ContentSystemServiceExFactory.getInstance().getNavigationManager().getCourseFilesDefaultReadOnlyDirectory();
    for (String parentFolder : parentFolders)
    {
      ResourceFolder folder = deleteXythosFolderIfEmpty(parentFolder, courseFilesReadOnly);
      // For an embedded folder such as <tool>/embedded, the folder is removed if empty and then
      // <tool> itself is checked. A non-null result means the folder was loaded, not necessarily
      // removed.
      if (parentFolder.endsWith(EMBEDDED_SUBFOLDER_NAME) && folder != null)
      {
        deleteXythosFolderIfEmpty(folder.getParentPath(), courseFilesReadOnly);
      }
    }
  }

  /**
   * Acts only on a path that starts with the root but does not end with it, so with root /r, /r/a
   * qualifies and /r does not. Returns the loaded folder whether or not it was removed, or null
   * when out of range or missing. A missing folder is ignored, and other errors are logged, not
   * thrown.
   */
  private ResourceFolder deleteXythosFolderIfEmpty(String parentFolder, String courseFilesReadOnly)
  {
    ResourceFolder folder = null;
    if (parentFolder.startsWith(courseFilesReadOnly) && !parentFolder.endsWith(courseFilesReadOnly))
    {
      DocumentManagerEx documentManagerEx = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
      try
      {
        folder = documentManagerEx.loadFolder(parentFolder);
        if (folder.isEmpty())
        {
          documentManagerEx.remove(parentFolder);
        }
      }
      catch (KeyNotFoundException e)
      {
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Failed to delete folder: " + parentFolder, e);
      }
    }
    return folder;
  }

  /**
   * A local file is written from its File object, and any other file from its content-system path;
   * missing parent folders are created in both cases. The first returned id identifies the new
   * document, and an empty result throws PersistenceException.
   */
  public Resource createCsFile(BbFile file, String toolFilePath, String fileName, IDocumentManager.DuplicateFileHandling duplicateFileHandling) throws FileSystemException, PersistenceException
  {
    List<String> xythosIds = null;
    if (file.isLocal())
    {
      xythosIds = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx()
          .writeToContentSystemAndCreateParentFolderIfNotExist(file.getFile(), toolFilePath, fileName, duplicateFileHandling);
    }
    else
    {
      xythosIds = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx()
          .writeToContentSystemAndCreateParentFolderIfNotExist(file.getPath(), toolFilePath, fileName, duplicateFileHandling);
    }
    if (CollectionUtils.isEmpty(xythosIds))
    {
      throw new PersistenceException("Faild to create file for " + fileName);
    }
    return ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getDocument(xythosIds.get(0));
  }

  @Override
  public WysiwygText processEmbeddedLinks(String serverName, FormattedText formattedText, Location fileLocation, boolean bCSProcess)
  {
    // The Location must be a FileLocation, or this cast throws ClassCastException.
    return new WysiwygText(formattedText, (FileLocation) fileLocation, bCSProcess, serverName);
  }

  @Override
  public void processFileAttachments(Course course, FilePickerHelper filePickerHelper, ClassicFileAttachmentCallback callback) throws Exception
  {
    new FileAttachmentProcesssor().attachFiles(course, filePickerHelper, callback);
  }

  @Override
  public String decryptPath(String fileLocation) throws BbSecurityException
  {
    // A new encryptor is built on each call, and no state is kept between calls.
    return new FilePathEncryptor().decryptPath(fileLocation);
  }

  @Override
  public String encryptPath(String fileLocation)
  {
    return new FilePathEncryptor().encryptPath(fileLocation);
  }

  /**
   * Returns null when the location decrypts to empty, the name is empty, or no regular file exists
   * on disk. Decryption failures propagate as BbSecurityException.
   */
  @Override
  public BbFile getTempFile(String fileLocation, String fileName) throws BbSecurityException
  {
    BbFile fileFound = null;

    String decryptedFileLocation = new FilePathEncryptor().decryptPath(fileLocation);

    if (StringUtil.notEmpty(decryptedFileLocation))
    {
      // The name is URL-decoded before the segment check, so an encoded separator is checked as
      // the real character.
      fileName = getSafeFileName(fileName);
      if (StringUtil.notEmpty(fileName))
      {
        // The location is formatted before inPrivateStorage decides which branch applies.
        decryptedFileLocation = ResourceUtil.formatPathElement(decryptedFileLocation);

        if (ResourceUtil.inPrivateStorage(decryptedFileLocation))
        {
          // The name must be a single path segment other than "." or "..".
          if (fileName.equals(getBaseFileName(fileName)) && !".".equals(fileName) && !"..".equals(fileName))
          {
            String location = ResourceUtil.normalizeResourceLocation(new String[]
            { decryptedFileLocation, fileName });
            // In private storage, a BbFile is built for the content-system path without checking
            // that the file exists.
            fileFound = new BbFile(location, fileName);
          }
        }
        else
        {
          // On disk the file must exist and not be a directory; FileUtil.getSafeFile vets the
          // joined path first.
          File file = FileUtil.getSafeFile(new File(decryptedFileLocation, fileName));
          if (file.exists() && !file.isDirectory())
          {
            fileFound = new BbFile(file, fileName);
          }
        }
      }
    }
    return fileFound;
  }

  /**
   * Reverses the ID built by createTempFileToGuestSessionStorage by turning each '-' into '/'. For
   * example "s1-u2" becomes "s1/u2", which is then resolved under the secured sessions location.
   */
  public String getTempFileLocationFromGuestSessionStorage(String uploadId)
  {
    String folderLocation = uploadId.replace("-", "/");
    folderLocation = ResourceUtil.getSecuredSessionsLocation(folderLocation);
    return folderLocation;
  }

  /**
   * Only the user who created the upload folder may read it; anyone else gets BbSecurityException.
   * The first listed entry is returned, and a null or empty folder ends in KeyNotFoundException.
   */
  public BbFile getTempFileFromGuestSessionStorage(String uploadId) throws BbSecurityException, PersistenceException
  {
    PrivateDocumentManager contentSystemService = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
    BbFile file = null;

    String folderLocation = getTempFileLocationFromGuestSessionStorage(uploadId);
    ResourceFolder folder = contentSystemService.loadFolder(folderLocation);

    if (folder != null)
    {
      ContextManager cm = ContextManagerFactory.getInstance();
      Id userId = cm.getContext().getUserId();
      if (!folder.getCreatorId().equals(userId))
      {
        throw new BbSecurityException("Access restricted.");
      }

      List<String> directoryListing = folder.getDirectoryListing();
      if (directoryListing != null && !directoryListing.isEmpty())
      {
        file = new BbFile(directoryListing.get(0));
      }
    }

    if (file == null)
    {
      throw new KeyNotFoundException(String.format("Upload Id %s not found in temporary storage.", uploadId));
    }

    return file;
  }

  public String createTempFileToGuestSessionStorage(String fileName, InputStream inputStream) throws BbServiceException, IOException, PersistenceException
  {
    // The target directory comes from the current request's temp file location, so a request
    // context is required.
    FileLocation tempFileLocationObj = new TempFileLocation(ContextManagerFactory.getInstance().getContext().getRequest());
    String tempFileLocation = tempFileLocationObj.getEmbeddedFileDirectory();

    // The directory part is stripped, and an empty name, "." or ".." is rejected so the file stays
    // inside the temp directory.
    String baseFileName = getBaseFileName(fileName);
    if (baseFileName != null && (baseFileName.isEmpty() || ".".equals(baseFileName) || "..".equals(baseFileName)))
    {
      throw new IOException("Invalid file name: " + fileName);
    }

    PrivateDocumentManager mgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
    // An existing file of the same name in that directory is replaced.
    mgr.createFile(tempFileLocation + "/" + baseFileName, inputStream, IDocumentManager.DuplicateFileHandling.Replace);

    // Strip out the storage root.  (/internal/sessions/)
    String id = tempFileLocation.replaceFirst("/internal/sessions/", "");

    // Create a id that is easier to work with.
    id = id.replace("/", "-");

    return id;
  }

  /**
   * Treats both '/' and '\' as separators. For example "a/b\c.txt" gives "c.txt". With no
   * separator, the index is -1 and the whole name is returned; a trailing separator gives "".
   */
  private static String getBaseFileName(String fileName)
  {
    if (fileName == null)
    {
      return null;
    }
    int lastSeparator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
    return fileName.substring(lastSeparator + 1);
  }

  /**
   * URL-decodes the name, so "my%20file.pdf" becomes "my file.pdf". A name that cannot be decoded
   * is logged at debug level and returned unchanged.
   */
  public String getSafeFileName(String fileName)
  {
    try
    {
      fileName = UrlUtil.decodeUrl(fileName);
    }
    catch (IllegalArgumentException e)
    {
      LogServiceFactory.getInstance().logDebug("FileName contains invalid characters for url decoding.  File name was " + fileName);
    }
    return fileName;
  }

  /**
   * A missing file yields null instead of an exception. The lookup uses the callback's attachment
   * path; getEmbeddedCSFile differs only in using the embedded path.
   */
  public ResourceFile getAttachedCSFile(Course course, String fileName, UltraFileAttachmentCallback callback) throws FileSystemException, PersistenceException
  {
    ResourceFile file = null;
    try
    {
      String toolSpecificFileLocation = callback.getToolPath(course);
      file = getCSFile(toolSpecificFileLocation, fileName);
    }
    catch (KeyNotFoundException knf)
    {
      file = null;
    }
    return file;
  }

  public ResourceFile getEmbeddedCSFile(Course course, String fileName, UltraFileAttachmentCallback callback) throws FileSystemException, PersistenceException
  {
    ResourceFile file = null;
    try
    {
      String toolSpecificFileLocation = callback.getEmbeddedToolPath(course);
      file = getCSFile(toolSpecificFileLocation, fileName);
    }
    catch (KeyNotFoundException knf)
    {
      file = null;
    }
    return file;
  }

  /**
   * Falls back to the raw input when it is empty, null or fails to decrypt, so a plain path passes
   * through unchanged; a decryption failure is logged as a warning.
   */
  @Override
  public String getFileLocationFromEncryptedValue(String fileLoc)
  {
    String dLoc = null;
    try
    {
      if (StringUtil.notEmpty(fileLoc))
      {
        dLoc = decryptPath(fileLoc);
      }
    }
    catch (BbSecurityException e)
    {
      LogServiceFactory.getInstance().logWarning("The fileLoc is " + fileLoc + ", it should be encrypted" + ", please refer to LRN-118390", e);
    }
    return (dLoc == null) ? fileLoc : dLoc;
  }

  /**
   * Joins folder and name with '/' without normalizing either part; loadFile throws
   * KeyNotFoundException for an absent file, which the callers above catch.
   */
  private ResourceFile getCSFile(String csFolder, String fileName) throws KeyNotFoundException, PersistenceException
  {
    String filePath = csFolder + "/" + fileName;
    return ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().loadFile(filePath);
  }

  /**
   * Each signing method delegates to the signatory singleton, cast to its concrete type. The User
   * overloads pass the user's UUID.
   */
  public String unsignUrl(String url)
  {
    return ((FileUrlSignatory) FileUrlSignatory.Factory.getInstance()).unsignUrl(url);
  }

  public String signUrl(String url) throws BbSecurityException
  {
    return ((FileUrlSignatory) FileUrlSignatory.Factory.getInstance()).signUrl(url);
  }

  public String signUrl(String url, boolean silentExpiry) throws BbSecurityException
  {
    return ((FileUrlSignatory) FileUrlSignatory.Factory.getInstance()).signUrl(url, silentExpiry);
  }

  public String signUrl(String url, boolean silentExpiry, User user) throws BbSecurityException
  {
    return ((FileUrlSignatory) FileUrlSignatory.Factory.getInstance()).signUrl(url, silentExpiry, user.getUuid());
  }

  public String signUrl(String url, User user) throws BbSecurityException
  {
    return ((FileUrlSignatory) FileUrlSignatory.Factory.getInstance()).signUrl(url, user.getUuid());
  }

  public String signUrl(String url, int duration) throws BbSecurityException
  {
    return ((FileUrlSignatory) FileUrlSignatory.Factory.getInstance()).signUrl(url, duration);
  }

  public String signUrl(String url, int duration, boolean silentExpiry) throws BbSecurityException
  {
    return ((FileUrlSignatory) FileUrlSignatory.Factory.getInstance()).signUrl(url, duration, silentExpiry);
  }

  public String signUrl(String url, int duration, boolean silentExpiry, User user) throws BbSecurityException
  {
    // Reuses the String overload so the user UUID reaches the signatory the same way.
    return signUrl(url, duration, silentExpiry, user.getUuid());
  }

  public String signUrl(String url, int duration, boolean silentExpiry, String userId) throws BbSecurityException
  {
    return ((FileUrlSignatory) FileUrlSignatory.Factory.getInstance()).signUrl(url, duration, silentExpiry, userId);
  }

  public boolean isUrlSigned(String url)
  {
    return ((FileUrlSignatory) FileUrlSignatory.Factory.getInstance()).isUrlSigned(url);
  }

  public boolean isUserSet(String url)
  {
    return ((FileUrlSignatory) FileUrlSignatory.Factory.getInstance()).isUserSet(url);
  }

  public void verifyUrlSignature(String urlToVerify) throws FileUrlSignatureSecurityException
  {
    ((FileUrlSignatory) FileUrlSignatory.Factory.getInstance()).verifyUrlSignature(urlToVerify);
  }

  /**
   * Reads the signer's UUID from the URL and loads the matching User; getSigningUserId returns the
   * raw UUID without a database lookup.
   */
  public User getSigningUser(String urlFromWhichToExtract) throws PersistenceException
  {
    String signingUser = ((FileUrlSignatory) FileUrlSignatory.Factory.getInstance()).getSigningUser(urlFromWhichToExtract);
    return UserDbLoader.Default.getInstance().loadByUuid(signingUser);
  }

  public String getSigningUserId(String urlFromWhichToExtract)
  {
    return ((FileUrlSignatory) FileUrlSignatory.Factory.getInstance()).getSigningUser(urlFromWhichToExtract);
  }
  
  /**
   * Each attachment is loaded by its permanent URL and moved into the tool's folder. A name clash
   * is resolved by renaming, and an empty or null list does nothing.
   */
  public void moveFileAttachments(Course course, List<SingleFileTORest> attachments, UltraFileAttachmentCallback callback) throws FileSystemException, PersistenceException
  {
    if (CollectionUtils.notEmpty(attachments))
    {
      DocumentManagerEx documentManagerEx = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
      String toolSpecificFileLocation = callback.getToolPath(course);
      for(SingleFileTORest singleFile : attachments)
      {
       Resource fileToMove = documentManagerEx.loadResource(singleFile.getPermanentUrl());
       documentManagerEx.move(fileToMove.getLocation(), toolSpecificFileLocation, IDocumentManager.DuplicateFileHandling.Rename, true, true);
      }
    }
  }
}
