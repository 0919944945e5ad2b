/*
 * Renders a form field for attaching files, picking local uploads, content-system files, cloud
 * files, Dropbox files or a typed URL according to the chosen Mode. start() checks that a base
 * element name is set and that the tag sits inside a data collection step, and returns the id of
 * the attached-items table. end() narrows the Mode's sources by licence and configuration and
 * builds the content-system picker URL. It also fills in default labels, registers scripts,
 * localized messages and onload init snippets with the thread's JspResourceIncludeUtil, and writes
 * HTML through one FilePickerRenderer. For URL modes it then emits an inline flyout form by
 * driving nested tag objects by hand. reset() restores attribute fields to their defaults,
 * including labels that end() filled in.
 */
package blackboard.servlet.tags.ngui.picker;

import blackboard.data.course.CourseMembership;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.role.RoleUtil;
import blackboard.platform.LicenseComponent;
import blackboard.platform.cloudstorageintegration.CloudStorageIntegrationManager;
import blackboard.platform.contentsystem.manager.NavigationManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ContentSystemSettings;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.data.FilePickerElementRenderer;
import blackboard.servlet.data.ngui.FilePickerFile;
import blackboard.servlet.form.NguiTagsHolder;
import blackboard.servlet.renderer.ngui.picker.FilePickerRenderer;
import blackboard.servlet.renderer.ngui.picker.PickerListRenderer;
import blackboard.servlet.tags.ngui.FlyoutFormTag;
import blackboard.servlet.tags.ngui.datacollection.DataElementTag;
import blackboard.servlet.tags.ngui.datacollection.StepTag;
import blackboard.servlet.tags.ngui.datacollection.fields.ElementInstructionsTag;
import blackboard.servlet.tags.ngui.datacollection.fields.TextElementTag;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * File Picker tag library support class
 */
public class FilePickerTag extends BaseListBasedPickerTag
{
  /**
   * Loader script for cloud picking, included only when cloud is shown and both a client id and a
   * base URL are configured.
   */
  private static final String KLOUDLESS_JS_URL = "https://kloudless.blackboardcdn.com/loader/js/loader.js";

  /**
   * Placeholders {1}, {4} and {11} sit in quotes and become JS strings; the others are inserted
   * raw. end() fills them in order: list init JS, element name, required, override-local, CS
   * picker URL, add-metadata, special action, multiple files, attach callback, multiple local
   * upload, cloud, locale, HTML warning. An unset attach callback goes through String.valueOf and
   * becomes the JS literal null.
   */
  private static final String PICKER_INIT_JS_TEMPLATE = 
      "new widget.FilePicker({0},'{1}',{2},{3},'{4}',{5},{6},{7},{8},{9},{10},'{11}',{12});";

  /**
   * Filled with element name, URL of the currently attached file (empty when none), required,
   * special action and HTML warning flag.
   */
  private static final String INLINE_SINGLE_LOCAL_PICKER_INIT_JS_TEMPLATE = "new widget.InlineSingleLocalFilePicker(" + 
    "'{0}','{1}',{2},{3},{4});";
  
  /**
   * Filled with element name, CS picker URL, add-metadata flag and special-action flag.
   */
  private static final String INLINE_SINGLE_CS_PICKER_INIT_JS_TEMPLATE = "new widget.InlineSingleCSFilePicker('{0}','{1}',{2},{3});";

  private static final String READ_ONLY_PICKER_INIT_JS_TEMPLATE = "new widget.ReadOnlyFilePicker('{0}');";
  
  /**
   * Filled with element name, Dropbox app key, external course id and the multiple-files flag.
   */
  private static final String DROPBOX_PICKER_INIT_JS_TEMPLATE = "new dropboxPicker.DisplayController('{0}','{1}','{2}',{3});";

  private static final String KLOUDLESS_APP_ID_INIT_JS_TEMPLATE = "widget.FilePicker.KLOUDLESS_APP_ID='{0}';";

  private static final String KLOUDLESS_BASE_URL_INIT_JS_TEMPLATE = "widget.FilePicker.KLOUDLESS_BASE_URL='{0}';";

  /**
   * Emitted only when the current context has a course.
   */
  private static final String COURSE_ID_JS_TEMPLATE = "widget.FilePicker.COURSE_ID='{0}';";

