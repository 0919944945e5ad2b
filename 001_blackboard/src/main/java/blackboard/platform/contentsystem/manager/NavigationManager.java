package blackboard.platform.contentsystem.manager;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.Location;
import blackboard.platform.session.UserData;

import java.util.List;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Gets information and decides functionality based on the current NavigationContext. This class
 * should only be getting information from the context and formatting it. There should be no "guessing".
 */
public interface NavigationManager
{

  /**
   * Key naming the stored choice between the advanced and basic file manager views; the values it
   * pairs with are the ViewOption names.
   */
  public static final String FM_VIEW_OPTIONS_KEY = "fm.view.options";
  /**
   * Key for the list or icon layout of the main file manager, kept apart from the picker's key so
   * the two views can differ.
   */
  public static final String FM_LIST_ICON_OPTIONS_KEY = "fm.view.list.icon.options";
  /**
   * Key for the list or icon layout used inside the picker, separate from the main file manager
   * layout.
   */
  public static final String FM_PICKER_LIST_ICON_OPTIONS_KEY = "fm.picker.view.list.icon.options";
  /**
   * Request-level key, as its prefix suggests, rather than a stored user choice.
   */
  public static final String REQ_SUPPRESS_PALETTE = "req.suppress.palette";

  /**
   * Key for the thumbnail size in the main icon view; its values are the ThumbnailSize codes "1"
   * to "5".
   */
  public static final String FM_ICON_VIEW_THUMBNAIL_SIZE_KEY = "fm.icon.view.thumbnail.size";
  /**
   * Picker counterpart of the thumbnail size key, so the picker keeps its own size apart from the
   * main view.
   */
  public static final String FM_PICKER_ICON_VIEW_THUMBNAIL_SIZE_KEY = "fm.picker.icon.view.thumbnail.size";
  /**
   * Key for the single or multiple upload choice, paired with UploadFilesViewOption.
   */
  public static final String FM_UPLOAD_MULTIPLE_OPTIONS_KEY = "fm.upload.multiple.options";

  /**
   * Thumbnail sizes ordered from smallest to largest, each carrying the string code that is
   * stored, not the enum name.
   */
  public static enum ThumbnailSize {
    XSMALL("1"),
    SMALL("2"),
    NORMAL("3"),
    LARGE("4"),
    XLARGE("5");

    /**
     * Stored code for this size; the codes run "1" for XSMALL up to "5" for XLARGE, so renaming a
     * constant leaves stored values intact but reordering codes would not.
     */
    private final String _size;


    private ThumbnailSize(String size) {
      _size = size;
    }

    /**
     * Returns the stored code, for example "3" for NORMAL, not the constant name.
     */
    public String getSize() {
      return _size;
    }
  }

  /**
   * Kind of selection a picker allows; FILE_AND_FOLDER allows both, and EXCLUDE_FOLDER is tested
   * separately by isExcludeFolderPicker.
   */
  public static enum PickerType
  {
    VERSIONED,
    FILE,
    FOLDER,
    FILE_AND_FOLDER,
    EXCLUDE_FOLDER
  }

  /**
   * Media categories a picker can be limited to; only these three are defined.
   */
  public static enum MimeType
  {
    AUDIO,
    IMAGE,
    VIDEO
  }

  /**
   * The two file manager view modes stored under FM_VIEW_OPTIONS_KEY.
   */
  public static enum ViewOption
  {
    ADVANCED,
    BASIC
  }

  /**
   * The two layouts stored under the list or icon option keys, for the main view and the picker
   * alike.
   */
  public static enum ListIconViewOption
  {
    LIST,
    ICON
  }

  /**
   * The two upload modes stored under FM_UPLOAD_MULTIPLE_OPTIONS_KEY.
   */
  public static enum UploadFilesViewOption
  {
    SINGLE,
    MULTIPLE
  }

  /**
   * True when the file manager is shown embedded in another page rather than on its own.
   */
  boolean isEmbeddedView();

