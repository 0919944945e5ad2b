package blackboard.servlet.tags;

import blackboard.base.FormattedText;
import blackboard.data.AttributePermission;
import blackboard.data.course.Course;
import blackboard.data.registry.RegistryEntry;
import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.contentsystem.data.artifact.ArtifactFile;
import blackboard.platform.contentsystem.data.artifact.ArtifactType;
import blackboard.platform.contentsystem.manager.ArtifactDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemService;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.UnsetContextException;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.servlet.data.FileLocation;
import blackboard.servlet.data.WysiwygText;
import blackboard.servlet.data.ngui.ContextMenuItem;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.ngui.datacollection.fields.BaseTextboxTinyMceRenderer;
import blackboard.servlet.tags.ngui.datacollection.DataElementTag;
import blackboard.servlet.util.HttpUserAgent;
import blackboard.servlet.util.SpellCheckUtil;
import blackboard.servlet.util.TextboxMashupUtil;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.security.AccessControlException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import net.sf.json.JSON;
import net.sf.json.JSONArray;

/**
 * A custom tag that renders the Text Box used throughout user interfaces in Blackboard Learn.
 * 
 * @deprecated
 */
@Deprecated
public class TextboxTag extends TagSupport implements TextboxParameters
{
  /**
   * Generated serialVersionUID.
   */
  private static final long serialVersionUID = -7143984493626222028L;

  /**
   * Textbox attribute name.
   */
  public static final String TEXTBOX_ATTRIBUTE = "textbox";

  /**
   * Format type constant for "Smart Text".
   * 
   * @deprecated
   */
  @Deprecated
  public static final String SMART_TEXT = "S";
  /**
   * Format type constant for "HTML".
   */
  public static final String HTML = "H";
  /**
   * Format type constant for "Plain Text".
   * 
   * @deprecated
   */
  @Deprecated
  public static final String PLAIN_TEXT = "P";

  /**
   * Default isFormattedText.
   */
  public static final boolean DEFAULT_IS_FORMATTED_TEXT = true;
  /**
   * Default format type.
   */
  public static final String DEFAULT_FORMAT = HTML;
  /**
   * Default isMathML.
   */
  public static final boolean DEFAULT_MATHML = true;
  /**
   * Default number of rows.
   */
  public static final String DEFAULT_ROWS = "12";
  /**
   * Default number of columns.
   */
  public static final String DEFAULT_COLS = "55";
  /**
   * Default label.
   */
  public static final String DEFAULT_LABEL = "";
  /**
   * Default isSpellcheck.
   */
  public static final boolean DEFAULT_IS_SPELLCHECK = true;
  /**
   * Default isSpellcheckOnly.
   */
  public static final boolean DEFAULT_IS_SPELLCHECK_ONLY = false;
  /**
   * Default isUrlLink.
   */
  public static final boolean DEFAULT_IS_URL_LINK = false;

  /**
   * The text suffix for a textbox's text field.
   */
  public static final String SUFFIX_TEXT_FIELD = "text";
  /**
   * The text suffix for a textbox's format type field.
   */
  public static final String SUFFIX_TYPE_FIELD = "type";

  private static final String TAG_NAME = "TextBoxTag";
  private static final String PICKER_MODE = "FILE_AND_FOLDER";

  // Tag properties
  private Integer _tagIndex = null;
  private boolean _isMathML = DEFAULT_MATHML;
  private boolean _isFormattedText = DEFAULT_IS_FORMATTED_TEXT;
  private boolean _isSpellcheck = DEFAULT_IS_SPELLCHECK;
  private boolean _isSpellcheckOnly = DEFAULT_IS_SPELLCHECK_ONLY;
  private boolean _isSpellcheckAllowed = true;
  private boolean _isUrlLink = DEFAULT_IS_URL_LINK;
  private String _name;
  private String _label;
  private String _rows = null;
  private String _cols = null;
  private String _minLength = null;
  private String _maxLength = null;
  private String _text = null;
  private String _textInherit = null;
  private String _format = null;
  private String _formatInherit = null;
  private transient FormattedText _fText = null;
  private transient FormattedText _fTextInherit = null;
  private FormattedText.Type _fType = null;
  private transient FileLocation _fileLocation = null;
  private String _parentId = null;
  private String _parentIdTypeKey = null;
  private String _title = "";
  private boolean _isRow2Collapsed = false;
  private boolean _isRow3Collapsed = false;
  private boolean _isStandalonePage = false;
  private boolean _isContentLinking = false;
  private boolean _allowToggle = true;
  private boolean _addNegativeTableMargin = true;
  private Boolean _dhtml; // Flag whether DHTML should be rendered or not
  private String _currentFileId = null;
  private boolean _showArtifactVTBEFooter = true;
  private String _saveAsArtifactCheckBoxValue = "false";
  private String _saveAsArtifactOverwriteValue = "false";
  private String _saveAsArtifactLocationValue = "";
  private String _saveAsArtifactType = ArtifactType.getDefaultTypeAsString();
  private String _saveAsArtifactName = "";
  private String _copyFileId = null;
  private boolean _isAutoInitialize = true;
  private List<ContextMenuItem> _mashupItems = null;
  private boolean _formatOnly = false;