  /**
   * Each constant records which sources it may offer; end() can switch CS and cloud off further
   * but never turns a source on. setMode looks constants up by exact name.
   */
  public static enum Mode
  {
    /**
     * Offers no source and only lists the current items, or the empty message.
     */
    READ_ONLY(false, false),
    /** Show ONLY Local File Picker */
    LOCAL_FILE_ONLY(true, false),
    /** Show Local File Picker (single) and URL text box */
    LOCAL_FILE_OR_URL(true, false),
    /** Show ONLY CS File Picker */
    CS_FILE_ONLY(false, true),
    /** Show CS File Picker (single) and URL text box */
    CS_FILE_OR_URL(false, true),
    /** Show local file picker (multi) and CS File Picker (multi) */
    LOCAL_OR_CS_FILE(true, true),
    /** Show local file picker (multi), CS File Picker (multi), and cloud picker (multi) */
    LOCAL_OR_CS_FILE_OR_CLOUD(true, true, true),
    /** Show local file picker (multi), CS File Picker (multi), and URL text box */
    LOCAL_OR_CS_FILE_OR_URL(true, true),
    /** Show local file picker (multi), CS File Picker (multi), URL text box, and cloud picker (multi) */
    LOCAL_OR_CS_OR_CLOUD_OR_URL(true, true, true),
    /** Show only the Inline Single Local File Picker */
    INLINE_SINGLE_LOCAL_FILE_ONLY(true, false),
    /** Show only the Inline Single CS File Picker */
    INLINE_SINGLE_CS_FILE_ONLY(false, true);

    private final boolean _showLocal;
    private final boolean _showCS;
    private final boolean _showCloud;

    /**
     * Used only by the two cloud-capable constants.
     */
    Mode(boolean showLocal, boolean showCS, boolean showCloud)
    {
      _showLocal = showLocal;
      _showCS = showCS;
      _showCloud = showCloud;
    }

    /**
     * Leaves cloud off.
     */
    Mode(boolean showLocal, boolean showCS)
    {
      _showLocal = showLocal;
      _showCS = showCS;
      _showCloud = false;
    }

    public boolean isShowLocal()
    {
      return _showLocal;
    }

    public boolean isShowCS()
    {
      return _showCS;
    }

    /**
     * @return true if cloud is supported for this Mode. There are additional checks to determine whether it is
     * enabled in the system (i.e. isKloudlessAvailable and the Kloudless configuration)
     */
    public boolean isShowCloud()
    {
      return _showCloud;
    }
  }

  /**
   * Small class for holding options required by Dropbox.
   */
  public static class DropboxOptions
  {
    public static final String DROPBOX_APP_KEY_REGISTRY_KEY = "dropbox_app_key";
    public static final String DROPBOX_CHOOSER_JS_URL_REGISTRY_KEY = "dropbox_chooser_js_url";

    private String _chooserJsUrl;
    private String _appKey;

    /**
     * @return the Javascript URL for use of the Dropbox Chooser.
     */
    public String getChooserJsUrl()
    {
      return _chooserJsUrl;
    }

    public void setChooserJsUrl(String chooserJsUrl)
    {
      _chooserJsUrl = chooserJsUrl;
    }

    /**
     * @return the Dropbox App Key needed to interact with the Chooser UI.
     */
    public String getAppKey()
    {
      return _appKey;
    }

    public void setAppKey(String appKey)
    {
      _appKey = appKey;
    }

    /**
     * Both values must be non-null; an empty string still counts as present.
     */
    public boolean showDropbox()
    {
      return _appKey != null && _chooserJsUrl != null;
    }
  }

  /**
   * Mapped in end() to NavigationManager.PickerType: FILE to FILE, FOLDER to FOLDER,
   * FILE_AND_FOLDER to VERSIONED, and NON_VERSIONED_FILE_AND_FOLDER to FILE_AND_FOLDER.
   */
  private enum CSPickerMode
  {
    FILE, FOLDER, FILE_AND_FOLDER, NON_VERSIONED_FILE_AND_FOLDER
  }

  /** Page attribute telling whether the CS picker URL needs the ticket session bypass parameter. */
  public static final String IS_USING_TICKET_ATTRIBUTE_NAME = "isUsingTicket";
  /**
   * Appended to a non-empty CS picker URL when the page attribute above is true.
   */
  public static final String BYPASS_TICKET_SESSION_QUERY_PARAM = "bptksess=false";

  /**
   * Default when no mode attribute is given; reset() returns to it.
   */
  private Mode _mode = Mode.LOCAL_OR_CS_FILE;
  private CSPickerMode _csMode = CSPickerMode.FILE;
  /**
   * Null unless setPickerMimeType is called; passed unchanged to getPickerURL.
   */
  private NavigationManager.MimeType _csMimeType = null;
  private String _baseElementName;
  private boolean _required = false;
  private boolean _allowMultipleFiles = false;