  /**
   * Reports whether the advanced view is the one in effect; canShowAdvancedView says whether it
   * may be offered at all.
   */
  boolean isAdvancedView();

  /**
   * Whether the advanced view may be offered; this can be false even when a stored preference asks
   * for it.
   */
  boolean canShowAdvancedView();

  boolean displayAdvancedSearch();

  /**
   * True when the current context is a picker rather than the full file manager.
   */
  boolean isPicker();

  /**
   * True when the picker was opened with PickerType.EXCLUDE_FOLDER.
   */
  boolean isExcludeFolderPicker();

  /**
   * Shortest URL builder for a picker that can also be told to select folders; the overloads below
   * add a media filter, a source path, versioning and a description.
   */
  String getPickerURL(PickerType pickerType, boolean selectFolder);

  /**
   * Picker URL limited to one media type and started from a source file path; versioned selects
   * versioned resources.
   */
  String getPickerURL(PickerType pickerType, MimeType type, String sourceFilePath, boolean isVersioned);

  /**
   * Same as the four-argument form with an explicit choice of whether folders may be selected.
   */
  String getPickerURL(PickerType pickerType, MimeType type, String sourceFilePath, boolean isVersioned, boolean selectFolder);

  /**
   * Fullest picker URL form, adding a description to the other arguments.
   */
  String getPickerURL(PickerType pickerType, MimeType type, String sourceFilePath, boolean isVersioned, boolean selectFolder, String description);

  /**
   * Picker URL using only the picker type, with every other option left at its default.
   */
  String getPickerURL(PickerType pickerType);

  boolean hasDynamicCreation(String path);

  String getFrameViewUrl(String context);

  /**
   * Whether the main file manager shows the list layout; the picker layout is reported by
   * isPickerInListView.
   */
  boolean isListView();

  /**
   * Picker counterpart of isListView, read from the picker's own list or icon option.
   */
  boolean isPickerInListView();

  List<String> getTopLevelFolders();

  /**
   * The picker flag chooses between the main and picker thumbnail size keys.
   */
  UserData getIconViewThumbnailSize(boolean picker);

  /**
   * Whether the multiple upload mode is in effect rather than single upload.
   */
  boolean isUploadMultipleView();

  /**
   * Splits a request URL into a ResourceURL for the resource it names.
   */
  ResourceURL parseResourceLocation(String requestUrl);
  /**
   * WebDAV form of a content URL; the two-argument form also takes the port in use.
   */
  String getWebDAVUrl(String contentUrl);

  String getContentCollectionLabel();

  /**
   * Same as the one-argument form, building the URL against the given port.
   */
  String getWebDAVUrl(String contentUrl, int currentPort);

  /**
   * The flag chooses whether the content session cookie is also set, not just built.
   */
  Cookie getContentSessionCookie(boolean bSetCookie);

  /**
   * True when the picker selects folders rather than files.
   */
  boolean isFolderPicker();

  String getDefaultWirisLocation(String courseId, String path, String key);

  /**
   * Returns the file name adjusted for use in the content system; callers should store the result,
   * not the input.
   */
  String cleanupFileName(String fileName);

  /**
   * Dive into the context and pull out what looks like a modern S3 API URL.  This
   * method reuses methods in getWebDAVUrl to produce the result back. Currently,
   * the xythos context returns a getDocument* context.
   * 
   * @param contentUrl, context type (should be xythos)
   * @return
   */
  String getXythosIdUrl(String contentUrl);

  /**
   * Obtain an encoded URL string used to reference a Xythos file stored as a reference on disk from within the
   * course Discussion/Forum.  This URL will eventually be saved into the database.
   * 
   * @param urlWithPrefix The href string which may not contain a modern API URL for a Xythos file and might instead
   *                      contain an older API like getDocument
   * @param trimServer flag indicating that we should remove the context path prefix on the Xythos url
   * @param trimCLT flag indicating that we should remove the context tenant id prefix on the Xythos url
   * @param trimXythosId flag indicating that we need to trim the xythos ID off the SA URL
   * @param courseId The associated course ID for the Xythos file reference
   * @param context The context item name needing translation/encoding (such as 'Courses' or 'Organization')
   * @param isTeamPortal flag indicating if the Xythos URL is for a team/club portal
   * @return Encoded String containing the Xythos Simple Access (SA) URL
   */
  String getEmbeddedXythosUrlForPersistence(String urlWithPrefix,
                                            boolean trimServer,
                                            boolean trimCLT,
                                            boolean trimXythosId,
                                            String courseId,
                                            String context,
                                            boolean user,
                                            boolean isTeamPortal);
  
