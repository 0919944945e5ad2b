/*
 * Turns the parallel parameter arrays a file picker submits into per-attachment maps keyed by
 * attachment position, then answers index-based questions from those maps. The constructor walks
 * the attachment-type array once; each type reads its own arrays, some by a per-type counter and
 * some by the overall index, and content system entries may register resource links through
 * processPermissions when a course is in context. All instance state is filled in the constructor
 * and only read afterwards. Static helpers also register resource links without a picker instance
 * and write single JSON objects as ajax responses.
 */
package blackboard.servlet.helper;

import blackboard.data.BbFile;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.MultipartRequest;
import blackboard.platform.filesystem.manager.UltraFileUsageManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.servlet.processing.JspCapture;
import blackboard.servlet.data.ngui.EmbedOptions;
import blackboard.servlet.util.FormFileInputUtil;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;
import blackboard.util.XSSUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSON;
import net.sf.json.JSONSerializer;

/**
 * Provides information about the combination of content system, cloud and local file attachments submitted
 * through a file picker.
 */
public class FilePickerRequestHelper implements FilePickerHelper
{
  /**
   * Count of submitted attachment types, or 0 when none were sent or a single empty type was sent;
   * getters expect indexes from 0 to this value minus 1.
   */
  private final int _numAttachments;
  /**
   * Every map below is keyed by attachment index and holds entries only for the indexes whose type
   * filled it, so getters return null for other indexes.
   */
  private final Map<Integer, AttachmentType> _attachmentTypes;
  private final Map<Integer, String> _newCSFiles;
  private final Map<Integer, String> _newCSFileUrls;
  private final Map<Integer, File> _newLocalFiles;
  private final Map<Integer, String> _newLocalFileNames;
  private final Map<Integer, String> _linkTitles;
  private final Map<Integer, SpecialAction> _specialActions;
  private final Map<Integer, EmbedOptions> _embedOptions;
  private final Map<Integer, String> _csMetadata;
  private final Map<Integer, String> _csMetadataSynchronized;
  private final Map<Integer, String> _csMetadataFormat;
  private final Map<Integer, String> _attachmentIdStrings;
  private final Map<Integer, Boolean> _attachmentRemoveMap;
  private final String _targetFolder;
  private final Map<Integer, BbFile> _newCloudFiles;
  /**
   * Holds a flag only for cloud files that were resolved and sent with a filtered-names value.
   */
  private final Map<Integer, Boolean> _newCloudFileToWasFileFilteringNeededMap;
  /**
   * Set only when a permission index parameter was sent; _shouldProcessPermissions turns true only
   * if a course was found, which guards the later _course.getId() calls.
   */
  private Course _course = null;
  private boolean _shouldProcessPermissions = false;

  public FilePickerRequestHelper(String baseElementName, MultipartRequest request)
  {
    // With a null parent id, processPermissions registers nothing, because it requires a parent.
    this(baseElementName, request, null);
  }