  /**
   * Also switches the default attach label to its plural key and pulls in the jQuery upload
   * scripts.
   */
  private boolean _allowMultipleLocalFileUpload = false;
  private boolean _showLinkTitle = true;
  private boolean _showSpecialAction = false;
  private boolean _showHTMLFileTypeWarning = false;
  /**
   * The page requests this, but start() keeps it true only when the file manager is available to
   * the user.
   */
  private boolean _overrideLocalBehavior = false;
  /**
   * When true, start() does not require a StepTag ancestor.
   */
  private boolean _bypassStepCheck = false;
  private boolean _editableField = true;
  /**
   * Set only through setShowAddMetadata, which ignores the request unless the metadata tool is
   * available and there is a course context.
   */
  private boolean _showAddMetadata = false;
  private boolean _copyToPrivateDoc = false;
  private boolean _uploadTabAvailable = true;
  /**
   * Null labels get defaults in end(); attach and selected labels are replaced only when null,
   * current and do-not-attach labels also when empty.
   */
  private String _attachLabel;
  private String _selectedLabel;
  private String _currentLabel;
  private String _doNotAttachLabel;
  private String _onAttachFile;
  private String _startingFolderPath;
  private String _searchingPath;
  private String _searchFileOper;
  private String _helpText;

  /**
   * Fails fast with IllegalArgumentException rather than rendering a picker without a name or
   * outside a step. The returned id is derived from the name, e.g. "attach" gives "attach_table".
   */
  @Override
  public String start()
  {
    if (StringUtil.isEmpty(_baseElementName))
    {
      throw new IllegalArgumentException("Element name must be provided");
    }

    if (!_bypassStepCheck)
    {
      final StepTag step = (StepTag) findAncestorWithClass(this, StepTag.class);
      if (step == null)
      {
        throw new IllegalArgumentException("File picker must be inside a data collection step");
      }
    }

    // Can only downgrade a requested override, never enable one.
    if (_overrideLocalBehavior)
    {
      _overrideLocalBehavior = ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser();
    }

    // Items are cast to FilePickerFile later in end(), so the list must hold that class.
    this.setClassName("blackboard.servlet.data.ngui.FilePickerFile");

    return _baseElementName + "_table";
  }