  /**
   * Obtain a string containing an HTML contextual menu for a Discussion File.  This is a string containing a
   * manufactured HTML file that contains a hyperlink to an image for the contextual menu in addition to a javascript
   * that will load up the XThreaded Panel.
   *  
   * @param request Incoming HTTP request contextual information
   * @param response Incoming HTTP response object
   * @param linkLocation The href string for the url containing the Xythos reference
   * @param fileName The 'label' (file name) for the Xythos node
   * @return String containing HTML snippet with the link
   * @throws Exception 
   */
  String generateVTBEHTMLFileContextualMenu (HttpServletRequest request, HttpServletResponse response, String linkLocation,
      String fileName) throws Exception;
  
  /**
   *  Retrieve a set of all WebDAV folder paths used in the embedded HTML from the incoming String.
   *  
   * @param text The text to parse
   * @return All of the WebDAV folder paths in the text
   */
  Set<String> parseWebDavVTBETextList(String text);
  
  /**
   * @param path The course relative request path (i.e. /webapps/content-iron/coursefiles/CR_115_E-1/foo.txt)
   *              or /CR_115_E-1/foo.txt
   *
   * @return The relative WebDAV URI path for the course files path for this request
   */
  public String getRelativeWebDAVURI(String path);
  
  /**
   * Retrieves the current page context home directory file info from the {@link NavigationContext}.  If it 
   * does not exist then no directory exists and null is returned.
   * @param course the course whose home directory to get.  May not be null.
   * @return String the path or null.
   */
  public String getHomeDirectory(Course course);
  
  /**
   * Creates the course's home directory folder (if it doesn't exist) and puts it in the course 
   * files area.  Sets it as an attribute of the course.
   * @param courseId the id of the course for which to set the home directory
   * @param path the directory path to set
   * @throws FileSystemException if an error occurs creating the directory in the repository. 
   */
  public void setHomeDirectory(Id courseId, String path) throws FileSystemException;
  
  /**
   * Get the default read only home directory for the course files area.
   * 
   * @return String the path.
   */
  public String getCourseFilesDefaultReadOnlyDirectory();
  
  /**
   * Get the default read only home directory for the course files area and creates the path if it
   * doesn't exist.
   * 
   * @param courseId
   *          the course id of the home directory
   * 
   * @return String the path.
   */
  public String getCourseFilesDefaultReadOnlyDirectory(Id courseId);
  
  /**
   * Returns true if the course is still using the default home directory value, false otherwise.
   * 
   * @param course
   *          The {@link Course} to check
   * 
   * @return boolean True for default directory, false otherwise
   */
  public boolean isUsingDefaultHomeDirectory(Course course);
  
  /**
   * Gets the default home directory path for the given {@link Course}.
   * 
   * @param course
   *          The {@link Course} for which to get the default home directory path
   * 
   * @return String the default path.
   */
  public String getDefaultHomeDirectory(Course course);
  
  /**
   * Builds a default home directory path given a {@link Course} base ID or title. It will also
   * create the directory in Xythos if specified.
   * 
   * @param courseBaseIdOrTitle
   *          the {@link Course} base ID or title
   * @param create
   *          boolean - If true, the directory will be created in Xythos
   * 
   * @return The created default home directory path
   */
  public String getDefaultHomeDirectory(String courseBaseIdOrTitle, boolean create);
  
  /**
   * Updates the cache and persists the home directory to the database
   * @param courseId
   * @param homeDirectory 
   */
  void setHomeDirectoryRegistry(Id courseId, String homeDirectory); 
  