  public FilePickerRequestHelper(String baseElementName, MultipartRequest request, Id parentId)
  {
    _attachmentTypes = new HashMap<>();
    _newCSFiles = new HashMap<>();
    _newCSFileUrls = new HashMap<>();
    _newLocalFiles = new HashMap<>();
    _newLocalFileNames = new HashMap<>();
    _linkTitles = new HashMap<>();
    _specialActions = new HashMap<>();
    _embedOptions = new HashMap<>();
    _csMetadata = new HashMap<>();
    _csMetadataSynchronized = new HashMap<>();
    _csMetadataFormat = new HashMap<>();
    _attachmentIdStrings = new HashMap<>();
    _attachmentRemoveMap = new HashMap<>();
    _newCloudFiles = new HashMap<>();
    _newCloudFileToWasFileFilteringNeededMap = new HashMap<>();

    // Parse out metadata.
    String[] attachmentTypesStr = request.getParameterValues(baseElementName + "_attachmentType");
    // These arrays follow two indexing schemes: the cloud, content system path, URL and metadata
    // arrays are read by per-type counters, while type, special action, file id, permission index
    // and link title arrays are read by the overall attachment index.
    String[] csFilesStr = request.getParameterValues(FormFileInputUtil.getFilePathParameterName(baseElementName));
    String[] csFilesUrl = request.getParameterValues(baseElementName + "_CSFileUrl");
    String[] linkTitlesStr = request.getParameterValues(baseElementName + "_linkTitle");
    String[] specialActionsStr = request.getParameterValues(baseElementName + "_specialAction");
    String[] specialActionIndexesStr = request.getParameterValues(baseElementName + "_specialActionIndex");
    String[] csPermissionOptionsIndexesStr = request.getParameterValues(baseElementName + "_permissionOptionsIndex");
    String[] csMetadataStrs = request.getParameterValues(baseElementName + "_CSMetadata");
    String[] csMetadataSynchronizedStrs = request.getParameterValues(baseElementName + "_CSMetadataSync");
    String[] csMetadataFormatStrs = request.getParameterValues(baseElementName + "_CSMetadataFormat");
    String[] fileIdsStr = request.getParameterValues(baseElementName + "_fileId");
    String[] removeStr = request.getParameterValues(baseElementName + "_remove");
    String[] cloudFileTempLocations = request.getParameterValues(baseElementName + "_CloudFileTempLocation");
    String[] cloudFileNames = request.getParameterValues(baseElementName + "_CloudFileTempLocationFileNames");
    String[] cloudFilesFiltered = request
        .getParameterValues(baseElementName + "_CloudFileTempLocationFileNamesWasFilesFiltered");
    String[] courseFilesPermissionOptionsIndexesStr = request
        .getParameterValues(baseElementName + "_csPermissionOptionsIndex");
    String courseFilesPermissionsOptionPrefix = baseElementName + "_csPermissions";

    // The course is looked up only when at least one permission index array is non-empty.
    if ((courseFilesPermissionOptionsIndexesStr != null && courseFilesPermissionOptionsIndexesStr.length > 0) ||
        (csPermissionOptionsIndexesStr != null && csPermissionOptionsIndexesStr.length > 0)) {
      _course = ContextManagerFactory.getInstance().getContext().getCourse();
      if (_course != null) {
        _shouldProcessPermissions = true;
      }
    }

    // A missing type parameter means zero attachments, so the loop below never runs.
    int numAttachments = attachmentTypesStr != null ? attachmentTypesStr.length : 0;
    if (numAttachments == 1 && StringUtil.isEmpty(attachmentTypesStr[0]))
    {
      // A single empty attachment type means there are no attachments.
      numAttachments = 0;
    }

    _numAttachments = numAttachments;
    // Single optional value, null when not submitted.
    _targetFolder = request.getParameter(baseElementName + "_CSTarget");

    // Each counter advances only when its own type is handled. For types [L, C, L], the loop reads
    // LocalFile0, content system entry 0, then LocalFile1.
    int currentLocalCount = 0;
    int currentCSCount = 0;
    int currentCloudFileTempCount = 0;
    int removeCount = 0;

    for (int i = 0; i < _numAttachments; i++)
    {
      // parse attachment type
      AttachmentType type = AttachmentType.fromString(attachmentTypesStr[i]);
      // fromString throws IllegalArgumentException on an unknown code, which aborts construction.
      _attachmentTypes.put(i, type);

      switch (type)
      {
        // The cloud counter advances only when a temp file is resolved. A failed lookup leaves
        // this index without a file or flag.
        case NEW_CLOUD_FILE:
          // Prior to this, the cloud file that was uploaded was stored in a temp file.
          if (cloudFileTempLocations != null && cloudFileTempLocations.length > 0 && cloudFileNames != null &&
              cloudFileNames.length > 0)
          {
            String tempFolderLocationForCloudFiles = cloudFileTempLocations[currentCloudFileTempCount];
            try
            {
              String fileName = cloudFileNames[currentCloudFileTempCount];

              // A BbSecurityException from this lookup is caught below and logged, so construction
              // continues and getNewCloudFile returns null for this index.
              BbFile uploadedFile = UltraFileUsageManagerFactory.getInstance().getTempFile(
                  tempFolderLocationForCloudFiles, fileName);
              if (uploadedFile != null)
              {
                _newCloudFiles.put(i, uploadedFile);
                if (cloudFilesFiltered != null)
                {
                  // Boolean.valueOf yields true only for "true" in any letter case; every other
                  // value gives false.
                  Boolean wasCloudFileContentsFiltered = Boolean.valueOf(cloudFilesFiltered[currentCloudFileTempCount]);
                  _newCloudFileToWasFileFilteringNeededMap.put(i, wasCloudFileContentsFiltered);
                }

                currentCloudFileTempCount++;
              }
            }
            catch (BbSecurityException e)
            {
              LogServiceFactory.getInstance().logError("Failed to decrypt cloud file", e);
            }
          }
          break;
        // The file location comes from the path parameter, or from the link title at the content
        // system counter when no path array was sent; the URL uses the same fallback.
        case NEW_CONTENT_SYSTEM:
          if (csFilesStr != null) {
            _newCSFiles.put(i, csFilesStr[currentCSCount]);
          } else if (linkTitlesStr != null) {
            _newCSFiles.put(i, linkTitlesStr[currentCSCount]);
          }

          if (null != csFilesUrl) {
            _newCSFileUrls.put(i, csFilesUrl[currentCSCount]);
          } else if (null != linkTitlesStr) {
            _newCSFileUrls.put(i, linkTitlesStr[currentCSCount]);
          }

          // Metadata is not always submitted with CS files.
          if (csMetadataStrs != null)
          {
            // These two reads assume the sync and format arrays are submitted whenever the
            // metadata array is, at the same positions.
            _csMetadata.put(i, csMetadataStrs[currentCSCount]);
            _csMetadataSynchronized.put(i, csMetadataSynchronizedStrs[currentCSCount]);
            _csMetadataFormat.put(i, csMetadataFormatStrs[currentCSCount]);
          }

          // This permission array is indexed by the overall index i. Its value is a suffix: a
          // value of "2" reads baseName_csPermissions2 and baseName_permittedFiles2.
          if(_shouldProcessPermissions && courseFilesPermissionOptionsIndexesStr != null &&
              i < courseFilesPermissionOptionsIndexesStr.length && StringUtil.notEmpty(courseFilesPermissionOptionsIndexesStr[i])) {
            // A non-numeric value makes parseInt throw NumberFormatException out of the
            // constructor.
            int fileIndex = Integer.parseInt(courseFilesPermissionOptionsIndexesStr[i]);
            String permOption = request.getParameter(courseFilesPermissionsOptionPrefix + fileIndex);
            String permittedFiles = request.getParameter(baseElementName+"_permittedFiles"+fileIndex);
            if(fileIndex >= 0 &&  StringUtil.notEmpty(request.getParameter(courseFilesPermissionsOptionPrefix + fileIndex)))
            {
              // The stored content system location serves as the file id; an option key that
              // matches no CsPermissionOption is ignored by the private overload.
              processPermissions(permOption, _newCSFiles.get(Integer.valueOf(i)), permittedFiles ,parentId, _course.getId());
            }
          }
          // Advances even if no path or title was stored, keeping later content system entries
          // aligned with their array positions.
          currentCSCount++;
          break;
        case NEW_LOCAL:
          // fetch the actual file reference
          String fileParamKey = baseElementName + "_LocalFile" + currentLocalCount;
          // request should trim whitespace in file names
          File localFile = request.getFileFromParameterName(fileParamKey);
          if (localFile == null)
          {
            // Try again without trimming whitespace
            boolean shouldTrimParameterValue = false;
            // The second lookup uses the untrimmed parameter value, in case the trimmed lookup
            // found nothing.
            localFile = request.getFileFromParameterName(fileParamKey, shouldTrimParameterValue);
          }

          // The name is the raw parameter value, passed through XSSUtil.filter. A missing
          // parameter stays null.
          String name = request.getParameter(fileParamKey);
          if (null != name) {
            name = XSSUtil.filter(name, true);
          }
          _newLocalFileNames.put(i, name);
          _newLocalFiles.put(i, localFile);

          currentLocalCount++;
          break;
        case ATTACHED_LOCAL:
        case ATTACHED_CONTENT_SYSTEM:
          // Removal ids are matched in order: only the next unmatched remove id is compared. With
          // file ids [a, b, c], remove [c] marks only c. With remove [c, a], a and b are compared
          // with c and fail, c matches, and a is never marked because its turn has passed.
          _attachmentIdStrings.put(i, fileIdsStr[i]);
          if (removeStr != null && removeCount < removeStr.length && removeStr[removeCount].equals(fileIdsStr[i])) {
            _attachmentRemoveMap.put(i, true);
            removeCount++;
          }
          else {
            _attachmentRemoveMap.put(i, false);
          }
          break;
        default:
          // nothing
      }
      // parse special actions & embedding information
      if (specialActionsStr != null)
      {
        // valueOf needs the exact constant name (LINK, EMBED or PACKAGE) and throws
        // IllegalArgumentException otherwise.
        _specialActions.put(i, SpecialAction.valueOf(specialActionsStr[i]));
      }
      if (specialActionIndexesStr != null) {
        // The value selects which embed-option parameter group the factory reads; a null result
        // leaves no entry for this index.
        int index = Integer.parseInt(specialActionIndexesStr[i]);
        EmbedOptions embed = EmbedOptionsFactory.generateEmbedOptions(request, baseElementName, index);
        if (embed != null) {
          _embedOptions.put(i, embed);
        }
      }
      // Process Permission options
      if(_shouldProcessPermissions && csPermissionOptionsIndexesStr != null &&
          i < csPermissionOptionsIndexesStr.length && StringUtil.notEmpty(csPermissionOptionsIndexesStr[i])) {
        // This path reads baseName_permissions plus the index and requires only that the parameter
        // exists; an empty value is dropped by the private processPermissions.
        int index = Integer.parseInt(csPermissionOptionsIndexesStr[i]);
        if(index >= 0 && null != request.getParameter(baseElementName + "_permissions" + index)) {
          String permOption = request.getParameter(baseElementName + "_permissions" + index);
          String permittedFiles = request.getParameter(baseElementName+"_permittedFiles"+index);
          processPermissions(permOption, _newCSFiles.get(Integer.valueOf(i)), permittedFiles, parentId, _course.getId());
        }
      }
      // parse link titles.
      if (linkTitlesStr != null) {
        // Titles stored here are escaped and indexed by i, while the content system case above
        // reads raw titles by the content system counter.
        _linkTitles.put(i, XSSUtil.escape(linkTitlesStr[i], true));
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public int getAttachmentCount()
  {
    return _numAttachments;
  }

  /**
   * {@inheritDoc}
   */
  public AttachmentType getAttachmentType(int index)
  {
    return _attachmentTypes.get(index);
  }

  /**
   * {@inheritDoc}
   */
  public String getNewCsFileLocation(int index)
  {
    return _newCSFiles.get(index);
  }

  /**
   * Null for any index that is not a new content system attachment.
   */
  public String getNewCsFileUrl(int index)
  {
    return _newCSFileUrls.get(index);
  }

  public String getNewCsFileMetadata(int index) {
    return _csMetadata.get(index);
  }

  public String getNewCsFileMetadataSynchronized(int index) {
    return _csMetadataSynchronized.get(index);
  }

  public String getNewCsFileMetadataFormat(int index) {
    return _csMetadataFormat.get(index);
  }

  /**
   * {@inheritDoc}
   */
  public File getNewLocalFile(int index)
  {
    return _newLocalFiles.get(index);
  }

  public BbFile getNewCloudFile(int index)
  {
    return _newCloudFiles.get(index);
  }

  /**
   * {@inheritDoc}
   */
  public String getNewLocalFileName(int index)
  {
    return _newLocalFileNames.get(index);
  }

  public String getLinkTitle(int index)
  {
    return _linkTitles.get(index);
  }

  /**
   * {@inheritDoc}
   */
  public SpecialAction getSpecialAction(int index)
  {
    return _specialActions.get(index);
  }

  /**
   * {@inheritDoc}
   */
  public EmbedOptions getEmbedOptions(int index)
  {
    return _embedOptions.get(index);
  }

  /**
   * @see blackboard.servlet.helper.FilePickerHelper#getAttachmentIdExternalString(int)
   */
  public String getAttachmentIdExternalString(int attachmentIndex)
  {
    return _attachmentIdStrings.get(attachmentIndex);
  }

  /**
   * @see blackboard.servlet.helper.FilePickerHelper#isAttachmentMarkedForRemoval(int)
   */
  public boolean isAttachmentMarkedForRemoval(int attachmentIndex) {
    // Indexes that were never attached files have no entry and report false.
    Boolean result = _attachmentRemoveMap.get(attachmentIndex);
    if (result == null) {
      result = false;
    }
    return result;
  }

  public String getTargetFolder() {
    return _targetFolder;
  }

  @Override
  public boolean hasLocalFileAttachments() {
    // Counts both new and already attached local files.
    for (AttachmentType type : _attachmentTypes.values()) {
      if (type == AttachmentType.NEW_LOCAL || type == AttachmentType.ATTACHED_LOCAL) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean hasCloudFileAttachments() {
    for (AttachmentType type : _attachmentTypes.values()) {
      if (type == AttachmentType.NEW_CLOUD_FILE) {
        return true;
      }
    }
    return false;
  }

  public boolean anyCloudFilesFiltered() {
    // True only if some recorded flag is true; false when no flags were recorded.
    return _newCloudFileToWasFileFilteringNeededMap.values().stream().anyMatch(fileContentsNeededFiltering -> fileContentsNeededFiltering);
  }


  @Override
  public List<String> getCloudFileAttachmentsNeedingFiltering() {
    List<String> filesNeedingFiltering = new ArrayList<>();
    for (int i = 0; i < getAttachmentCount(); i++) {
      // Every index below the count has a type, so this lookup is non-null.
      if (getAttachmentType(i).equals(AttachmentType.NEW_CLOUD_FILE)) {
        BbFile bbFile = getNewCloudFile(i);
        // A flag is stored only together with a resolved cloud file, so bbFile is non-null
        // whenever this is true.
        boolean bodyContentsNeededFiltering = Boolean.TRUE.equals(_newCloudFileToWasFileFilteringNeededMap.get(i));
        if (bodyContentsNeededFiltering) {
          filesNeedingFiltering.add(bbFile.getFilename());
        }
      }
    }
    return filesNeedingFiltering;
  }


  /**
   * Each constant carries the short code a client submits as the attachment type.
   */
  public enum AttachmentType {
    ATTACHED_LOCAL("AL"),
    ATTACHED_CONTENT_SYSTEM("AC"),
    NEW_LOCAL("L"),
    NEW_CONTENT_SYSTEM("C"),
    NEW_CLOUD_FILE("CL");

    /**
     * Filled once in the static block from values(), mapping each code to its constant.
     */
    private static Map<String,AttachmentType> _mapping = new HashMap<String, AttachmentType>();
    static
    {
      for (AttachmentType at : AttachmentType.values())
      {
        _mapping.put(at._type, at);
      }
    }

    private final String _type;

    AttachmentType(String type)
    {
      _type = type;
    }

    /**
     * Lookup is exact and case-sensitive. A null or unknown code throws IllegalArgumentException
     * rather than returning null.
     */
    public static AttachmentType fromString(String type)
    {
      AttachmentType result = _mapping.get(type);
      if (result == null)
      {
        throw new IllegalArgumentException("Invalid attachment type");
      }
      return result;
    }

    public String getType()
    {
      return _type;
    }
  }

  public enum SpecialAction {
    LINK("filePicker.specialAction.link"),
    EMBED("filePicker.specialAction.embed"),
    PACKAGE("filePicker.specialAction.package");

    private final String _key;

    SpecialAction(String key){
      _key = key;
    }

    /**
     * Resolves the localized text for this action's key from the "ng_tags" bundle.
     */
    public String getMessage(){
      return BundleUtil.getMessage("ng_tags", _key);
    }

    public String getName(){
      return name();
    }
  }

  public enum CsPermissionOption
  {
    OnlyCurrentFile("O"),
    AllFilesInFolder("A"),
    SelectedFilesFolders("S");

    private final String _key;

    CsPermissionOption(String key){
      _key = key;
    }

    public String getKey()
    {
      return _key;
    }

    public String getName(){
      return name();
    }

    /**
     * Linear scan over the three constants. An unknown or null key returns null instead of
     * throwing.
     */
    public static CsPermissionOption fromKey(String key)
    {
      for(CsPermissionOption option : CsPermissionOption.values())
      {
        if(option.getKey().equals(key))
        {
          return option;
        }
      }
      return null;
    }
  }
  
  @SuppressWarnings("unchecked")
  public static void grantAccess(String baseName, HttpServletRequest request, Id parentId, Id courseId) {
    if (StringUtil.notEmpty(request.getParameter(baseName + "_vtbePermFiles"))) {
      String[] courseFilesPermissionOptionsIndexes = request.getParameterValues(baseName + "_csPermissionOptionsIndex");
      if(courseFilesPermissionOptionsIndexes == null) {
        return;
      }
      for(String optIdx : courseFilesPermissionOptionsIndexes) {
        String xythosId = request.getParameter(baseName + "_parentFile" + optIdx);
        String permOption = request.getParameter(baseName + "_csPermissions" + optIdx);
        String permittedFiles = request.getParameter(baseName + "_permittedFiles" + optIdx);
        processPermissions(permOption, xythosId, permittedFiles ,parentId, courseId);
      }
    }
  }


  /**
   * Converts the submitted key to an option. Empty keys and keys that match no option register
   * nothing.
   */
  private static void processPermissions(String csPermissionsOptionsKey, String xythosIdUrl, String permittedFiles, Id parentId, Id courseId)
  {
    if(StringUtil.isEmpty(csPermissionsOptionsKey))
    {
      return;
    }
    CsPermissionOption option = CsPermissionOption.fromKey(csPermissionsOptionsKey);
    if(null != option) 
    {
      processPermissions(option, xythosIdUrl, permittedFiles, parentId, courseId);
    }
  }
  
  /**
   * Registers resource links for the given course and parent so the selected Course Files (or the whole parent folder)
   * can be read. Does nothing when the parent id or the file id is missing.
   */
  public static void processPermissions(CsPermissionOption option, String xythosIdUrl, String permittedFiles, Id parentId, Id courseId)
  {
    // AllFilesInFolder registers the file's parent folder path. SelectedFilesFolders registers
    // each ':'-separated entry, so "x:y" gives two registrations. OnlyCurrentFile matches neither
    // branch and registers nothing here.
    String resourceLinkPath;
    if (parentId != null && !StringUtil.isEmpty(xythosIdUrl)){
      try
      {
        if(option == CsPermissionOption.AllFilesInFolder )
        {
          resourceLinkPath  = getParentFolderPath(xythosIdUrl);
          if(StringUtil.notEmpty(resourceLinkPath))
          {
            ContentSystemServiceExFactory.getInstance().getResourceLinkManager().registerResourceLink(courseId,parentId,resourceLinkPath);
          }
        }
        else if (option == CsPermissionOption.SelectedFilesFolders && permittedFiles != null){
          String[] selectedFiles = permittedFiles.split(":");
          for(int i=0; i< selectedFiles.length;i++)
          {
            ContentSystemServiceExFactory.getInstance().getResourceLinkManager().registerResourceLink(courseId, parentId, selectedFiles[i]);
          }
        }
      }
      catch (Exception e)
      {
        // Any failure is logged, then rethrown unchecked, so the constructor or grantAccess that
        // called this fails too.
        LogServiceFactory.getInstance().log("Failed to grant Read permissions for the specified Course Files associated to embedded/attached files.", LogService.Verbosity.ERROR);
        throw new RuntimeException(e);
      }
    }
  }


  /**
   * Returns null when the document is not found, and the caller then skips registration.
   */
  private static String getParentFolderPath(String xythosIdUrl)
  {
    String parentPath = null;
    DocumentManagerEx docManager = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    Resource currentResource = docManager.getDocument(xythosIdUrl);
    if(currentResource != null)
    {
      parentPath = currentResource.getParentPath();
    }
    return parentPath;
  }

  /**
   * Captures whatever is rendered using the jsp jspUrl and sends an ajax response with a map containing a key of
   * htmlOutput. The value included will be what was rendered by jspUrl.
   */
  @SuppressWarnings("unchecked")
  public static void sendAjaxResponseWithJspCapturedOutput(HttpServletResponse response, JspCapture jspCapture,
                                                     String jspUrl)
  {
    try
    {
      // Any capture or write failure is caught and logged, and in that case no response is
      // written.
      String output = jspCapture.capture(jspUrl);
      internalSendAjaxResponse(response, "htmlOutput", output);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Failed to send ajax response using JspCapture", e);
    }
  }

  /**
   * Sends an ajax response with a map containing a key of destinationUrl. The value included will be the param
   * destinationUrl.
   */
  public static void sendAjaxResponse(HttpServletResponse response, String destinationUrl)
  {
    internalSendAjaxResponse(response, "destinationUrl", destinationUrl);
  }
  /**
   * Sends an ajax response with a map containing a key of JSCallBack. The value included will be the param
   * JSCallBack.
   */
  public static void sendAjaxResponseJSCallBack(HttpServletResponse response, String JSCallBack)
  {
    internalSendAjaxResponse(response, "JSCallBack", JSCallBack);
  }

  @SuppressWarnings("unchecked")
  public static void sendAjaxErrorMapResponse(HttpServletResponse response, Map<String,List<String>> errorMap, String nonceId)
  {
    // The JSON object always has errorMap and adds nonceId only when it is non-empty.
    Map<String,Object> resultMap = new HashMap<>();
    try
    {
      resultMap.put("errorMap", errorMap);
      if (StringUtil.notEmpty(nonceId)) {
        resultMap.put("nonceId", nonceId);
      }

      // Content type and encoding are set before getWriter, since the servlet API applies the
      // character encoding only if it is set before the writer is obtained.
      response.setContentType("text/x-json");
      response.setCharacterEncoding("UTF-8");

      JSON json = JSONSerializer.toJSON(resultMap);
      json.write(response.getWriter());
      // flushBuffer commits the response, so headers can no longer change after this call.
      response.flushBuffer();
    }
    catch (IOException e)
    {
      LogServiceFactory.getInstance().logError("Failed to send ajax response", e);
    }
  }
  
  @SuppressWarnings("unchecked")
  private static void internalSendAjaxResponse(HttpServletResponse response, String ajaxResponseKey, String ajaxResponseValue)
  {
    // Same write sequence as the error map response, but with one caller-chosen key and value.
    Map<String,Object> resultMap = new HashMap<>();
    try
    {
      resultMap.put(ajaxResponseKey, ajaxResponseValue);

      response.setContentType("text/x-json");
      response.setCharacterEncoding("UTF-8");

      JSON json = JSONSerializer.toJSON(resultMap);
      json.write(response.getWriter());
      response.flushBuffer();
    }
    catch (IOException e)
    {
      LogServiceFactory.getInstance().logError("Failed to send ajax response", e);
    }
  }
}