  @Override
  public boolean getIsMathML()
  {
    return _isMathML;
  }

  public void setIsMathML(boolean isMathML)
  {
    this._isMathML = isMathML;
  }

  @Override
  public boolean getIsSpellcheck()
  {
    // Spellcheck is reported only when both the tag and the system setting allow it. The system
    // setting is refreshed in init.
    return _isSpellcheck && _isSpellcheckAllowed;
  }

  public void setIsSpellcheck(boolean isSpellcheck)
  {
    this._isSpellcheck = isSpellcheck;
  }

  @Override
  public boolean getIsStandalonePage()
  {
    return _isStandalonePage;
  }

  public void setIsStandalonePage(boolean isStandalonePage)
  {
    this._isStandalonePage = isStandalonePage;
  }

  @Override
  public boolean getIsFormattedText()
  {
    // Spellcheck-only mode always disables formatted text, whatever the flag says.
    return !getIsSpellcheckOnly() && _isFormattedText;
  }

  public void setIsFormattedText(boolean isFormattedText)
  {
    _isFormattedText = isFormattedText;
  }

  @Override
  public List<ContextMenuItem> getMashupItems()
  {
    return _mashupItems;
  }

  public void setAllowToggle(boolean allowToggle)
  {
    _allowToggle = allowToggle;
  }

  @Override
  public boolean getAllowToggle()
  {
    return _allowToggle;
  }

  @Override
  public boolean getAncestorDataElementIsRequired()
  {
    DataElementTag dataElementTag = (DataElementTag)findAncestorWithClass(this, DataElementTag.class);
    if (null != dataElementTag)
    {
      return dataElementTag.getIsRequired();
    }
    return false;
  }

  public void setAddNegativeTableMargin(boolean addNegativeTableMargin)
  {
    _addNegativeTableMargin = addNegativeTableMargin;
  }

  @Override
  public boolean getAddNegativeTableMargin()
  {
    return _addNegativeTableMargin;
  }

  @Override
  public String getName()
  {
    return _name;
  }

  public void setName(String val)
  {
    _name = val;
  }

  @Override
  public String getLabel()
  {
    // A null label falls back to the localized default editor label. An empty string is kept as
    // given.
    if (_label == null)
    {
      return BundleManagerFactory.getInstance().getBundle("js_wysiwyg")
          .getString("default_text_editor_label");
    }

    return _label;
  }

  @Override
  public String getLabelForErrors()
  {
    // The label may contain markup, so tags are stripped before it is used in error messages.
    return (TextFormat.stripTags(getLabel()));
  }

  public void setLabel(String val)
  {
    _label = val;
  }

  @Override
  public String getRows()
  {
    String rows = _rows;

    // Empty rows fall back to 12, and values below 1 become 1. Text that is not an integer makes
    // parseInt throw NumberFormatException.
    if (StringUtil.isEmpty(_rows))
    {
      rows = DEFAULT_ROWS;
    }

    int iRows = Integer.parseInt(rows);

    if (iRows < 1)
    {
      rows = "1";
    }
    return rows;
  }

  public void setRows(String rows)
  {
    _rows = rows;
  }

  @Override
  public String getCols()
  {
    String cols = _cols;

    if (StringUtil.isEmpty(cols))
    {
      cols = DEFAULT_COLS;
    }

    int iCols = Integer.parseInt(cols);

    // 55 is a floor as well as the default. For example, "40" becomes "55", while "80" is kept.
    if (iCols < Integer.parseInt(DEFAULT_COLS))
    {
      cols = DEFAULT_COLS;
    }
    return cols;
  }

  public void setCols(String cols)
  {
    _cols = cols;
  }

  public void setMinLength(String val)
  {
    _minLength = val;
  }

  @Override
  public String getMinLength()
  {
    return _minLength;
  }

  public void setMaxLength(String val)
  {
    _maxLength = val;
  }