  /**
   * Looks in the core registry and provides the folder path for where VTBE html files can be stored
   * @return String the path, or empty string if the registry entry is empty, or null if registry entry
   * does not exist.
   */
  String getVTBEHomeByContext();

  /**
   * Updates the cache and persists the VTBE html home directory to the database
   * @param path VTBE html folder path value 
   * @throws FileSystemException vtbe home directory creation
   */
  void setVTBEHomeByContext(String path) throws FileSystemException;
   
  /**
   * Obtain the VTBE html home directory for the given Course Object. 
   * @param course Course Object
   * @return String the path.
   */
  public String getVTBEHome(Course course);
  
  /**
   * Updates the cache and persists the VTBE html home directory for the given Course ID to the database
   * @param courseId Course ID
   * @param path VTBE html folder path value 
   * @throws FileSystemException vtbe home directory creation
   */
  public void setVTBEHome(Id courseId, String path) throws FileSystemException;
  
  /**
   * The location is computed from the context and is in URI format.  
   * The returned location should NOT have a leading slash, as these 
   * are relative paths
   * 
   * @return location as a URI string
   */
  public String getLocationByContext();
  
  /**
   * Builds a Tool Specific folder path for Course Files.  The path will be in the form <CourseId>/<toolName>,
   * e.g. 'mycourse1/Announcements'.  An example of a toolName is 'CoursefilesDialogAction.
   * @param location
   * @return String containing folder path in the format <CourseId>/<toolName>
   * @throws FileSystemException
   */
  public String buildCourseFilesToolSpecificFolderPath(Location location) throws FileSystemException;

  /**
   * Builds a Tool Specific folder path for Course Files Embedded.  The path will be in the form <CourseId>/<toolName>,
   * e.g. 'mycourse1/Announcements'.  An example of a toolName is 'Coursefiles_Embedded'.
   * @param location
   * @return String containing folder path in the format <CourseId>/<toolName>
   * @throws FileSystemException
   */
  public String buildCourseFilesEmbeddedToolSpecificFolderPath(Location location) throws FileSystemException;
  
  /**
   * Builds a Tool Specific folder path for embedded Course Files.  The path will be in the form <courseId>/<toolName>, 
   * e.g. 'mycourse1/Announcements'.  An example of toolName is 'Coursefiles_Embedded'.
   * @param id
   * @param location
   * @return String containing folder path in the format <CourseId>/<toolName>
   * @throws FileSystemException
   */
  public String buildCourseFilesEmbeddedToolSpecificFolderPath(Id id, Location location) throws FileSystemException;
 
  /**
   * Builds a Tool Specific folder path for Course Files.  The path will be in the form <CourseId>/<toolName>,
   * e.g. 'mycourse1/Announcements'.  An example of a toolName is 'CoursefilesDialogAction.
   * 
   * @param path
   * @return String containing a valid relative content system path
   * @throws FileSystemException
   */
  public String getToolSpecificRelativeCsPath(String path) throws FileSystemException;
  
  /**
   * Builds a Tool Specific folder path for Course Files.  The path will be in the form <CourseId>/<toolName>,
   * e.g. 'mycourse1/Announcements'.  An example of a toolName is 'CoursefilesDialogAction.
   * 
   * @param courseId
   * @param path
   * @return String containing a VALID relative content system path
   * @throws FileSystemException
   */
  public String getToolSpecificRelativeCsPath(Id courseId, String path) throws FileSystemException;

  /**
   * @param strippedUrl path to check
   * @return true if the provided path is private, false otherwise
   */
  boolean isPrivateReference(String strippedUrl);

  /**
   * Determines if a file path has the text "coursefiles/" in the path and is
   * accessed via WebDAV.
   * 
   * @param oldPath path to check
   * @return true if the provided path contains text indicating it is coming
   *         from course files and is accessed via WebDAV, false otherwise
   */
  public boolean accessedViaWebDAV(String oldPath);

}
