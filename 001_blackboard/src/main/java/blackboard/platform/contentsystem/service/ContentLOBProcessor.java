/*
 * Parses a formatted-text body as XML with jsoup, finds every element whose href, src or data
 * attribute or flashvars parameter names a file, copies those files into the content system and
 * rewrites each reference to a placeholder template URL. The static execute methods build a
 * processor for one body, course and content id, then process walks the resource elements. For
 * each element, process reads the URL, looks for a matching local file, asks
 * ignoreRewriteURLReview whether to skip it, and then either reuses a permanent id or persists the
 * file to private or public storage. It then writes the template back into the element. The target
 * folder is resolved once and cached. After the loop, emptied embedded folders are removed and the
 * document is serialized back in the body's original type.
 */
package blackboard.platform.contentsystem.service;

import blackboard.base.FormattedText;
import blackboard.base.NestedRuntimeException;
import blackboard.data.BbFile;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.manager.CSResourceLinkDAO;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.IDocumentManagerEx;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.Location;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rest.file.attachment.UltraFileUsageManagerExtension;
import blackboard.platform.rest.file.attachment.UltraFileUsageManagerExtensionFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.CollectionUtils;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;
import blackboard.util.UrlUtil;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * Rewrites the resource URLs embedded in formatted text so that they point at
 * copies persisted in the content system.
 *
 */