  @Override
  public String getMaxLength()
  {
    return _maxLength;
  }

  @Override
  public String getText()
  {
    // Returns the value derived in init, not the raw attribute, so it is only meaningful during a
    // render.
    return _textInherit;
  }

  public void setText(String text)
  {
    _text = text;
  }

  /**
   * initialize the string variable _text.
   */
  private void initText()
  {
    // When the footer applies and the text holds artifact markup, the artifact's content replaces
    // the text.
    if (getShowArtifactVTBEFooter() && StringUtil.notEmpty(_text))
    {
      _text = getFormattedTextForArtifact(_text); // Parent LO check if the content artifact type should be enabled
    }

  }

  public void setText(FormattedText text)
  {
    _fText = text;
  }

  /**
   * initialize the formatted text variable _fText.
   */
  private void initFormattedText()
  {
    if (getShowArtifactVTBEFooter() && _fText != null)
    {
      String strHTMLData = getFormattedTextForArtifact(_fText.getText()); // Parent LO check if the content artifact type should be enabled
      // A new FormattedText is built only when loading changed the content, and it keeps the
      // original type.
      if (!StringUtil.isEqual(strHTMLData, _fText.getText()))
      {
        // update _fText if new artifact content is loaded
        _fText = new FormattedText(strHTMLData, _fText.getType());
      }
    }
  }

  // get/set ArtifactId that will be copied
  @Override
  public String getCopyFileId()
  {
    return _copyFileId;
  }

  public void setCopyFileId(String strCopyFileId)
  {
    _copyFileId = strCopyFileId;
  }

  /**
   * Loads the Content artifact information into _fText..
   */
  public void initCopyFileId()
  {
    if (getShowArtifactVTBEFooter() && StringUtil.notEmpty(_copyFileId))
    {
      String strHTMLData = getCopyFileById(_copyFileId); // Parent LO check if the content artifact type should be enabled
      if (StringUtil.notEmpty(strHTMLData))
      {
        // Create a new _ftext to load a copy of content artifact
        _fText = new FormattedText(strHTMLData, FormattedText.Type.DEFAULT);
      }
    }
  }

  /**
   * Returns an HTML string associated with an instance of ArtifactFile matching the given Id.
   * 
   * @param strCopyFileId
   *          id of the artifact to copy
   * @return the artifact content, or an empty string if none was loaded
   */
  private String getCopyFileById(String strCopyFileId)
  {
    String strResult = "";
    // Parent LO check if the content artifact type should be enabled
    if (getShowArtifactVTBEFooter() && StringUtil.notEmpty(strCopyFileId))
    {
      try
      {
        ArtifactDocumentManager mgr = ContentSystemServiceExFactory.getInstance().getArtifactDocumentManager();
        // Unlike loading for a learning object, copying asks the manager to check access to the
        // source artifact.
        ArtifactFile artifact = mgr.getFormattedArtifactById(strCopyFileId, true); // check access level.
        if (artifact != null)
        {
          // NOTE: pass Metadata field does not map with the checkbox (as it is new file).
          _saveAsArtifactCheckBoxValue = String.valueOf(false);
          _saveAsArtifactOverwriteValue = String.valueOf(true);

          _saveAsArtifactLocationValue = artifact.getPath();
          _currentFileId = null; // reset as new file id will be generated
          _saveAsArtifactName = artifact.getName();

          // return the artifact content
          strResult = artifact.getContent();

          // create ACL permission for the current course user
          Course crs = ContextManagerFactory.getInstance().getContext().getCourse();
          ContentSystemService svc = ContentSystemServiceFactory.getInstance();
          String principalId = svc.getSecurityManager().getPrincipalIdByObject(crs);
          svc.getSecurityManager().updateAccessControl(artifact.getPath(), principalId, true, false, false, false);
        }
      }
      catch (Exception e)
      {
        String msg = "Error in loading Content Artifact file with id " + strCopyFileId;
        LogServiceFactory.getInstance().log(msg, e, LogService.Verbosity.WARNING);
      }
    }
    return strResult;
  }