  /**
   * Any failure, including runtime ones such as a bad page attribute type, is rethrown as a
   * JspException.
   */
  @Override
  public void end(PickerListRenderer listRenderer, String listInitJs) throws JspException
  {
    try
    {
      // Starts from what the Mode allows; the checks below may only turn CS and cloud off.
      boolean showLocal = _mode.isShowLocal();
      boolean showCS = _mode.isShowCS();
      boolean showCloud = _mode.isShowCloud();

      // if the mode includes the option to showCS and the system doesn't have the CS license,
      // we need to make sure the CS file manager is available
      if (showCS &&
          (_mode == Mode.LOCAL_OR_CS_FILE || _mode == Mode.LOCAL_OR_CS_FILE_OR_URL || _mode == Mode.LOCAL_OR_CS_OR_CLOUD_OR_URL ||
            _mode == Mode.LOCAL_OR_CS_FILE_OR_CLOUD))
      {
        // Single-source CS modes (CS_FILE_ONLY, CS_FILE_OR_URL, INLINE_SINGLE_CS_FILE_ONLY) skip
        // this check and keep showCS true.
        showCS = isCSEnabled();
      }

      // Only cloud-capable modes reach this. Cloud stays on only if the integration reports itself
      // available, and later only if its client id and base URL are both set.
      if (showCloud && (_mode == Mode.LOCAL_OR_CS_OR_CLOUD_OR_URL || _mode == Mode.LOCAL_OR_CS_FILE_OR_CLOUD))
      {
        showCloud = CloudStorageIntegrationManager.Factory.getInstance().isKloudlessAvailable();
      }

      // Computed for every mode but used only in the full-picker branch.
      DropboxOptions dropboxOptions = getDropboxOptions();

      NavigationManager.PickerType pickerType = null;

      // Each of the four CSPickerMode values sets a type, so pickerType is never left null.
      switch(_csMode)
      {
        case FOLDER:

          pickerType = NavigationManager.PickerType.FOLDER;

          break;

        case FILE_AND_FOLDER:

          pickerType = NavigationManager.PickerType.VERSIONED;
          break;

        case NON_VERSIONED_FILE_AND_FOLDER:

          pickerType = NavigationManager.PickerType.FILE_AND_FOLDER;
          break;

        case FILE:

          pickerType = NavigationManager.PickerType.FILE;
          break;
      }

      // Built for every mode, including read-only and local-only ones that never use it.
      String csPickerUrl = ContentSystemServiceExFactory.getInstance().getNavigationManager()
          .getPickerURL(pickerType, _csMimeType, _startingFolderPath, _allowMultipleFiles, _uploadTabAvailable, _searchFileOper);

      // The page attribute defaults to false when absent. When present it must be a Boolean, or
      // the cast throws and end() fails with a JspException.
      if(StringUtil.notEmpty(csPickerUrl))
      {
        Object isUsingTicketAttr = pageContext.getAttribute(IS_USING_TICKET_ATTRIBUTE_NAME);
        boolean isUsingTicket = (isUsingTicketAttr == null) ? false : (boolean) isUsingTicketAttr;
        if (isUsingTicket)
        {
          csPickerUrl = UrlUtil.appendQueryParamStringToUrl(csPickerUrl, BYPASS_TICKET_SESSION_QUERY_PARAM);
        }
      }

      BbResourceBundle ngTagsBundle = BundleManagerFactory.getInstance().getBundle("ng_tags");
      BbResourceBundle commonBundle = BundleManagerFactory.getInstance().getBundle("common");
      BbResourceBundle contentBundle = BundleManagerFactory.getInstance().getBundle("content");
      BbResourceBundle fmBundle = BundleManagerFactory.getInstance().getBundle("filemanager");

      // Defaults are written into the fields, so they stay set until reset() clears them.
      if (_attachLabel == null)
      {
        final String resourceKey = (_allowMultipleLocalFileUpload ? "filePicker.attachFiles" : "filePicker.attachFile");
        _attachLabel = ngTagsBundle.getString(resourceKey);
      }
      if (_selectedLabel == null)
      {
        _selectedLabel = ngTagsBundle.getString("filePicker.selectedFile");
      }
      // Unlike the two labels above, an empty string is also replaced here.
      if (StringUtil.isEmpty(_currentLabel))
      {
        _currentLabel = ngTagsBundle.getString("filePicker.currentlyAttached");
      }
      if (StringUtil.isEmpty(_doNotAttachLabel))
      {
        _doNotAttachLabel = ngTagsBundle.getString("filePicker.doNotAttach");
      }

      String listHtml = null;
      // The list is rendered when multiple files are allowed in an editable mode, when more than
      // one item exists, or when a read-only picker has any item. Example: an editable single-file
      // picker with one attached file renders no list, and that file becomes currentlyAttachedFile
      // below.
      if ((_allowMultipleFiles && _mode != Mode.READ_ONLY) || (_items != null && _items.size() > 1) ||
          _mode == Mode.READ_ONLY && _items != null && _items.size() > 0)
      {
        listHtml = listRenderer.render();
      }

      // Collects script files, localized messages and onload snippets for the page. The isEnabled
      // checks skip scripting when it is off, but the two files below and the flyout script are
      // added regardless.
      JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();

      resourceIncludeUtil.addJsFile("/javascript/scriptaculous/version_pinned_scriptaculous.js");
      resourceIncludeUtil.addJsFile("/javascript/ngui/lightbox.js");

      if(resourceIncludeUtil.isEnabled() && _allowMultipleLocalFileUpload)
      {
        resourceIncludeUtil.addJsFile("/javascript/jquery/jquery.js");
        resourceIncludeUtil.addJsFile("/javascript/jquery/jquery.ui.widget.js");
        resourceIncludeUtil.addJsFile("/javascript/jquery/jquery.iframe-transport.js");            
        resourceIncludeUtil.addJsFile("/javascript/jquery/jquery.fileupload.js");
        resourceIncludeUtil.addJsFile("/javascript/jquery/jquery-noconflict.js");
      }

      // if we can show cloud, add the Kloudless js file.
      if (resourceIncludeUtil.isEnabled() && showCloud)
      {
        // Both values must be non-empty, or cloud is switched off for the init script and the
        // renderer alike.
        final String clientId = CloudStorageIntegrationManager.Factory.getInstance().getKloudlessClientId();
        final String baseUrl = CloudStorageIntegrationManager.Factory.getInstance().getKloudlessEndpointBaseURL();
        if (StringUtil.notEmpty(clientId) && StringUtil.notEmpty(baseUrl))
        {
          resourceIncludeUtil.addOnLoadJsSnippet(KLOUDLESS_APP_ID_INIT_JS_TEMPLATE, new String[] { clientId });
          resourceIncludeUtil.addOnLoadJsSnippet(KLOUDLESS_BASE_URL_INIT_JS_TEMPLATE, new String[] { baseUrl });
          resourceIncludeUtil.addJsFile(KLOUDLESS_JS_URL);
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.cloud.download.error");
        }
        else  // don't show if not configured
        {
          showCloud = false;
        }
      }

      // Exposes the external course id to the page's scripts when a course is in context.
      Context context = ContextManagerFactory.getInstance().getContext();
      if(context.hasCourseContext())
      {
        resourceIncludeUtil.addOnLoadJsSnippet(COURSE_ID_JS_TEMPLATE, new String[] { context.getCourseId().toExternalString() });
      }

      // strings for the lightbox
      resourceIncludeUtil.addJsBundleMessage("lightbox.title", LocalizationUtil.getBundleString("cs_resource_picker", LicenseComponent.ENTERPRISE_CONTENT_SYSTEM.isAvailable() ? "picker.lightbox.title" : "picker.lightbox.nocslicense.title"));
      resourceIncludeUtil.addJsBundleMessage("lightbox.close", LocalizationUtil.getBundleString("cs_resource_picker", "picker.lightbox.close.label"));

      // Each of the four branches assigns a renderer, so r is set before render.
      FilePickerRenderer r = null;
      if (_mode == Mode.INLINE_SINGLE_LOCAL_FILE_ONLY)
      {
        FilePickerFile currentlyAttachedFile = null;
        // A current file is used only when exactly one item is attached.
        if (_items != null && _items.size() == 1)
        {
          currentlyAttachedFile = (FilePickerFile) _items.get(0);
        }

        r = new FilePickerRenderer(_baseElementName, currentlyAttachedFile, _required);

        if (resourceIncludeUtil.isEnabled())
        {
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.validate.one");

          resourceIncludeUtil.addOnLoadJsSnippet(
              INLINE_SINGLE_LOCAL_PICKER_INIT_JS_TEMPLATE,
              new String[] { _baseElementName, (currentlyAttachedFile != null ? currentlyAttachedFile.getUrl() : ""), String.valueOf(_required), String.valueOf(_showSpecialAction), String.valueOf(_showHTMLFileTypeWarning) });
        }
      }
      else if (_mode == Mode.INLINE_SINGLE_CS_FILE_ONLY)
      {
        // Offers no list and no current file; the picker works from csPickerUrl alone.
        if (resourceIncludeUtil.isEnabled())
        {
          resourceIncludeUtil.addOnLoadJsSnippet(
              INLINE_SINGLE_CS_PICKER_INIT_JS_TEMPLATE, 
              new String[] { _baseElementName, csPickerUrl.toString(), String.valueOf(_showAddMetadata), String.valueOf(_showSpecialAction) });
        }

        r = new FilePickerRenderer(_baseElementName, _editableField, _showAddMetadata, _searchingPath);
      }
      else if (_mode == Mode.READ_ONLY)
      {
        if (resourceIncludeUtil.isEnabled())
        {
          resourceIncludeUtil.addOnLoadJsSnippet(READ_ONLY_PICKER_INIT_JS_TEMPLATE, new String[] { _baseElementName });
        }

        r = new FilePickerRenderer(_mode, _baseElementName, listHtml, _currentLabel, getEmptyMsg());
      }
      else
      {
        // non read-only full picker modes
        FilePickerFile currentlyAttachedFile = null;

        // With multiple files allowed, attached items appear in listHtml instead of as a single
        // current file.
        if (!_allowMultipleFiles && _items != null && _items.size() == 1)
        {
          currentlyAttachedFile = (FilePickerFile) _items.get(0);
        }

        if (resourceIncludeUtil.isEnabled())
        {

          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.markForRemove");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.unmarkForRemove");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.doNotAttach");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.doNotAttach.confirm");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.fileType.attachment");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.fileType.content");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.specialAction.link");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.specialAction.embed");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.specialAction.package");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.validate.atLeastOne");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.validate.invalid.url");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.localPickedFile.error.safari.possibleFolder");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.validate.invalid.filename");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.validate.one");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.metadata.local");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.nameOfLink"); // Not so much a filepicker string but...

          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.specialAction.for");

          // Grant permissions messages
          resourceIncludeUtil.addJsBundleMessage(fmBundle, "fm.permission.grant.all");
          resourceIncludeUtil.addJsBundleMessage(fmBundle, "fm.permission.grant.this");
          resourceIncludeUtil.addJsBundleMessage(fmBundle, "fm.permission.grant.manual");

          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.browse");

          resourceIncludeUtil.addJsBundleMessage(commonBundle, "common.file");

          resourceIncludeUtil.addJsBundleMessage(contentBundle, "content.media.fileSuccess");

          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.dropbox.error.unknown");

          // The init object is stored in a page variable named after the element, e.g.
          // "attach_FilePickerObject", so other scripts can reach it.
          resourceIncludeUtil.addOnLoadJsSnippet(_baseElementName + "_FilePickerObject = " + PICKER_INIT_JS_TEMPLATE, new String[] {
                  listInitJs,
                  _baseElementName,
                  String.valueOf(_required),
                  String.valueOf(_overrideLocalBehavior),
                  csPickerUrl.toString(),
                  String.valueOf(_showAddMetadata),
                  String.valueOf(_showSpecialAction),
                  String.valueOf(_allowMultipleFiles),
                  String.valueOf(_onAttachFile),
                  String.valueOf(_allowMultipleLocalFileUpload),
                  String.valueOf(showCloud),
                  LocaleManagerFactory.getInstance().getLocale().getLocale(),
                  String.valueOf(_showHTMLFileTypeWarning)
              }
          );
        }

        // Uses the same four URL modes as the flyout form added after rendering, whose markup
        // relies on this script.
        if (_mode == Mode.LOCAL_OR_CS_FILE_OR_URL || _mode == Mode.CS_FILE_OR_URL || _mode == Mode.LOCAL_FILE_OR_URL || _mode == Mode.LOCAL_OR_CS_OR_CLOUD_OR_URL)
        {
          resourceIncludeUtil.addJsFile("/javascript/ngui/flyoutform.js");
        }

        // Dropbox appears only when scripting is on and both registry values were found;
        // getDropboxOptions returns empty options for non-students and for modes without CS.
        if(resourceIncludeUtil.isEnabled() && dropboxOptions.showDropbox())
        {
          resourceIncludeUtil.addJsFile(dropboxOptions.getChooserJsUrl());
          resourceIncludeUtil.addJsFile("/javascript/ngui/dropboxPicker.js");
          String courseId = ContextManagerFactory.getInstance().getContext().getCourseId().toExternalString();
          resourceIncludeUtil.addOnLoadJsSnippet(_baseElementName + "_DropboxPickerObject = " + DROPBOX_PICKER_INIT_JS_TEMPLATE,
            new String[] { _baseElementName, dropboxOptions.getAppKey(), courseId, String.valueOf(_allowMultipleFiles) });
        }

        // Receives the narrowed showCS, showLocal and showCloud, not the raw Mode flags.
        r = new FilePickerRenderer(_mode,
                                   _baseElementName,
                                   _allowMultipleFiles,
                                   _showLinkTitle,
                                   _showSpecialAction,
                                   _required,
                                   showCS,
                                   showLocal,
                                   showCloud,
                                   listHtml,
                                   _overrideLocalBehavior,
                                   _attachLabel,
                                   _selectedLabel,
                                   _currentLabel, _doNotAttachLabel,
                                   _showAddMetadata,
                                   getShowPermissionOptions(),
                                   currentlyAttachedFile,
                                   _copyToPrivateDoc, _helpText, _searchingPath,
                                   _allowMultipleLocalFileUpload, dropboxOptions.showDropbox(),
                                   _showHTMLFileTypeWarning);
      }
      // Writes the picker markup first; the URL flyout form, when needed, is written after it.
      r.render(pageContext.getOut());

      if (_mode == Mode.LOCAL_OR_CS_FILE_OR_URL || _mode == Mode.CS_FILE_OR_URL || _mode == Mode.LOCAL_FILE_OR_URL || _mode == Mode.LOCAL_OR_CS_OR_CLOUD_OR_URL)
      {
        addURLFlyOutForm();
      }
    }
    catch (Exception e)
    {
      // Deal with the checked exception declaration problem by wrapping in JspException 
      throw new JspException(e);
    }
  }

  /**
   * Builds a flyout form holding one required text field named "<base>_URL" with id
   * "<base>_newUrlName", which the label points at. It runs the tag lifecycle by hand: parents are
   * set, each body is pushed after its tag's doStartTag and popped in reverse order before that
   * tag's doEndTag, matching how a JSP container nests body tags.
   */
  private void addURLFlyOutForm() throws JspException
  {
    FlyoutFormTag flyout = new FlyoutFormTag();
    flyout.setType("inline");
    flyout.setId(_baseElementName + "_addUrlForm");
    // Submitting the form calls the page's urlFormUpdate script instead of posting.
    flyout.setAction("javascript:urlFormUpdate()");
    flyout.setPageContext(pageContext);

    DataElementTag dTag = new DataElementTag();
    dTag.setLabel(BundleUtil.getMessage("wysiwyg", "wysiwyg.insert_picture.spec_url"));
    dTag.setLabelFor(_baseElementName + "_newUrlName");
    dTag.setIsRequired(true);
    dTag.setPageContext(pageContext);

    TextElementTag tTag = new TextElementTag();
    tTag.setName(_baseElementName + "_URL");
    tTag.setId(_baseElementName + "_newUrlName");
    tTag.setPageContext(pageContext);

    ElementInstructionsTag iTag = new ElementInstructionsTag();
    iTag.setText(BundleUtil.getMessage("content", "content.common.forexample"));
    iTag.setJspContext(pageContext);

    tTag.setParent(dTag);
    iTag.setParent(dTag);
    dTag.setParent(flyout);

    // The holder is created for this thread before any nested tag starts and released once the
    // flyout ends.
    NguiTagsHolder.createAndSetThreadInstance(this, pageContext);

    flyout.doStartTag();
    BodyContent bc = pageContext.pushBody();
    flyout.setBodyContent(bc);

    dTag.doStartTag();
    BodyContent bc1 = pageContext.pushBody();
    dTag.setBodyContent(bc1);

    // Marks dTag as the current data element before the text and instruction tags run inside it.
    NguiTagsHolder.getThreadInstance().setCurrentDataElementTag(dTag);

    tTag.doStartTag();
    tTag.doEndTag();

    iTag.doTag();

    pageContext.popBody();
    dTag.doEndTag();

    pageContext.popBody();
    flyout.doEndTag();

    NguiTagsHolder.releaseThreadInstance();
  }

  /**
   * True only for a student in the current course when the Dropbox integration plug-in exists with
   * status AVAILABLE; without a course membership it is false.
   */
  private boolean isDropboxAvailable()
  {
    boolean available = false;

    CourseMembership courseMembership = ContextManagerFactory.getInstance().getContext().getCourseMembership();
    boolean isStudent = (courseMembership != null && RoleUtil.isStudentInCourse(courseMembership));

    if(isStudent)
    {
      PlugIn plugin = PlugInManagerFactory.getInstance().getPlugIn("bb", "dropbox-integration", true);
      available = plugin != null && plugin.getStatus() == PlugIn.Status.AVAILABLE;
    }

    return available;
  }

  /**
   * Requires the raw Mode to allow CS, so licence narrowing in end() does not affect Dropbox.
   * Example: a student with the plug-in available in LOCAL_FILE_ONLY mode gets empty options, and
   * showDropbox() is false.
   */
  private DropboxOptions getDropboxOptions()
  {
    DropboxOptions dropboxOptions = new DropboxOptions();

    if (isDropboxAvailable() && _mode.isShowCS())
    {
      dropboxOptions.setChooserJsUrl(SystemRegistryUtil.getString(DropboxOptions.DROPBOX_CHOOSER_JS_URL_REGISTRY_KEY, null));
      dropboxOptions.setAppKey(SystemRegistryUtil.getString(DropboxOptions.DROPBOX_APP_KEY_REGISTRY_KEY, null));
    }

    return dropboxOptions;
  }

  /**
   * Calls the base reset first, then restores the attribute defaults so a pooled tag instance does
   * not carry values into the next use.
   */
  @Override
  public void reset()
  {
    super.reset();

    _mode = Mode.LOCAL_OR_CS_FILE;
    _baseElementName = null;
    _allowMultipleFiles = false;
    _allowMultipleLocalFileUpload = false;
    _overrideLocalBehavior = false;
    _required = false;
    _showLinkTitle = true;
    _showSpecialAction = false;
    _showAddMetadata = false;
    _showHTMLFileTypeWarning = false;
    _copyToPrivateDoc = false;
    _csMode = CSPickerMode.FILE;
    _csMimeType = null;
    _attachLabel = null;
    _selectedLabel = null;
    _currentLabel = null;
    _doNotAttachLabel = null;
    _startingFolderPath = null;
    _uploadTabAvailable = true;
  }

  /**
   * Without the enterprise content system licence, it needs a course context and a file manager
   * available to the user, or it returns false. It then loads the CS renderer class through the
   * context class loader and returns its isEnabled(). Any failure to load, construct or cast that
   * class gives false.
   */
  public static boolean isCSEnabled()
  {
    if(!LicenseComponent.ENTERPRISE_CONTENT_SYSTEM.isAvailable())
    {
      // If PE is not licensed, we should check first if CS client app is available
      if (ContextManagerFactory.getInstance().getContext().hasCourseContext())
      {
        if(!ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser())
        {
          return false;
        }
      }
      else
      {
        return false;
      }
    }
    try
    {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      Class<?> clazz = Class.forName("blackboard.cms.renderer.CSFilePickerElementRenderer", true, loader);
      FilePickerElementRenderer renderer = (FilePickerElementRenderer) clazz.newInstance();
      return renderer.isEnabled();
    }
    catch (Exception e)
    {
    }
    return false;
  }

  /**
   * Needs the exact constant name: an unknown name throws IllegalArgumentException and null throws
   * NullPointerException.
   */
  public void setMode(String mode)
  {
    _mode = Mode.valueOf(mode);
  }

  public boolean isModeReadOnly()
  {
    return Mode.READ_ONLY.equals(_mode);
  }

  public void setBaseElementName(String baseElementName)
  {
    _baseElementName = baseElementName;
  }

  public String getBaseElementName()
  {
    return _baseElementName;
  }

  public void setAllowMultipleLocalFileUpload(boolean allowMultipleLocalFileUpload)
  {
    _allowMultipleLocalFileUpload = allowMultipleLocalFileUpload;
  }

  public void setAllowMultipleFiles(boolean allowMultipleFiles)
  {
    _allowMultipleFiles = allowMultipleFiles;
  }

  /**
   * Stores the files as the base tag's items, which end() reads as _items.
   */
  public void setAttachedFiles(List<FilePickerFile> attachedFiles)
  {
    setItems(attachedFiles);
  }

  public void setOverrideLocalBehavior(boolean overrideLocalBehavior)
  {
    _overrideLocalBehavior = overrideLocalBehavior;
  }

  public void setShowLinkTitle(boolean showLinkTitle)
  {
    _showLinkTitle = showLinkTitle;
  }

  public void setShowSpecialAction(boolean showSpecialAction)
  {
    _showSpecialAction = showSpecialAction;
  }

  public void setShowHTMLFileTypeWarning(boolean showHTMLFileTypeWarning)
  {
    _showHTMLFileTypeWarning = showHTMLFileTypeWarning;
  }

  /**
   * When the conditions fail, the call leaves the field as it was, false by default. The context
   * is checked when the attribute is set.
   */
  public void setShowAddMetadata(boolean showAddMetadata)
  {
    if (ContentSystemSettings.Tool.Metadata.isAvailable() &&
        ContextManagerFactory.getInstance().getContext().hasCourseContext())
    {
      _showAddMetadata = showAddMetadata;
    }
  }

  /**
   * Permission options appear only in a course context with the file manager available to the
   * user.
   */
  private boolean getShowPermissionOptions()
  {
    return ContextManagerFactory.getInstance().getContext().hasCourseContext() &&
           ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser();
  }

  /**
   * Accepts and ignores the value.
   */
  @Deprecated
  public void setPrincipal(String principal)
  {
  }

  public void setRequired(boolean required)
  {
    _required = required;
  }

  /**
   * Takes a CSPickerMode constant name; unknown names throw IllegalArgumentException.
   */
  public void setPickerMode(String mode)
  {
    _csMode = CSPickerMode.valueOf(mode);
  }

  /**
   * Takes a NavigationManager.MimeType constant name; unknown names throw
   * IllegalArgumentException.
   */
  public void setPickerMimeType(String type)
  {
    _csMimeType = NavigationManager.MimeType.valueOf(type);
  }

  public void setAttachLabel(String attachLabel)
  {
    _attachLabel = attachLabel;
  }

  public void setSelectedLabel(String selectedLabel)
  {
    _selectedLabel = selectedLabel;
  }

  public void setCurrentLabel(String currentLabel)
  {
    _currentLabel = currentLabel;
  }

  public void setDoNotAttachLabel(String doNotAttachLabel)
  {
    _doNotAttachLabel = doNotAttachLabel;
  }

  public boolean isBypassStepCheck()
  {
    return _bypassStepCheck;
  }

  public void setBypassStepCheck(boolean bypassStepCheck)
  {
    _bypassStepCheck = bypassStepCheck;
  }

  public void setEditableField(boolean editableField)
  {
    _editableField = editableField;
  }

  public void setOnAttachFile(String onAttachFile)
  {
    _onAttachFile = onAttachFile;
  }

  public void setHelpText(String text)
  {
    _helpText = text;
  }

  public void setCopyToPrivateDoc(boolean copyToPrivateDoc)
  {
    _copyToPrivateDoc = copyToPrivateDoc;
  }

  public void setStartingFolderPath(String startingFolderPath)
  {
    _startingFolderPath = startingFolderPath;
  }

  public void setUploadTabAvailable(boolean uploadTabAvailable)
  {
    _uploadTabAvailable = uploadTabAvailable;
  }

  public String getSearchingPath() {
    return _searchingPath;
  }

  public void setSearchingPath(String searchingPath) {
    this._searchingPath = searchingPath;
  }

  public String getSearchFileOper() {
    return _searchFileOper;
  }

  public void setSearchFileOper(String searchOp) {
    this._searchFileOper = searchOp;
  }

  /**
   * Text shown when no files are attached, read from the ng_tags bundle on each call.
   */
  @Override
  protected String getDefaultEmptyMessage()
  {
    return BundleManagerFactory.getInstance().getBundle("ng_tags").getString("filePicker.noFilesAttached");
  }
}