public class ContentLOBProcessor
  {

  /**
   * The br tags are normalized before parsing because the XML parser needs well-formed markup. An
   * unclosed <br> would otherwise be read as an open element that swallows the content after it.
   */
  private ContentLOBProcessor(FormattedText body, Course course, Id contentId)
      {
    _body = body;
    String bodyText = reformatEmptyLineElements(body.getText());
    _document = Jsoup.parse(bodyText, "", Parser.xmlParser());
    
    // Pretty printing is off so serialization adds no whitespace to the author's text. XML syntax
    // keeps self-closing tags such as <br /> in the output.
    Document.OutputSettings settings = new Document.OutputSettings();
    settings.prettyPrint(false);
    settings.syntax(Document.OutputSettings.Syntax.xml);
    
    _document.outputSettings(settings);
    _course = course;
    _contentId = contentId;
    }
  
  /**
   * Normalize the \<br\> tags to self closing ones, and fill the empty \<p\> tags
   * @param body
   * @return the normalized body string
   */
  private String reformatEmptyLineElements(String body)
    {
    // Null or empty text is returned unchanged, and no parsing of tags is attempted.
    if(StringUtil.isEmpty(body))
      return body;
    
    try
      {
      // Forms such as <BR> and < br > become <br />. <br/> and <br /> do not match and are left as
      // they are.
      Matcher m = OPEN_BR_PATTERN.matcher(body);
      body = m.replaceAll(SELF_CLOSING_BR);
      
      // A stray closing tag such as </br> is also turned into a self-closing br rather than being
      // dropped.
      m = CLOSING_BR_PATTERN.matcher(body);
      body = m.replaceAll(SELF_CLOSING_BR);
      
      // To ensure the empty \<p>\</p> display an empty line.
      body = body.replaceAll(EMPTY_PR, PR_EMPTY_LINE);
      
      }
    catch(RuntimeException exc)
      {
      // On failure the error is logged, and the body is returned with whatever replacements were
      // already applied.
      String msg = String.format("Could not search/replace br tags [%s]", body);
      LogServiceFactory.getInstance().logError(msg, exc);
      }
      
    return body;
    }

  /**
   * Elements are gathered per attribute, in the order href, src, data, so an element that carries
   * two of these attributes appears once for each. For a flashvars attribute the parent is
   * collected instead, for example the object that wraps an embed, so the flash branch of
   * getResourceValue sees the whole group.
   */
  private Elements getResourceElements()
    {    
    Elements elements = new Elements();
    String[] attrs = new String[]{"href", "src", "data"};
    for(String att : attrs)
      elements.addAll(_document.getElementsByAttribute(att));
    Elements flashElements = _document.getElementsByAttribute(FLASH_FILE_VARS);
    
    
    for(Element element : flashElements)
      {
      elements.add(element.parent());
      }
    return elements;
    }
  
  /**
   * Searches the element and its descendants for an attribute named flashvars.
   */
  private boolean hasFlashVariables(Element element)
    {
    Elements check = element.getElementsByAttribute(FLASH_FILE_VARS);
    return !CollectionUtils.isEmpty(check);
    }
  
  /**
   * Reads the first param whose name is flashvars. Example: value url=/f/a.swf&autoplay=1 gives
   * URL /f/a.swf and footer &autoplay=1, and the footer is kept so setTemplateFormat can append it
   * again. An & at index 0 is not treated as a separator.
   */
  private BbURL getFlashResource(Element element)
    {
    Elements urlElements = element.getElementsByAttributeValue("name", FLASH_FILE_VARS);
    if(urlElements.isEmpty())
      return BbURL.INVALID;
    
    String url = urlElements.get(0).attr("value");
    url = TextFormat.replace(url, "url=", "");
    int pos = url.indexOf("&");
    String footer = "";
    if(pos > 0)
      {
      footer = url.substring(pos);
      url = url.substring(0, pos);
      }
    return new BbURL(url, BbURL.Type.FLASH, footer);
    }
  
  /**
   * Flash takes precedence. Otherwise the first of href, src and data present on the element
   * supplies the URL, and its attribute name becomes the type.
   */
  private BbURL getResourceValue(Element element)
    {
    if(hasFlashVariables(element))
      {
      return getFlashResource(element);
      }
    String[] attrs = new String[]{"href", "src", "data"};
    for(String att : attrs)
      {
      if(element.hasAttr(att))
        {
        return new BbURL(element.attr(att), att);
        }
      }
    return BbURL.INVALID;
    }
  
  /**
   * Writes the rewritten URL back into the element. In the flash branch the template goes into the
   * first flashvars param and into the first embed's flashvars attribute, and the method returns
   * early.
   */
  @VisibleForTesting
  static void setResourceValue(Element element, BbURL url, ResourceURL resourceUrl)
    {
    handleVideoTag(element, url);
    if(url.isFlash())
      {
      Elements flashElements = element.getElementsByAttributeValue("name", FLASH_FILE_VARS);
      if(CollectionUtils.notEmpty(flashElements))
        {
        flashElements.get(0).attr("value", url.getTemplateFormat());
        }
      flashElements = element.getElementsByTag("embed");
      if(CollectionUtils.notEmpty(flashElements))
        {
        flashElements.get(0).attr(FLASH_FILE_VARS, url.getTemplateFormat());
        }
      return;
      }

    // When the element's visible text shows the original URL, as in a link whose text is its
    // address, that text is replaced by the full web URL of the stored resource. The text thus
    // stays readable instead of showing a template.
    String textValue = element.text();
    if(textValue.contains(url.getValue()))
      {
      String webUrl = ContentSystemServiceExFactory.getInstance().getDocumentManager().getResourceUrl(resourceUrl.getLocation());
      webUrl = UrlUtil.calculateFullUrl(webUrl);
      textValue = StringUtil.replace(textValue, url.getValue(), webUrl);
      element.text(textValue);
      }
    // The attribute named by getType is overwritten. A URL of type UNKNOWN is therefore written to
    // href.
    element.attr(url.getType(), url.getTemplateFormat());
    if(url.isHref())
      {
      // data-mce-href is only refreshed when it already has a value, so it never points back at
      // the old location.
      String dataMceHref = element.attr(DATA_MCE_HREF);
      if(StringUtil.notEmpty(dataMceHref))
        element.attr(DATA_MCE_HREF, url.getTemplateFormat());
      }
    }
  /**
   * video tags are a special case in which we want to store the "src" of the embedded video.
   * The video tag may not initially have a src attribute, so we need to make sure we create it.
   * In addition, the child "object" tags of a video tag are removed.
   */
  private static void handleVideoTag(Element element, BbURL url) 
    {
    // Uses the raw template rather than the template format, so a video src never carries a flash
    // url= prefix or footer. Setting the attribute creates src when it was absent.
    boolean isVideoTag = element.tagName().equals("video");
    if(isVideoTag)
      {
      BbURL bbSrcUrl = new BbURL(element.attr("src"), "src");
      bbSrcUrl.setTemplateFormat(url.getTemplate());
      element.attr(bbSrcUrl.getType(), bbSrcUrl.getTemplateFormat());
      Elements objectTags = element.select("object");
      for (Element objectTag : objectTags) 
        {
        objectTag.remove();
        }
      }
    }

  /**
   * Returns true when the element must be left untouched. The checks run in order and the first
   * match decides. A local file found means the URL is never skipped. Session storage is skipped
   * unless it is the user's own. A protected resource is skipped only when a link already exists
   * for this parent, resource and version, and never when parentId is null. Constructed URLs are
   * skipped.
   */
  @VisibleForTesting
  protected static boolean ignoreRewriteURLReview(File srcFile, ResourceURL url, BbURL rawUrl, Id parentId)
    {
    if(srcFile != null)
      return false;
    
    if(ResourceUtil.inPrivateSessionStorage(url))
      {
      return !ResourceUtil.inMyPrivateSessionStorage(url);
      }
    
    if(url.getUserAvailability() == ResourceURL.Availability.Protected)
      {
      if(parentId != null)
        {
        CSResourceLinkDAO dao  = new CSResourceLinkDAO();
        List<CSResourceLink> links = dao.loadByParentIdAndResourceIdAndRevisionId(parentId,
                                                                                  url.getLinkResourceId(), 
                                                                                  url.getLinkResourceVersion());
        return !links.isEmpty();
        }
      return false;
      }
    
    //ignore URLs with constructed url base
    if(ResourceUtil.isConstructedURL(rawUrl.getValue()))
      {
      return true;
      }

    // Inside this block a bbupload: URL is always processed, and a path beginning with bbcswebdav
    // is skipped. Relative URLs are skipped only when they parse as invalid. Any exception, such
    // as a malformed URI or an opaque URI like mailto: whose path is null, logs and skips the URL.
    try
      {
      //always process urls of uploaded temp files
      if(rawUrl.getValue().startsWith(ContentLOBProcessor.BB_UPLOAD_PROTOCOL))
          return false;
      
      if(rawUrl.pathStartsWith("bbcswebdav"))
        return true;

      if(!rawUrl.isAbsolute())
        {
        return !url.isValid();
        }
      }
    catch(Exception exc)
      {
      String msg = String.format("Error occurred validating URL [%s]", rawUrl.getValue());
      LogServiceFactory.getInstance().logError(msg, exc);
      return true;
      }
    
    // An absolute URL that reached here is skipped when it is invalid or already in private
    // storage.
    return !url.isValid() || ResourceUtil.inPrivateStorage(url);    
    }

  /**
   * Copies one resource into private documents when the source uses them, or else into the general
   * document store. An existing file of the same name is replaced. A found local file wins over
   * the parsed URL location. Returns the first written URL, or an empty string when nothing was
   * written, which process treats as skip.
   */
  private String persistPrivateResources(Location source, File srcFile, String fileName, String targetCSFolder, ResourceURL url, boolean isPublicAPITempFile, String publicAPIUploadId)
      throws FileSystemException, PersistenceException, BbSecurityException
    {
    IDocumentManagerEx outputDocMgr = null;
    if(source.getUsesPrivateDocumentsForEmbeddedFiles())
      outputDocMgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
    else
      outputDocMgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();

    List<String> csUrls = null;
    if(null != srcFile)
      csUrls = outputDocMgr.writeToContentSystem(srcFile, targetCSFolder, fileName, IDocumentManager.DuplicateFileHandling.Replace);
    else
      {
      String location = url.getLocation();
      String normalizedFileName = fileName;
      // For a bbupload: temp file, the location and cleaned name come from the guest-session temp
      // file instead of the URL.
      if(isPublicAPITempFile) 
        {
        UltraFileUsageManagerExtension ultraFileUsageManagerExtension = UltraFileUsageManagerExtensionFactory.getInstance();
        BbFile srcBbFile = ultraFileUsageManagerExtension.getTempFileFromGuestSessionStorage(publicAPIUploadId);
        location = srcBbFile.getPath();
        normalizedFileName = ContentSystemServiceExFactory.getInstance().getNavigationManager().cleanupFileName( FileUtil.getFileName(location));
        }
      if(StringUtil.notEmpty(location))
        csUrls = outputDocMgr.writeToContentSystem(location, targetCSFolder, normalizedFileName, IDocumentManager.DuplicateFileHandling.Replace);
      }
    
    return CollectionUtils.isEmpty(csUrls) ? "" : csUrls.get(0);
    }
  
  /**
   * Writes into the public document store, creating missing parent folders. A clashing name is
   * renamed rather than replaced, so existing files are kept.
   */
  private String persistPublicResources(File srcFile, String fileName, String targetCSFolder, ResourceURL url, boolean isPublicAPITempFile, String publicAPIUploadId)
      throws FileSystemException, PersistenceException, BbSecurityException
    {
    List<String> csUrls = null;
    if(null != srcFile)
      {
      csUrls = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().writeToContentSystemAndCreateParentFolderIfNotExist(srcFile, targetCSFolder, fileName, IDocumentManager.DuplicateFileHandling.Rename);
      }
    else
      {
      String location = url.getLocation();
      String normalizedFileName = fileName;
      if(isPublicAPITempFile) 
        {
        UltraFileUsageManagerExtension ultraFileUsageManagerExtension = UltraFileUsageManagerExtensionFactory.getInstance();
        BbFile srcBbFile = ultraFileUsageManagerExtension.getTempFileFromGuestSessionStorage(publicAPIUploadId);
        location = srcBbFile.getPath();
        normalizedFileName = ContentSystemServiceExFactory.getInstance().getNavigationManager().cleanupFileName( FileUtil.getFileName(location));
        }
      if(StringUtil.notEmpty(location) )
        {
        csUrls = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().writeToContentSystemAndCreateParentFolderIfNotExist(location, 
          targetCSFolder, normalizedFileName, IDocumentManager.DuplicateFileHandling.Rename);
        }
      }
    
    return CollectionUtils.isEmpty(csUrls) ? "" : csUrls.get(0);
    }  

  /**
   * The result is cached in _defaultRemoteFolder after its first non-empty value. Later calls for
   * the same processor therefore ignore the strategy and source.
   */
  private String getTargetRemoteFolder(SaveEmbeddedFilesStrategy saveEmbeddedFilesStrategy, Location source) throws FileSystemException
    {
    if(StringUtil.notEmpty(_defaultRemoteFolder))
      return _defaultRemoteFolder;
        
    // The strategy's own folder comes first. When that is empty, a course whose status passes
    // isUltra gets a tool-specific course-files folder, and everything else gets a folder derived
    // from the current context.
    _defaultRemoteFolder = saveEmbeddedFilesStrategy.getTargetContentSystemFolder();
    
    // Copy to remote folder for Ultras Course Files
    if(StringUtil.isEmpty(_defaultRemoteFolder))
      {
      if(isCourseAttached() && _course.getUltraStatus().isUltra())
        {
        _defaultRemoteFolder = ContentSystemServiceExFactory.getInstance().getNavigationManager().buildCourseFilesEmbeddedToolSpecificFolderPath(source);
        }
      else
        {
        // create folder based by information in user context
        _defaultRemoteFolder = ContentSystemServiceExFactory.getInstance().getNavigationManager().getLocationByContext();
        }
      }
    
    // The folder is URL-decoded before use, and the decoded form is what is cached.
    _defaultRemoteFolder = UrlUtil.decodeUrl(_defaultRemoteFolder);
    return _defaultRemoteFolder;
    }
  
  public static FormattedText execute(SaveEmbeddedFilesStrategy saveEmbeddedFilesStrategy, Location source, FormattedText body) throws FileSystemException
    {    
    // Takes the course and content id from the current request context. The other overload lets a
    // caller name a target course and content id directly.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    ContentLOBProcessor xmlUtil = new ContentLOBProcessor(body, ctx.getCourse(), ctx.getContentId());
    return xmlUtil.process(saveEmbeddedFilesStrategy, source);
    }
  
  public static FormattedText execute(Course tgtCourse, SaveEmbeddedFilesStrategy saveEmbeddedFilesStrategy, Location source, FormattedText body, Id contentId) throws FileSystemException
    {
    ContentLOBProcessor xmlUtil = new ContentLOBProcessor(body, tgtCourse, contentId);
    return xmlUtil.process(saveEmbeddedFilesStrategy, source);
    }

  /**
   * Here we only allow use to write permission URL as XID url if 
   *  1. The resource url has user level access (accessible resource urls) 
   *   or  
   *  2. The xid is under current editing folder.
   *  otherwise, we would replace use XID url in input with Xythos frame path.
   */
  private static boolean canUserWriteXIDUrl(ResourceURL resourceUrl, Location source) {
    // Accessible resources may always be written as XID links. Otherwise the link is allowed only
    // when the resource location contains the embedded-file directory relative to the course root.
    if(ResourceURL.Availability.Accessible == resourceUrl.getUserAvailability()) {
        return true;
    }

    String localFilePath = source.getEmbeddedFileDirectory();
    CourseFileManager courseFileMgr = (CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
    String path;
    try {
        // The course root plus "1" is stripped as a prefix from the embedded-file directory and
        // the rest is normalized. If the result is empty, the method returns false.
        File prefix = new File(courseFileMgr.getRootDirectory(), "1");
        path = StringUtil.replace(localFilePath, prefix.getPath(), "");
        path = ResourceUtil.normalizeResourceLocation(path);
    } catch (FileSystemException e) {
        // The checked exception is wrapped as a runtime exception. When this runs inside process,
        // it is rewrapped there as a FileSystemException.
        throw new NestedRuntimeException(e);
    }
    return StringUtil.notEmpty(path) && resourceUrl.getLocation().contains(path);
}
  
  private FormattedText process(SaveEmbeddedFilesStrategy saveEmbeddedFilesStrategy, Location source) throws FileSystemException
    {
    // When the strategy forbids saving, the same body object is returned without parsing side
    // effects or file cleanup.
    if(saveEmbeddedFilesStrategy.cannotSaveToCs())
      {
      return _body;
      }
    
    String embeddedFileDir = source.getEmbeddedFileDirectory();

    try
      {
      // The default folder is resolved once before the loop.
      String defaultTargetCSFolder = getTargetRemoteFolder(saveEmbeddedFilesStrategy, source);
      
      for(Element element : getResourceElements())
        {
        String targetCSFolder = defaultTargetCSFolder;
        // For math-image sources, each element may get its own folder, chosen from the full body
        // text and the element's markup.
        if (source.useMathImageDir()) {
          // we may have to change targetCSFolder for this image.
          targetCSFolder = ContentSystemServiceExFactory.getInstance().getNavigationManager().getDefaultWirisLocation(_body.getText(), element.toString(), defaultTargetCSFolder);
        }
        
        BbURL bbUrl = getResourceValue(element);
        if(!BbURL.isValid(bbUrl))
          continue;
        // here need to check if it is coming from public api and set the upload id and fileName
        boolean isPublicAPITempFile = BbURL.Type.HREF.toString().toLowerCase().equals(bbUrl.getType()) && bbUrl.getValue().startsWith(ContentLOBProcessor.BB_UPLOAD_PROTOCOL);
        String fileName = FileUtil.getFileName(bbUrl.getValue());
        String uploadId = null;
        if (isPublicAPITempFile)
        {
          uploadId = fileName;
          UltraFileUsageManagerExtension fileMan = UltraFileUsageManagerExtensionFactory.getInstance();
          BbFile tempFile = fileMan.getTempFileFromGuestSessionStorage(uploadId);
          fileName = tempFile.getDisplayFilename();
        }
        fileName = ContentSystemServiceExFactory.getInstance().getNavigationManager().cleanupFileName( fileName );
        
        // The cleaned file name is used both to find the local file and as the name under which it
        // is written.
        File srcFile = findLocalResource(embeddedFileDir, fileName, bbUrl.getValue());
        ResourceURL resourceUrl = ContentSystemServiceExFactory.getInstance().getNavigationManager().parseResourceLocation(bbUrl.getValue());
        if(ignoreRewriteURLReview(srcFile, resourceUrl, bbUrl, _contentId))
          continue;
               
        String newResourceIdentifier = null;
        boolean userCanRewriteUrl = canUserWriteXIDUrl(resourceUrl, source);
        boolean isSourceInUsersSessionFolder = ResourceUtil.inMyPrivateSessionStorage(resourceUrl);
        
        // A resource with a permanent id outside the user's own session folder is not copied. It
        // is referenced as "/" plus its XID when the user may write that link, and by its existing
        // location otherwise.
        if(StringUtil.notEmpty(resourceUrl.getPermanentId()) && !isSourceInUsersSessionFolder)
          {
          if(userCanRewriteUrl) {
              newResourceIdentifier = String.format("%c%s", '/', ResourceLinkUtil.getLinkXid(resourceUrl));
          } else {
              newResourceIdentifier = resourceUrl.getLocation();
          }
          }
        else 
        {
          // Every other resource is copied, into private documents or into public storage
          // depending on the source.
          if (source.getUsesPrivateDocumentsForEmbeddedFiles()) 
              newResourceIdentifier = persistPrivateResources(source, srcFile, fileName, targetCSFolder, resourceUrl, isPublicAPITempFile, uploadId);
          else
              newResourceIdentifier = persistPublicResources(srcFile, fileName, targetCSFolder, resourceUrl, isPublicAPITempFile, uploadId);
        }

        // An empty identifier means nothing was written, so the element keeps its original URL.
        if(StringUtil.isEmpty(newResourceIdentifier))
          continue;
        // With no source, the request-stub template with the identifier is used for non-private
        // resources the user cannot link by XID. The other resources get the source-specific
        // template with an encoded file name.
        if(!ResourceUtil.inPrivateStorage(resourceUrl) && !userCanRewriteUrl) {
            setTemplateURLForPersistence(bbUrl, null, null, newResourceIdentifier, false);
        } else {
            setTemplateURLForPersistence(bbUrl, source, fileName, newResourceIdentifier, true);
        }
        setResourceValue(element, bbUrl, resourceUrl);
        // The local copy is removed only after the element points at the stored file.
        FileUtil.delete(srcFile);         
       
        }
      // Cleanup runs once after all elements, so a folder still holding files for later elements
      // is not removed early.
      cleanupEmbeddedFolders(embeddedFileDir);
      
      return new FormattedText(_document.html(), _body.getType());
   
      }
    catch (FileSystemException e)
      {
      throw e; // rethrow to upper layer
      }
    catch(Exception exc)
      {
      throw new FileSystemException(exc.getMessage(), exc);
      }
    }

  /**
   * With a course, only empty directories are removed, up to the course root. Without a course,
   * the whole embedded directory is deleted.
   */
  private void cleanupEmbeddedFolders(String embeddedFileDir) throws FileSystemException
    {    
    File courseRootDirectory = null;
    if(isCourseAttached())
      {
      CourseFileManager mgr = (CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
      courseRootDirectory = mgr.getRootDirectory(_course);
      }
    
    File embeddedDirFileObj = new File(embeddedFileDir);
    if(courseRootDirectory != null)
      {
      FileUtilEx.deleteEmptyDirectories(embeddedDirFileObj, courseRootDirectory);
      }
    else
      {
      FileUtilEx.deleteFile(embeddedDirFileObj);
      }
    }
    
  /**
   * Returns a local file only for absolute URLs. A relative URL returns null before any lookup.
   */
  private File findLocalResource(String embeddedFileDir, String fileName, String url)
    {
    if(UrlUtil.notAbsoluteURL(url))
      return null;
    try
      {
      // An embedded directory that does not start with "/" is searched first for the cleaned file
      // name. Directories are not accepted.
      if(StringUtil.notEmpty(embeddedFileDir)  && !embeddedFileDir.startsWith("/")) 
        {
        File sourceFile = FileUtil.getSafeFile(new File(embeddedFileDir, fileName));
        if(sourceFile.exists() && !sourceFile.isDirectory())
          return sourceFile;
        }
      // Content-system URLs are not mapped to local files.
      if(StringUtil.isEmpty(url) || url.contains("bbcswebdav"))
        return null;
      
      String serverName = UrlUtil.getHostName(null);
      URI fileUri = new URI(url);
      String filePath = fileUri.getPath();

      // The lookup stops when the URL has no path, or when both this server's host name and the
      // URL's host are known and differ. A missing host on either side lets the lookup proceed.
      if(!StringUtil.notEmpty(filePath) ||
          !StringUtil.isEmpty(serverName) && 
          !StringUtil.isEmpty(fileUri.getHost()) &&
          !serverName.equalsIgnoreCase(fileUri.getHost()))
        return null;
      
      // Maps the URL path onto the data directory. Example: path /courses/C1/a.png becomes that
      // path appended to the data directory.
      File sourceFile = FileUtil.getSafeFile(new File(FileSystemServiceFactory.getInstance().getVIDataDirectory() + filePath));
      
      if(sourceFile.exists() && !sourceFile.isDirectory())
        return isFileInPlaygroundFolder(sourceFile) ? null : sourceFile;
      }
     catch(Exception e)
      {
      // Lookup failures are logged at debug level and treated as no local file.
      LogServiceFactory.getInstance().logDebug("Failed to find embedded file in dir: " + embeddedFileDir + " or by parsing url: " + url, e);
      }
    return null;
    }

  /**
   * The check is a string prefix test on paths. It applies only when a course is attached and its
   * ppg folder exists.
   */
  private boolean isFileInPlaygroundFolder(File sourceFile) throws FileSystemException
    {
    if(!isCourseAttached())
      return false;
    
    FileSystemService fss = FileSystemServiceFactory.getInstance(); 
    CourseFileManager fMgr = (CourseFileManager)fss.getFileManager(Course.DATA_TYPE);
    File courseDir = fMgr.getRootDirectory(_course.getCourseId());
    File ppgDir = new File(courseDir, PPG_DIR);
    
    return ppgDir.exists() && sourceFile.getPath().startsWith(ppgDir.getPath());
    }

  private boolean isCourseAttached()
    {
    return _course != null;
    }
  /**
   * 
   * @param encodeUrl when path contain spaces & characters that need to be encoded
   */
  private void setTemplateURLForPersistence(BbURL url, Location source, String fileName, String xythosId, boolean encodeUrl)
    {
    String template;
     
    if (source == null) {
        template = URL_TEMPLATE;
    } else if (source.getUsesPrivateDocumentsForEmbeddedFiles())
       {
       if(source.useCSLocationForPrivateDocuments())
         {
         template = PRIVATE_DOCUMENT_CSLOCATION_URL_TEMPLATE;
         }
       else
         {
         template = PRIVATE_DOCUMENT_CFLOCATION_URL_TEMPLATE;
         }
       } 
    else if(source.getSaveAsArtifact())
      {
      template = ARTIFACT_TEMPLATE;
      }
    else
      {
      template = URL_TEMPLATE;
      }
    String xythosFileUrl;
    //public embedded file
    if (source == null) {
        xythosFileUrl = String.format(template, xythosId);
    } else if(source.getUsesPrivateDocumentsForEmbeddedFiles()) {
        if(encodeUrl)
          {
            fileName = UrlUtil.encodeUrl(fileName);
          }
        xythosFileUrl = String.format(template, fileName);
    } else {
        xythosFileUrl = String.format(template, xythosId);
    }

    url.setTemplateFormat(xythosFileUrl);
    }
  
  @VisibleForTesting
  static class BbURL
    {
    static enum Type
      {
      FLASH,
      HREF,
      SRC,
      DATA,
      UNKNOWN
      }
    /**
     * INVALID is a shared sentinel and is compared by identity. isValid also rejects any URL with
     * an empty value.
     */
    static BbURL INVALID = new BbURL((String)null, Type.UNKNOWN);
    String _urlValue;
    Type _type;
    String _templateFormat;
    String _templateFooter;
    String _template;
    
    @VisibleForTesting
    BbURL(String urlValue, Type type)
      {
      _urlValue = urlValue;
      _type = type;  
      }
    
    private  BbURL(String urlValue, Type type, String templateFooter)
      {
      _urlValue = urlValue;
      _type = type; 
      _templateFooter = templateFooter;
      }
    
    static boolean isValid(BbURL url)
      {
      if(url == INVALID)
        {
        return false;
        }
      
      return StringUtil.notEmpty(url._urlValue);
      }    
    
    /**
     * The attribute name is upper-cased into the enum, so "href" gives HREF. A name with no
     * matching constant throws IllegalArgumentException.
     */
    private  BbURL(String urlValue, String type)
      {
      this(urlValue, Type.valueOf(type.toUpperCase()));
      }
    
    /**
     * For flash, the stored format becomes url=, then the template, then the footer. Example:
     * template T and footer &autoplay=1 give url=T&autoplay=1.
     */
    void setTemplateFormat(String template)
      {
      _template = template;
      if(isFlash())
        {
        _templateFormat = String.format("url=%s%s", template, _templateFooter);
        }
      else
        {
        _templateFormat = template;
        }
      }

    String getValue()
      {
      return _urlValue;
      }
    
    String getTemplate()
      {
      return _template;
      }
    
    String getTemplateFormat()
      {
      return _templateFormat;
      }
    
    /**
     * Values that already start with one of the template prefixes count as absolute without
     * parsing. Anything else is parsed as a URI, which throws for malformed input.
     */
    boolean isAbsolute() throws URISyntaxException
      {
      String url = getValue();
      
      //ignore these scenarios
      if(url.startsWith("@X@EmbeddedFile.requestUrlStub@X@") ||
         url.startsWith("@X@EmbeddedFile.cslocation@X@") ||
         url.startsWith("@X@EmbeddedFile.location@X@"))
        return true;
      
      URI uri = new URI(url);
      return uri.isAbsolute();          
      }
    
    /**
     * Any leading template prefix is removed before the path is tested. An opaque URI has a null
     * path, so the call fails instead of returning false.
     */
    boolean pathStartsWith(String path) throws URISyntaxException
      {
      String url = getValue();
      
      //ignore these scenarios
      url = url.replaceFirst("^@X@EmbeddedFile.requestUrlStub@X@", "");
      url = url.replaceFirst("^@X@EmbeddedFile.cslocation@X@", "");
      url = url.replaceFirst("^@X@EmbeddedFile.location@X@", "");
      
      URI uri = new URI(url);
      return uri.getPath().startsWith(path);
      }
    
    /**
     * UNKNOWN maps to href, so a rewrite always targets an existing attribute name.
     */
    String getType()
      {
      switch(_type)
        {
        case FLASH:
        case HREF:
        case SRC:
        case DATA:
          return _type.toString().toLowerCase();
        default:
          return BbURL.Type.HREF.toString().toLowerCase();
            
        }
      
      }

    boolean isFlash()
      {
      return Type.FLASH == _type;
      }
    
    boolean isHref()
      {
      return Type.HREF == _type;
      }
    }

  private static final String DATA_MCE_HREF = "data-mce-href";
  /**
   * The %1$s placeholder receives the identifier or file name in setTemplateURLForPersistence.
   */
  private static final String URL_TEMPLATE = "@X@EmbeddedFile.requestUrlStub@X@bbcswebdav%1$s";
  
  private static final String ARTIFACT_TEMPLATE = "/bbcswebdav%1$s";
  
  private static final String PRIVATE_DOCUMENT_CSLOCATION_URL_TEMPLATE = "@X@EmbeddedFile.cslocation@X@%1$s";
  private static final String PRIVATE_DOCUMENT_CFLOCATION_URL_TEMPLATE = "@X@EmbeddedFile.location@X@%1$s";
  
  /**
   * Serves both as an attribute name and as the name value of a param element.
   */
  private static final String FLASH_FILE_VARS = "flashvars";
  private static final String PPG_DIR = "ppg";
  /**
   * Case-insensitive and tolerant of inner whitespace, so mixed-case or spaced br tags are
   * normalized too.
   */
  private static final Pattern OPEN_BR_PATTERN = Pattern.compile("<\\s*br\\s*>", Pattern.CASE_INSENSITIVE);
  private static final Pattern CLOSING_BR_PATTERN = Pattern.compile("<\\s*/\\s*br\\s*>", Pattern.CASE_INSENSITIVE);
  
  private static final String SELF_CLOSING_BR = "<br />";

  private static final String EMPTY_PR = "<p></p>";
  private static final String PR_EMPTY_LINE = "<p><br /></p>";
  public static final String BB_UPLOAD_PROTOCOL = "bbupload:";


  /**
   * The parsed body. It is mutated in place by setResourceValue and serialized at the end of
   * process.
   */
  private Document _document;
  private FormattedText _body;
  private Course _course;  
  /**
   * Used as the parent id when ignoreRewriteURLReview looks for existing resource links.
   */
  private Id _contentId;
  
  /**
   * Caches the decoded default target folder for the lifetime of this processor.
   */
  private String _defaultRemoteFolder;
  
  
  }