  /**
   * Returns an HTML string associated with an instance of ArtifactFile.
   * 
   * @param strHTMLData
   *          string containing an Artifact Id in "intId" attribute
   * @return HTML string associated with the Artifact file
   */
  private String getFormattedTextForArtifact(String strHTMLData) // Parent LO check if the content artifact type should be enabled
  {
    String strResult = strHTMLData;

    // Parent LO check if the content artifact type should be enabled
    ArtifactDocumentManager mgr = ContentSystemServiceExFactory.getInstance().getArtifactDocumentManager();

    // Only content that the manager recognises as stored as an artifact is replaced. Any other
    // markup, or any load failure, returns the input unchanged.
    if (getShowArtifactVTBEFooter() && StringUtil.notEmpty(strHTMLData) && mgr.getIsStoredAsArtifact(strHTMLData))
    {
      try
      {
        // Access level is not checked here because the content comes from the learning object
        // being edited.
        ArtifactFile artifact = mgr.getArtifactContentForLearningObject(strHTMLData, false, null); // do not check access level.
        if (artifact != null)
        {
          // NOTE: pass Metadata field does not map with the checkbox (as it is new file).
          _saveAsArtifactCheckBoxValue = String.valueOf(true);
          _saveAsArtifactOverwriteValue = String.valueOf(true);

          _saveAsArtifactLocationValue = artifact.getPath();
          String strArtifactType = artifact.getTypeAsString();
          // An artifact type set explicitly on the tag wins. The loaded artifact's type is used
          // only while the type is still the default.
          if (StringUtil.notEmpty(strArtifactType) && _saveAsArtifactType != null
              && _saveAsArtifactType.equals(ArtifactType.getDefaultTypeAsString()))
          {
            _saveAsArtifactType = strArtifactType;
          }
          _currentFileId = artifact.getEntryId();
          _saveAsArtifactName = artifact.getName();

          // return the artifact content
          strResult = artifact.getContent();
        }
      }
      catch (Exception e)
      {
        String msg = "Error in loading Content Artifact file associated with Learning Object with content ";
        LogServiceFactory.getInstance().log(msg + strHTMLData, e, LogService.Verbosity.WARNING);
      }
    }

    // return HTML string associated with the artifact.
    return strResult;
  }

  public void setFtext(FormattedText text)
  {
    _fText = text;
  }

  @Override
  public FormattedText getFormattedText()
  {
    // Null until init runs, and also null when no text was supplied.
    return _fTextInherit;
  }

  @Override
  public String getFormat()
  {
    // A null derived format is reported as SMART_TEXT, never null.
    if (_formatInherit == null)
    {
      return SMART_TEXT;
    }
    return _formatInherit;
  }

  public void setFormat(String format)
  {
    _format = format;
  }

  @Override
  public Integer getTagIndex()
  {
    return _tagIndex;
  }

  public void setFileLocation(blackboard.servlet.data.FileLocation fileLocation)
  {
    _fileLocation = fileLocation;
  }

  @Override
  public blackboard.servlet.data.FileLocation getFileLocation()
  {
    return _fileLocation;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  @Override
  public String getTitle()
  {
    return _title;
  }

  public void setIsRow2Collapsed(boolean isRow2Collapsed)
  {
    _isRow2Collapsed = isRow2Collapsed;
  }

  @Override
  public boolean getIsRow2Collapsed()
  {
    return _isRow2Collapsed;
  }

  public void setIsRow3Collapsed(boolean isRow3Collapsed)
  {
    _isRow3Collapsed = isRow3Collapsed;
  }

  @Override
  public boolean getIsRow3Collapsed()
  {
    return _isRow3Collapsed;
  }

  public void setIsContentLinking(boolean isContentLinking)
  {
    _isContentLinking = isContentLinking;
  }

  @Override
  public boolean getIsContentLinking()
  {
    if (_isContentLinking)
    {
      // Enabled only when the tag asks for it and the registry entry is "Y" or "true". If the
      // registry cannot be read, it is treated as disabled.
      return isEnabled("bbcms_wysiwyg_link_enabled", false);
    }

    return false;
  }

  /**
   * Used to set the principal id.
   * 
   * @param principalId
   * @deprecated This is now a no-op.
   */
  @Deprecated
  public void setPrincipalId(String principalId)
  {
    // This is now a no-op
  }

  /**
   * Set the parent Id.
   * 
   * @param parentId
   */
  public void setParentId(String parentId)
  {
    _parentId = parentId;
  }

  @Override
  public String getParentId()
  {
    return _parentId;
  }

  /**
   * Set the Parent Id type key.
   * 
   * @param parentIdTypeKey
   */
  public void setParentIdTypeKey(String parentIdTypeKey)
  {
    _parentIdTypeKey = parentIdTypeKey;
  }

  @Override
  public String getParentIdTypeKey()
  {
    return _parentIdTypeKey;
  }

  /**
   * Sets the current file id; empty values are ignored.
   * 
   * @param currentFileId
   */
  public void setCurrentFileId(String currentFileId)
  {
    // An empty id is ignored, so a blank attribute cannot clear an id already set.
    if (StringUtil.notEmpty(currentFileId))
    {
      _currentFileId = currentFileId;
    }
  }

  @Override
  public String getCurrentFileId()
  {
    return _currentFileId;
  }

  public void setShowArtifactVTBEFooter(boolean showArtifactVTBEFooter)
  {
    _showArtifactVTBEFooter = showArtifactVTBEFooter;
  }

  @Override
  public boolean getShowArtifactVTBEFooter()
  {
    // The footer is shown only when it was requested and three other checks all pass: permissions,
    // content linking, and artifacts being enabled. Content linking in turn needs both the tag
    // flag and the registry setting.
    if (_showArtifactVTBEFooter)
    {
      return hasSaveArtifactPermissions() && getIsContentLinking() && getIsContentArtifactEnabled();
    }

    return false;
  }

  /**
   * Returns true to indicate that the code has read and write permissions to the users folder of the shared content
   * directory.
   * 
   * @return whether the permissions are granted
   */
  private boolean hasSaveArtifactPermissions()
  {
    File sharedContentDir = ConfigurationServiceFactory.getInstance().getSharedContentDir();

    try
    {
      // The trailing separator plus "-" gives a FilePermission covering every file and
      // subdirectory under the shared content users folder.
      String path = sharedContentDir.getCanonicalPath() + File.separator + "users" + File.separator;
      SecurityUtil.checkPermission(new AttributePermission("user.*", "get"));
      SecurityUtil.checkPermission(new FilePermission(path + "-", "read, write"));
      return true;
    }
    catch (IOException e)
    {
      LogServiceFactory.getInstance().logError("Unable to check file system permission for " + sharedContentDir, e);
    }
    catch (AccessControlException e)
    {
      // Ignore exception - no permissions to folder
    }

    return false;
  }

  /**
   * @return A boolean indicating whether or not the Content Artifact type is available for use
   */
  private boolean getIsContentArtifactEnabled()
  {
    return ContentSystemServiceExFactory.getInstance().getArtifactDocumentManager().isContentArtifactEnabled();
  }

  public boolean isDhtml()
  {
    // Init if necessary
    if (null == _dhtml)
    {
      _dhtml = false;

      HttpUserAgent userAgent = HttpUserAgent.getInstance((HttpServletRequest)pageContext.getRequest());

      HttpUserAgent.OS os = userAgent.getOS();
      HttpUserAgent.Browser browser = userAgent.getBrowser();
      int majorVersion = userAgent.getMajorVersion();

      // For example, Internet Explorer 6 on Windows qualifies and Internet Explorer 5 does not.
      // Any Firefox version from 1 qualifies, while Netscape needs version 8 or later.
      if ((os == HttpUserAgent.OS.Windows && browser == HttpUserAgent.Browser.InternetExplorer && majorVersion > 5)
          ||
          (os == HttpUserAgent.OS.Macintosh && browser == HttpUserAgent.Browser.Safari && majorVersion > 1) ||
          (browser == HttpUserAgent.Browser.Firefox && majorVersion > 0) ||
          (browser == HttpUserAgent.Browser.Netscape && majorVersion > 7))
      {
        _dhtml = true;
      }
    }

    return _dhtml;
  }

  /**
   * @return the course id
   * @throws UnsetContextException
   */
  @Override
  public String getCourseId() throws UnsetContextException
  {
    // An empty string is returned when the context has no course. A context that is not set raises
    // UnsetContextException.
    Course myCourse = ContextManagerFactory.getInstance().getContext().getCourse();
    if (null != myCourse)
    {
      return myCourse.getCourseId();
    }
    return "";
  }

  /**
   * @return the course pk id
   * @throws UnsetContextException
   */
  @Override
  public String getCoursePkId() throws UnsetContextException
  {
    Course myCourse = ContextManagerFactory.getInstance().getContext().getCourse();

    if (null != myCourse)
    {
      return myCourse.getId().toExternalString();
    }

    return "";
  }

  /**
   * Gets the request as HttpServletRequest
   * 
   * @return the current request
   */
  private HttpServletRequest getHttpServletRequest()
  {
    return (HttpServletRequest)pageContext.getRequest();
  }

  /**
   * Convenience method to provide easy access to display text for a textbox.
   * 
   * @return the editable display text
   * @throws UnsetContextException
   */
  @Override
  public String getDisplayText() throws UnsetContextException
  {
    String text = null;
    blackboard.servlet.data.FileLocation fl = getFileLocation();

    // Built from the derived text, so it reflects any artifact content loaded in init.
    WysiwygText wText = new WysiwygText(getFormattedText(), fl, getHttpServletRequest());
    text = wText.getWysiwygEditableText();

    return text;
  }

  /**
   * One-time initialization of all tag property variables
   * 
   * @throws Exception
   */
  private void init() throws Exception
  {
    // reset
    _fTextInherit = null;
    _fType = null;
    _textInherit = null;
    _formatInherit = null;
    _tagIndex = null;
    _dhtml = null;

    initTagIndex();

    // NOTE: order matters
    initText();
    initFormattedText(); // Parent LO check if the content artifact type should be enabled
    initCopyFileId(); // Parent LO check if the content artifact type should be enabled
    initMashups();

    // A FormattedText takes precedence over the plain text and format attributes. Its type decides
    // _formatInherit. A type outside HTML, SMART_TEXT and PLAIN_TEXT leaves _formatInherit null,
    // so getFormat reports SMART_TEXT.
    if (_fText != null)
    {
      _fTextInherit = new FormattedText(_fText.getText(), _fText.getType());
      _textInherit = _fTextInherit.getText();
      _fType = _fTextInherit.getType();

      if (FormattedText.Type.HTML == _fType)
      {
        _formatInherit = HTML;
      }
      else if (FormattedText.Type.SMART_TEXT == _fType)
      {
        _formatInherit = SMART_TEXT;
      }
      else if (FormattedText.Type.PLAIN_TEXT == _fType)
      {
        _formatInherit = PLAIN_TEXT;
      }
    }
    else
    {
      _textInherit = _text;

      // With no FormattedText and empty text, _fTextInherit stays null. Non-empty text with no
      // format is treated as SMART_TEXT. An unrecognised format code leaves _fType null, and the
      // FormattedText is still built with it.
      if (StringUtil.notEmpty(_text))
      {
        if (StringUtil.notEmpty(_format))
        {
          _formatInherit = _format;

          if (HTML.equals(_formatInherit))
          {
            _fType = FormattedText.Type.HTML;
          }
          else if (SMART_TEXT.equals(_formatInherit))
          {
            _fType = FormattedText.Type.SMART_TEXT;
          }
          else if (PLAIN_TEXT.equals(_formatInherit))
          {
            _fType = FormattedText.Type.PLAIN_TEXT;
          }
        }
        else
        {
          _fType = FormattedText.Type.SMART_TEXT;
        }

        _fTextInherit = new FormattedText(_textInherit, _fType);
      }
    }

    // Read on every render so that getIsSpellcheck reflects the current setting. The requested
    // flag is kept separately in _isSpellcheck.
    _isSpellcheckAllowed = SpellCheckUtil.isSpellCheckEnabled();
  }

  /**
   * Initializes the tag index.
   */
  private void initTagIndex()
  {
    // The counter is shared through the request, so each textbox rendered in one request gets the
    // next index: the first gets 0, the second 1, and so on. reset clears _tagIndex, so each
    // render of this instance takes a fresh index.
    String strAttr = TAG_NAME + "Index";
    if (_tagIndex == null)
    {
      _tagIndex = (Integer)pageContext.getAttribute(strAttr, PageContext.REQUEST_SCOPE);

      if (_tagIndex != null)
      {
        try
        {
          _tagIndex = _tagIndex + 1;
        }
        catch (NumberFormatException e)
        {
          _tagIndex = 0;
        }
      }
      else
      {
        _tagIndex = 0;
      }
    }

    // Stores the index just used, so the next textbox in the same request starts from it.
    pageContext.setAttribute(strAttr, _tagIndex, PageContext.REQUEST_SCOPE);
  }

  /**
   * Initializes the mashup item list. Only initializes if either content linking or a file location was specified.
   */
  private void initMashups() throws Exception
  {
    // Mashups are looked up only when content linking was requested or a file location was given;
    // otherwise the list stays null.
    if (_isContentLinking || _fileLocation != null)
    {
      _mashupItems = TextboxMashupUtil.getAvailableTextboxMashups();
    }
  }

  /**
   * Initializes the tag properties and renders to the page.
   * 
   * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
   */
  @Override
  public int doStartTag() throws JspTagException
  {
    try
    {
      // init
      init();

      // set attributes to to request
      pageContext.setAttribute(TEXTBOX_ATTRIBUTE, this, PageContext.REQUEST_SCOPE);

      BaseRenderer renderer = new BaseTextboxTinyMceRenderer(this, getHttpServletRequest(),
          (HttpServletResponse)pageContext.getResponse(), pageContext.getServletContext(), "", false, !getIsActiveX());

      renderer.render(pageContext.getOut());
    }
    catch (Exception e)
    {
      // Any failure during init or rendering is wrapped, with its cause kept, so the JSP reports
      // it as a tag error.
      throw new JspTagException("Exception in TextBoxTag: " + e, e);
    }
    finally
    {
      // Tag handlers may be pooled and reused by the container. Resetting in finally returns the
      // properties to their defaults even when rendering fails, so the next use starts clean.
      reset();
    }

    return EVAL_BODY_INCLUDE;
  }

  /**
   * Sets tags properties to defaults.
   */
  private void reset()
  {
    _tagIndex = null;
    _isMathML = DEFAULT_MATHML;
    _isFormattedText = DEFAULT_IS_FORMATTED_TEXT;
    _isSpellcheck = DEFAULT_IS_SPELLCHECK;
    _isSpellcheckOnly = DEFAULT_IS_SPELLCHECK_ONLY;
    _isSpellcheckAllowed = true;
    _isUrlLink = DEFAULT_IS_URL_LINK;
    _name = null;
    _label = null;
    _title = null;
    _rows = null;
    _cols = null;
    _minLength = null;
    _maxLength = null;
    _text = null;
    _textInherit = null;
    _format = null;
    _formatInherit = null;
    _fText = null;
    _fTextInherit = null;
    _fType = null;
    _fileLocation = null;
    _dhtml = null;
    _allowToggle = true;
    _addNegativeTableMargin = true;
    _isContentLinking = false;
    _currentFileId = null;
    _showArtifactVTBEFooter = true;
    _saveAsArtifactCheckBoxValue = "false";
    _saveAsArtifactOverwriteValue = "false";
    _saveAsArtifactLocationValue = "";
    _saveAsArtifactType = ArtifactType.getDefaultTypeAsString();
    _saveAsArtifactName = "";
    _mashupItems = null;
  }

  /**
   * Utility method that could be used by any tag/servlet. Reads the text and format type fields of the named textbox
   * from the request.
   * 
   * @param request
   * @param name
   * @return the submitted formatted text
   */
  public static FormattedText getFormattedText(HttpServletRequest request, String name)
  {
    // Request fields are named after the textbox plus a suffix; for a textbox called "desc" they
    // are "desc_text" and "desc_type".
    String strText = request.getParameter(name + "_" + SUFFIX_TEXT_FIELD);
    String strTextType = request.getParameter(name + "_" + SUFFIX_TYPE_FIELD);

    // A missing text field becomes an empty string, and a missing or empty type becomes
    // SMART_TEXT, so the result is never null.
    if (strText == null)
    {
      strText = "";
    }

    if (StringUtil.isEmpty(strTextType))
    {
      strTextType = SMART_TEXT;
    }

    FormattedText.Type ftType = TextFormat.getFormatType(strTextType);

    return (new FormattedText(strText, ftType));
  }

  /**
   * Return the _isSpellcheckOnly flag.
   * 
   * @return the _isSpellcheckOnly flag.
   */
  @Override
  public boolean getIsSpellcheckOnly()
  {
    return _isSpellcheckOnly;
  }

  /**
   * Set the _isSpellcheckOnly flag.
   * 
   * @param isSpellcheckOnly
   */
  public void setIsSpellcheckOnly(boolean isSpellcheckOnly)
  {
    this._isSpellcheckOnly = isSpellcheckOnly;
  }

  /**
   * Indicates whether or not VTBE, if rendered will contain an activeX rich text editor.
   * 
   * @return true if DHTML is supported and the textbox is not in spellcheck only mode
   */
  private boolean getIsActiveX()
  {
    // True when the DHTML editor is supported and spellcheck-only mode is off.
    return isDhtml() && !getIsSpellcheckOnly();
  }

  /**
   * Tests to see if a feature is enabled or disabled
   * 
   * @deprecated
   * @param key - registry key of the feature
   * @param defaultVal - value returned when the registry entry cannot be loaded
   * @return whether the feature is enabled
   */
  @Deprecated
  private boolean isEnabled(String key, boolean defaultVal)
  {
    HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
    // Registry entries are cached as request attributes under their key, so several textboxes on
    // one page load each entry once.
    SystemRegistryEntry regentry = (SystemRegistryEntry)request.getAttribute(key);
    if (regentry != null)
    {
      return isEnabled(regentry);
    }
    try
    {
      // Attempt to load a regentry
      SystemRegistryEntryDbLoader srel = SystemRegistryEntryDbLoader.Default.getInstance();
      SystemRegistryEntry enabledIe = srel.loadByKey(key);
      // A null result from the loader is cached too. isEnabled(RegistryEntry) treats null as
      // disabled.
      request.setAttribute(key, enabledIe);
      return isEnabled(enabledIe);
    }
    catch (Exception e)
    {
      return defaultVal;
    }
  }

  /**
   * Tests to see if a regentry is enabled or disabled
   * 
   * @deprecated
   * @param re - the registry entry to test
   * @return true if the entry's value is "Y" or "true", ignoring case
   */
  @Deprecated
  private boolean isEnabled(RegistryEntry re)
  {
    // Matching ignores case, so "y", "TRUE" and "True" all count as enabled. Any other value, or a
    // null entry, counts as disabled.
    return (re != null && ("Y".equalsIgnoreCase(re.getValue()) || "true".equalsIgnoreCase(re.getValue())));
  }

  @Override
  public boolean getIsCloudFiles()
  {
    return false;
  }

  @Override
  public boolean getIsUrlLink()
  {
    return _isUrlLink;
  }

  public void setIsUrlLink(boolean isUrlLink)
  {
    this._isUrlLink = isUrlLink;
  }

  /**
   * @return the checkbox value associated with save as artifact
   */
  @Override
  public String getSaveAsArtifactCheckBoxValue()
  {
    return _saveAsArtifactCheckBoxValue;
  }

  /**
   * @return the artifact location associated with the current file
   */
  @Override
  public String getSaveAsArtifactLocationValue()
  {
    return _saveAsArtifactLocationValue;
  }

  /**
   * @return the artifact overwrite checkbox value
   */
  @Override
  public String getSaveAsArtifactOverwriteValue()
  {
    return _saveAsArtifactOverwriteValue;
  }

  /**
   * @return the artifact type associated with the current file or recently set by this file
   */
  @Override
  public String getSaveAsArtifactType()
  {
    return _saveAsArtifactType;
  }

  public void setSaveAsArtifactType(String saveAsArtifactType)
  {
    // An empty type is ignored, so the current type, by default the artifact default, is kept.
    if (StringUtil.notEmpty(saveAsArtifactType))
    {
      _saveAsArtifactType = saveAsArtifactType;
    }
  }

  /**
   * @return the artifact name associated with the current file or recently set by this file
   */
  @Override
  public String getSaveAsArtifactName()
  {
    return _saveAsArtifactName;
  }

  /**
   * @return always false
   */
  @Override
  public boolean getIsCopyToPrivateDoc()
  {
    return false;
  }

  @Override
  public boolean getIsCSOnly()
  {
    return false;
  }

  @Override
  public boolean getIsLocalOnly()
  {
    return false;
  }

  /**
   * @return an empty array.
   */
  @Override
  public JSON getAddedToolbarButtonsJson()
  {
    return new JSONArray();
  }

  /**
   * @return the default vtbe on off tool key.
   */
  @Override
  @Deprecated
  public String getVtbeOnOffToolKey()
  {
    return "textbox.wysiwyg";
  }

  /**
   * @return the _isAutoInitialize flag
   */
  @Override
  public boolean getIsAutoInitialize()
  {
    return _isAutoInitialize;
  }

  /**
   * @param isAutoInitialize
   *          the _isAutoInitialize flag
   */
  public void setIsAutoInitialize(boolean isAutoInitialize)
  {
    this._isAutoInitialize = isAutoInitialize;
  }

  /**
   * Sets whether the textbox can change it's format type (HTML or Plain Text). Also referred to as format only mode.
   * 
   * @param formatOnly
   */
  public void setFormatOnly(boolean formatOnly)
  {
    _formatOnly = formatOnly;
  }

  /**
   * Returns whether the textbox can change it's format type (HTML or Plain Text). Also referred to as format only mode.
   * 
   * @return the format only flag
   */
  @Override
  public boolean getFormatOnly()
  {
    return _formatOnly;
  }

  @Override
  public boolean isLoadDynamically()
  {
    return false;
  }

  @Override
  public boolean isAutoSpellCheck()
  {
    return false;
  }

  @Override
  public String getBasePath()
  {
    return null;
  }

  @Override
  public String getPickerMode()
  {
    return PICKER_MODE;
  }

  @Override
  public String getCustomConfig()
  {
    return null;
  }

  @Override
  public boolean getIsVideoIntegration()
  {
    return false;
  }

  @Override
  public boolean getAutoPersistAttachments()
  {
    return true;
  }

  @Override
  public boolean getIsShowHTMLFileTypeWarning()
  {
    return false;
  }

}
