package blackboard.servlet.tags.ngui.datacollection.fields;

import blackboard.base.FormattedText;
import blackboard.data.AttributePermission;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.metadata.service.EntityTypeNotFoundException;
import blackboard.platform.LicenseComponent;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.contentsystem.data.artifact.ArtifactFile;
import blackboard.platform.contentsystem.data.artifact.ArtifactType;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.UnsetContextException;
import blackboard.platform.deployment.util.MessageVariable;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.EscapeUtility;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.data.FileLocation;
import blackboard.servlet.data.WysiwygText;
import blackboard.servlet.data.ngui.ContextMenuItem;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.ngui.datacollection.fields.BaseTextboxTinyMceRenderer;
import blackboard.servlet.tags.TextboxParameters;
import blackboard.servlet.tags.ngui.datacollection.DataElementTag;
import blackboard.servlet.tags.ngui.picker.FilePickerTag;
import blackboard.servlet.util.HttpUserAgent;
import blackboard.servlet.util.SpellCheckUtil;
import blackboard.servlet.util.TextboxMashupUtil;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;
import blackboard.util.UuidFactory;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class TextboxTag extends BaseFormElementTag implements TextboxParameters
{
  /* static members */
  private static final long serialVersionUID = 6288836312685742652L;
  public static final String TEXTBOX_ATTRIBUTE = "textbox";

  @Deprecated
  public static final String SMART_TEXT = "S";

  public static final String HTML = "H";

  @Deprecated
  public static final String PLAIN_TEXT = "P";

  public static final String CS_ONLY = "CS";

  public static final String LOCAL_ONLY = "L";

  public static final String CONTENT_LINKING = "CL";

  public static final String URL_LINKING = "UL";

  public static final String CLOUD_FILES = "CLL";

  public static final boolean DEFAULT_IS_FORMATTED_TEXT = true;

  public static final String DEFAULT_FORMAT = HTML;

  public static final boolean DEFAULT_MATHML = true;

  public static final String DEFAULT_ROWS = "12";

  public static final String DEFAULT_COLS = "55";

  public static final String DEFAULT_LABEL = "";

  public static final boolean DEFAULT_IS_SPELLCHECK = true;

  public static final boolean DEFAULT_IS_SPELLCHECK_ONLY = false;

  public static final boolean DEFAULT_IS_URL_LINK = false;

  public static final boolean DEFAULT_IS_CLOUD_FILES = false;

  public static final boolean DEFAULT_ALLOW_SAVE_AS_ARTIFACT_FOR_NO_CSLICENSE = false;

  public static final boolean DEFAULT_AUTO_PERSIST_ATTACHMENTS = true;

  public static final String SUFFIX_TEXT_FIELD = "text";

  public static final String SUFFIX_TYPE_FIELD = "type";

  /* instance members */
  private static final String TAG_NAME = "TextBoxTag";

  private Integer _tagIndex = null;

  private boolean _isMathML = DEFAULT_MATHML;

  private boolean _isFormattedText = DEFAULT_IS_FORMATTED_TEXT;

  private boolean _isSpellcheck = DEFAULT_IS_SPELLCHECK;

  private boolean _isSpellcheckOnly = DEFAULT_IS_SPELLCHECK_ONLY;

  //assume spell check is allowed and set it to false if not that way
  private boolean _isSpellcheckAllowed = true;

  private boolean _isUrlLink = DEFAULT_IS_URL_LINK;

  private boolean _isCloudFiles = DEFAULT_IS_CLOUD_FILES;

  private boolean _allowSaveAsArtifactForNoCSLicense = DEFAULT_ALLOW_SAVE_AS_ARTIFACT_FOR_NO_CSLICENSE;

  private boolean _autoPersistAttachments = DEFAULT_AUTO_PERSIST_ATTACHMENTS;

  //Textbox identifier
  private String _name;

  private String _label;

  private String _title;

  // The dimensions of the text area, if applicable
  private String _rows = null;

  private String _cols = null;

  //Minimum Length of the text
  private String _minLength = null;

  //Maximum Length of the text
  private String _maxLength = null;

  //text set on the tag
  private String _text = null;

  //The final text used when rendering the form
  private String _textInherit = null;

  //format string specified for the WYSIWYG FormattedText object.
  private String _format = null;

  //final format string used when rendering the form
  private String _formatInherit = null;

  //The formatted text object set on the tag
  private transient FormattedText _fText = null;

  //copy of the _fText object used when rendering the form
  private transient FormattedText _fTextInherit = null;

  //_fTextInherit type (redundant)
  private FormattedText.Type _fType = null;

  private transient FileLocation _fileLocation = null;

  private boolean _isShowHTMLFileTypeWarning = false;

  private boolean _isLocalOnly = false;

  private boolean _isCSOnly = false;

  private String _parentId = null;

  private String _parentIdTypeKey = null;

  private boolean _isRow2Collapsed = false;

  private boolean _isRow3Collapsed = false;

  private boolean _isStandalonePage = false;

  private boolean _isContentLinking = false;

  private boolean _alwaysShowMashups = false;

  private boolean _allowToggle = true;

  private boolean _copyToPrivateDoc = false;

  private boolean _addNegativeTableMargin = true;

  private boolean _displayCharacterCounter = false;

  //Does the browser serve up DHTML-capable content?
  private int _dhtml = -1;

  //hold the current content system file id of the text entry
  private String _currentFileId = null;

  private boolean _showArtifactVTBEFooter = true;

  //checkbox value indicate whether or not user wants to store the HTML data in Content System
  private String _saveAsArtifactCheckBoxValue = "false";

  //user need to specify if he wants to overwrite the existing file
  private String _saveAsArtifactOverwriteValue = "false";

  private String _saveAsArtifactLocationValue = "";

  //save as artifact type default value
  private String _saveAsArtifactType = ArtifactType.getDefaultTypeAsString();

  private String _saveAsArtifactName = "";

  //copy from which content system file id
  private String _copyFileId = null;

  @Deprecated
  private String _vtbeOnOffToolKey = "textbox.wysiwyg";

  private transient HttpServletRequest _httpServletRequest;

  //Mashups available in the textbox
  private List<ContextMenuItem> _mashupItems = null;

  //Added toolbar buttons
  private List<ToolbarButtonData> _addedButtons = null;

  //Variable data
  private List<ContextMenuItem> _varsItems = null;

  private String _defaultValue = null;

  private boolean _isAutoInitialize = true;

  //Split between format-only and full-featured WYSIWYG text editors.
  private boolean _formatOnly = false;

  private String _supportUpload = "";

  private boolean _supportEmbed = true;

  private boolean _useLightbox = false;

  private boolean _loadDynamically = false;

  private boolean _autoSpellCheck = false;

  private boolean _isShowVideoIntegration = false;

  private String _basePath = null;

  private String _pickerMode = "FILE_AND_FOLDER";

  private String _customConfig = null;

  /**
   * <p>
   * Sets this tag's <code>HttpServletRequest</code>.
   * </p>
   *
   * @param request The <code>HttpServletRequest</code> whose parameters are to be saved.
   */
  public void setHttpServletRequest(HttpServletRequest request)
  {
    _httpServletRequest = request;
  }

  /**
   * Returns whether or not MathML is being used.
   *
   * @return Whether or not MathML is being used.
   */
  @Override
  public boolean getIsMathML()
  {
    return _isMathML;
  }

  /**
   * Sets whether or not MathML is being used.
   *
   * @param isMathML Whether or not MathML is being used.
   * @deprecated
   */
  @Deprecated
  public void setIsMathML(boolean isMathML)
  {
    _isMathML = isMathML;
  }

  /**
   * Whether to automatically persist attachments in DFS
   *
   */
  @Override
  @Deprecated
  public boolean getAutoPersistAttachments()
  {
    return _autoPersistAttachments;
  }

  /**
   * Whether to automatically persist attachments in DFS
   *
   */
  public void setAutoPersistAttachments(boolean autoPersistAttachments)
  {
    _autoPersistAttachments = autoPersistAttachments;
  }

  /**
   * Whether spell check is used; false if spell check is not allowed
   */
  @Override
  public boolean getIsSpellcheck()
  {
    // Spell check shows only when it is both requested and allowed in settings. The allowed flag
    // is refreshed from the settings at the end of init().
    return _isSpellcheck && _isSpellcheckAllowed;
  }

  /**
   * Set whether spell check will be used
   *
   * @param isSpellcheck Whether spell check will be used.
   */
  @Deprecated
  public void setIsSpellcheck(boolean isSpellcheck)
  {
    _isSpellcheck = isSpellcheck;
  }

  /**
   * Whether or not WYSIWYG element originates from a stand-alone page (as opposed to, say, a portlet).
   *
   */
  @Override
  public boolean getIsStandalonePage()
  {
    return _isStandalonePage;
  }

  /**
   * Set whether or not WYSIWYG element originates from a stand-alone page (as opposed to, say, a portlet).
   *
   * @param isStandalonePage whether or not WYSIWYG element originates from a stand-alone page (as opposed to,
   *          say, a portlet).
   */
  public void setIsStandalonePage(boolean isStandalonePage)
  {
    _isStandalonePage = isStandalonePage;
  }

  /**
   * Returns if the is rendered as formatted text or not
   *
   * @return if the is rendered as formatted text or not
   */
  @Override
  public boolean getIsFormattedText()
  {
    // Spell-check-only mode always turns formatted text off, whatever was set.
    if (getIsSpellcheckOnly())
    {
      return false;
    }
    return _isFormattedText;
  }

  /**
   * Sets if the is rendered as formatted text or not
   *
   * @param isFormattedText boolean
   */
  public void setIsFormattedText(boolean isFormattedText)
  {
    _isFormattedText = isFormattedText;
  }

  /**
   * Return the mashups for the textbox
   *
   * @return the mashups for the textbox
   */
  @Override
  public List<ContextMenuItem> getMashupItems()
  {
    return _mashupItems;
  }

  /**
   * Get the additional toolbar buttons
   *
   * @return a list of the additional toolbar buttons
   */
  public List<ToolbarButtonData> getAddedToolbarButtons()
  {
    return _addedButtons;
  }

  /**
   * Get a JSON array of toolbar buttons.
   *
   * @return the JSON array
   */
  @Override
  public JSON getAddedToolbarButtonsJson()
  {
    JSONArray ret = new JSONArray();
    if (null != _addedButtons)
    {
      Iterator<ToolbarButtonData> iter = _addedButtons.iterator();
      while (iter.hasNext())
      {
        ToolbarButtonData button = iter.next();
        JSONObject obj = new JSONObject();
        // Each call creates a new UUID, so button ids change every time the JSON is built.
        obj.accumulate("id", UuidFactory.createUuid());
        obj.accumulate("tooltip", button._tooltip);
        obj.accumulate("imagePath", button._imagePath);
        obj.accumulate("popupUrl", button._popupUrl);
        obj.accumulate("cssClass", button._cssClass);
        obj.accumulate("alwaysDisabled", button._alwaysDisabled);
        ret.add(obj);
      }
    }
    return ret;
  }

  /**
   * Add a toolbar button
   *
   * @param tooltip tooltip title
   * @param imagePath image path
   * @param popupUrl popup URL
   * @param cssClass css class name
   * @param alwaysDisabled  always disabled?
   */
  public void addToolbarButton(String tooltip, String imagePath, String popupUrl, String cssClass, boolean alwaysDisabled)
  {
    // The list is created on the first add, so getAddedToolbarButtons returns null until a button
    // has been added.
    if (null == _addedButtons)
    {
      _addedButtons = new ArrayList<ToolbarButtonData>();
    }
    _addedButtons.add(new ToolbarButtonData(tooltip, imagePath, popupUrl, cssClass, alwaysDisabled));
  }

  /**
   * Add the available variable to be displayed in the dropdown toolbar
   *
   * @param varsItems The list of ContentMenuItems
   */
  public void addVariableInsertion(List<ContextMenuItem> varsItems)
  {
    _varsItems = varsItems;
  }

  public List<ContextMenuItem> getVariableInsertionItems()
  {
    return _varsItems;
  }

  /**
   * Get default value
   *
   * @return the default value
   */
  public String getDefaultValue()
  {
    return _defaultValue;
  }

  /**
   * Gets the name of the text box
   *
   * @return name of the text box
   */
  @Override
  public String getName()
  {
   return _name;
  }

  /**
   * Sets the name of the text box
   *
   * @param val name of the text box
   */
  public void setName(String val)
  {
    _name = val;
  }

  /**
   * Gets the text box label
   *
   * @return text box label
   */
  @Override
  public String getLabel()
  {
    // A missing label is taken from the enclosing DataElementTag and cached in _label. If there is
    // still none, the editor's default label from the bundle is returned.
    if (_label == null)
    {
      DataElementTag det = (DataElementTag)SimpleTagSupport.findAncestorWithClass(this,
                                                                                  DataElementTag.class);
      if (det != null)
      {
        _label = det.getLabel();
      }
    }

    if (_label == null)
    {
      return BundleManagerFactory.getInstance().getBundle("js_wysiwyg").getString("default_text_editor_label");
    }


    return _label;
  }

  /**
   * Gets the text box label with markup removed, for use in error messages
   *
   * @return the label without tags
   */
  @Override
  public String getLabelForErrors()
  {
    return TextFormat.stripTags(getLabel());
  }

  /**
   * Sets the text box label
   *
   * @param val text box label
   */
  public void setLabel(String val)
  {
    _label = val;
  }

  /**
   * Gets rows of the text area
   *
   * @return rows of the text area
   */
  @Override
  public String getRows()
  {
    String rows = _rows;

    // Blank rows fall back to "12", and values below 1 are raised to "1". For example, "0" becomes
    // "1". A value that is not numeric throws NumberFormatException.
    if (StringUtil.isEmpty(_rows))
        rows = DEFAULT_ROWS;

    int iRows = Integer.parseInt(rows);
    if (iRows < 1)
        rows = "1";

    return rows;
  }

  /**
   * Sets rows of the text area
   *
   * @param rows string rows of the text area
   */
  public void setRows(String rows)
  {
    _rows = rows;
  }

  /**
   * Gets columns of the text area
   *
   * @return columns of the text area
   */
  @Override
  public String getCols()
  {
    String cols = _cols;

    if (StringUtil.isEmpty(cols))
      cols = DEFAULT_COLS;

    int iCols = Integer.parseInt(cols);
    // Columns never go below 55. For example, "40" becomes "55", while "80" is kept as given.
    if (iCols < 55)
      cols = "55";

    return cols;
  }

  /**
   * Sets columns of the text area
   *
   * @param cols String columns of the text area
   */
  public void setCols(String cols)
  {
    _cols = cols;
  }

  /**
   * set minimum length of text input
   *
   * @param minLength length of text inputs
   */
  public void setMinLength(String minLength)
  {
    _minLength = minLength;
  }

  /**
   * get minimum length of text input
   *
   * @return length of text inputs
   */
  @Override
  public String getMinLength()
  {
    return _minLength;
  }

  /**
   * set maximum length of text input
   *
   * @param maxLength length of text inputs
   */
  public void setMaxLength(String maxLength)
  {
    _maxLength = maxLength;
  }

  /**
   * get maximum length of text input
   *
   * @return length of text inputs
   */
  @Override
  public String getMaxLength()
  {
    return _maxLength;
  }

  /**
   * Toggle the call to display a character counter into the UI.
   *
   * This feature requires both maxLength to be set and the
   * vtbe to be in spellCheckOnly mode.  If these conditions
   * are not met an exception is thrown.
   *
   * @param display   true or false
   */
  public void setDisplayCharacterCounter(boolean display)
  {
    _displayCharacterCounter = display;
  }

  /**
   * Get the textbox setting for the character counter.
   *
   * @return display
   */
  public boolean getDisplayCharacterCounter()
  {
    return _displayCharacterCounter;
  }

  /**
   *  return the final text being displayed
   *
   * @return String the textbox text
   */
  @Override
  public String getText()
  {
    return (_textInherit == null) ? "" : _textInherit;
  }

  /**
   *  Render for a browser
   *
   * @return text
   * @throws UnsetContextException
   */
  @Override
  public String getDisplayText() throws UnsetContextException
  {
    String text = null;
    FileLocation fl = getFileLocation();
    WysiwygText wText = new WysiwygText(getFormattedText(),
                                        fl,
                                        getHttpServletRequest(),
                                        getAutoPersistAttachments());

    setWysiwygTextParentId(wText);
    text = wText.getWysiwygEditableText();
    if (text != null)
    {
      // escape markup characters of the editable text
      text = text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }
    return text;
  }


  private void setWysiwygTextParentId(WysiwygText wText)
  {
    // The parent id is set only when both the id and its type key are present. Lookup failures are
    // ignored, and the text then has no parent.
    if (StringUtil.notEmpty(getParentId()) &&
        StringUtil.notEmpty(getParentIdTypeKey()) )
    {
      try
      {
        Id parentId = Id.generateId(ResourceUtil.getDataType(getParentIdTypeKey()),
                          getParentId());
        wText.setParentId(parentId);
      }
      catch (PersistenceException pe)
      {
      }
      catch (EntityTypeNotFoundException ete)
      {
      }
    }
  }

  /**
   * Set the text field to a set of values
   *
   * @param text set of values
   */
  public void setText(String text)
  {
    _text = text;
  }

  /*
   * Filtering the html content from the storage. For example, if this is the html data from a Content Artifact file,
   * then replace the body content with the the content data stored in the Content Artifact file
   */
  private void initText()
  {
    if (getShowArtifactVTBEFooter() && StringUtil.notEmpty(_text))
    {
      _text = getFormattedTextForArtifact(_text);
    }
  }

  /**
   * Set the text fields using a formatted text object
   *
   * @param text set a formatted text object
   */
  public void setText(FormattedText text)
  {
    _fText = text;
  }

  /*
   * Filtering the html content from the storage. For example, if this is the html data from a Content Artifact file,
   * then replace the body content with the the content data stored in the Content Artifact file
   */
  private void initFormattedText()
  {
    if (getShowArtifactVTBEFooter() && _fText != null)
    {
      String strHTMLData = getFormattedTextForArtifact(_fText.getText());
      // A new FormattedText is built only when the artifact lookup changed the text, and it keeps
      // the original type.
      if ( StringUtil.isEqual(strHTMLData, _fText.getText()) == false)
      {
        _fText = new FormattedText(strHTMLData, _fText.getType());
      }
    }
  }

  /*
   * get the content system file id which we need to copy from
   * @return the _copyFileId
   */
  @Override
  public String getCopyFileId()
  {
    return _copyFileId;
  }

  /*
   * @param strCopyFileId to set _copyFileId
   */
  public void setCopyFileId(String strCopyFileId)
  {
    this._copyFileId = strCopyFileId;
  }

  public void initCopyFileId()
  {
    if (getShowArtifactVTBEFooter() && StringUtil.notEmpty(_copyFileId))
    {
      String strHTMLData = getCopyFileById(_copyFileId);
      if (StringUtil.notEmpty(strHTMLData))
      {
        // A copied artifact replaces any text given to the tag, and its type is always DEFAULT.
        _fText = new FormattedText(strHTMLData, FormattedText.Type.DEFAULT);
      }
    }
  }

  /**
   * get the Content Artifact file and it's content by file id
   *
   * @param strCopyFileId content system file id
   * @return string - html file content
   */
  private String getCopyFileById(String strCopyFileId)
  {
    String strResult = "";
    if (getShowArtifactVTBEFooter() && StringUtil.notEmpty(strCopyFileId))
    {
      try
      {
        ArtifactFile artifact = ContentSystemServiceExFactory.getInstance().getArtifactDocumentManager().getFormattedArtifactById(strCopyFileId, false);
        if (artifact != null)
        {
          // Copying from another file sets save-as-artifact off, overwrite on and no current file
          // id, so a save creates a new file instead of editing the source.
          _saveAsArtifactCheckBoxValue = String.valueOf(false);
          _saveAsArtifactOverwriteValue = String.valueOf(true);
          _saveAsArtifactLocationValue = artifact.getPath();
          _currentFileId = null;
          _saveAsArtifactName = artifact.getName();
          strResult = artifact.getContent();
        }
      }
      catch (Exception e)
      {
        String msg = "Error in loading Content Artifact file with id " + strCopyFileId;
        LogServiceFactory.getInstance().logWarning(msg, e);
      }
    }
    return strResult;
  }

  /*
   * Returns the content of the Content Artifact file the html content refers to, or the
   * html content unchanged if it is not stored as an artifact
   *
   * @param strHTMLData - html file content
   * @return string - html file content
   */
  private String getFormattedTextForArtifact(String strHTMLData)
  {
    String strResult = strHTMLData;
    /*
     * If this html content is a file stored in Content Artifact file, then
     * we need to replace the the body content in this html with the the
     * content data stored in the Content Artifact file
     */

    if (getShowArtifactVTBEFooter())
    {
      if (StringUtil.notEmpty(strHTMLData) && ContentSystemServiceExFactory.getInstance().getArtifactDocumentManager().getIsStoredAsArtifact(strHTMLData))
      {
        try
        {
          ArtifactFile artifact =
              ContentSystemServiceExFactory.getInstance().getArtifactDocumentManager().getArtifactContentForLearningObject(strHTMLData, false, null);

          if (artifact != null)
          {
            // Content that is already an artifact opens with save-as-artifact and overwrite on,
            // and its entry id becomes the current file.
            _saveAsArtifactCheckBoxValue = String.valueOf(true);
            _saveAsArtifactOverwriteValue = String.valueOf(true);
            _saveAsArtifactLocationValue = artifact.getPath();
            String strArtifactType = artifact.getTypeAsString();
            // The artifact's own type is used only while the field still holds the default, so a
            // type set explicitly on the tag is kept.
            if (StringUtil.notEmpty(strArtifactType) &&
                _saveAsArtifactType != null &&
                _saveAsArtifactType.equals(ArtifactType.getDefaultTypeAsString()))
            {
              _saveAsArtifactType = strArtifactType;
            }
            _currentFileId = artifact.getEntryId();
            _saveAsArtifactName = artifact.getName();
            strResult = artifact.getContent();
          }
        }
        catch (Exception e)
        {
          String msg = "Error in loading Content Artifact file associated with Learning Object with content " + strHTMLData;
          LogServiceFactory.getInstance().logWarning(msg, e);
        }
      }
    }
    return strResult;
  }

  /**
   *  set a formatted Text object
   */
  public void setFtext(FormattedText text)
  {
    _fText = text;
  }

  /**
   * return a formatted text object includes the format , type and text
   *
   * @return formatted text object
   */
  @Override
  public FormattedText getFormattedText()
  {
    return _fTextInherit;
  }

  /**
   * return the format of the document like "H" "S" "P"
   *
   * @return format of the document
   */
  @Override
  public String getFormat()
  {
    if (_formatInherit != null)
    {
      return _formatInherit;
    }
    return SMART_TEXT;
  }

  /**
   * set  the format of the document
   *
   * @param format format of the document
   */
  public void setFormat(String format)
  {
    // Type names are mapped to the one-letter codes. Any other value, including a code such as
    // "H", is stored as given.
    if (FormattedText.Type.HTML.toString().equals(format))
    {
      _format = HTML;
    }
    else if (FormattedText.Type.SMART_TEXT.toString().equals(format))
    {
      _format = SMART_TEXT;
    }
    else if (FormattedText.Type.PLAIN_TEXT.toString().equals(format))
    {
      _format = PLAIN_TEXT;
    }
    else
    {
      _format = format;
    }
  }

  /**
   * Return the page ordered number of the box
   *
   * @return the page ordered number of the box
   */
  @Override
  public Integer getTagIndex()
  {
    return _tagIndex;
  }

  /**
   * Returns whether it is the first Textbox on the form.
   *
   * @return boolean
   */
  public boolean isFirstTextBox()
  {
    // Valid only after init() has set the index. Before that, or after reset(), _tagIndex is null
    // and this throws NullPointerException.
    return (_tagIndex.intValue() == 0);
  }

  public void setFileLocation(FileLocation fileLocation)
  {
    _fileLocation = fileLocation;
  }

  @Override
  public FileLocation getFileLocation()
  {
    return _fileLocation;
  }

  /**
   * Sets upload only local files.
   * @deprecated set supportUpload attribute
   */
  @Deprecated
  public void setIsLocalOnly(boolean localOnly)
  {
    _isLocalOnly = localOnly;
  }

  @Override
  public boolean getIsShowHTMLFileTypeWarning()
  {
    return _isShowHTMLFileTypeWarning;
  }

  public void setIsShowHTMLFileTypeWarning(boolean isShowHTMLFileTypeWarning)
  {
    _isShowHTMLFileTypeWarning = isShowHTMLFileTypeWarning;
  }

  @Override
  public boolean getIsLocalOnly()
  {
    return _isLocalOnly;
  }

  /**
   * Sets upload only from Content System.
   * @deprecated set supportUpload attribute
   */
  @Deprecated
  public void setIsCSOnly(boolean localOnly)
  {
    _isCSOnly = localOnly;
  }

  @Override
  public boolean getIsCSOnly()
  {
    return _isCSOnly;
  }

  //--------------------------------------------------------------------------
  // _title
  //--------------------------------------------------------------------------

  /**
   * Sets the title for the textbox.
   *
   * @param title the textbox title
   */
  public void setTitle(String title)
  {
    _title = title;
  }

  /**
   * Returns the title for the textbox.
   *
   * @return the textbox title
   */
  @Override
  public String getTitle()
  {
    return _title;
  }

  /**
   * @param isRow2Collapsed boolean
   * @deprecated
   */
  @Deprecated
  public void setIsRow2Collapsed(boolean isRow2Collapsed)
  {
    _isRow2Collapsed = isRow2Collapsed;
  }

  @Override
  public boolean getAncestorDataElementIsRequired()
  {
      DataElementTag dataElementTag = (DataElementTag)findAncestorWithClass(this, DataElementTag.class);

      if (null != dataElementTag)
        return dataElementTag.getIsRequired();

      return false;
  }


  @Override
  public boolean getIsRow2Collapsed()
  {
    return _isRow2Collapsed;
  }

  /**
   * @deprecated
   */
  @Deprecated
  public void setIsRow3Collapsed(boolean isRow3Collapsed)
  {
    _isRow3Collapsed = isRow3Collapsed;
  }

  @Override
  public boolean getIsRow3Collapsed()
  {
    return _isRow3Collapsed;
  }

  /**
   * Provides textbox to allow content linking.
   *
   * @deprecated
   */
  @Deprecated
  public void setIsContentLinking(boolean isContentLinking)
  {
    _isContentLinking = isContentLinking;
  }

  /**
   * Returns true if the "Content Link" button should be shown; requires the
   * content system to be enabled.
   */
  @Override
  public boolean getIsContentLinking()
  {
    // Content linking needs the content system to be enabled, whatever was requested on the tag.
    if (_isContentLinking)
    {
      return FilePickerTag.isCSEnabled();
    }
    else
    {
      return false;
    }
  }

  /**
   * Allow the mashups to show up regardless of the other textbox settings.
   *
   * @deprecated
   */
  @Deprecated
  public void setAlwaysShowMashups(boolean alwaysShowMashups)
  {
    _alwaysShowMashups = alwaysShowMashups;
  }

  public boolean getAlwaysShowMashups()
  {
    return _alwaysShowMashups;
  }

  /**
   * @deprecated
   */
  @Deprecated
  public void setAllowToggle(boolean allowToggle)
  {
    _allowToggle = allowToggle;
  }

  @Override
  public boolean getAllowToggle()
  {
    return _allowToggle;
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

  public void setCopyToPrivateDoc(boolean copyToPrivateDoc)
  {
    _copyToPrivateDoc = copyToPrivateDoc;
  }

  @Override
  public boolean getIsCopyToPrivateDoc()
  {
    return _copyToPrivateDoc;
  }

  public void setParentId(String parentId)
  {
    _parentId = parentId;
  }

  @Override
  public String getParentId()
  {
    return _parentId;
  }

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
   * @deprecated  set parentId attribute
   */
  @Deprecated
  public void setPrincipalId(String principalId){}

  /**
   * This method is used by some JSPs to set the Content Artifact this editor is currently saving
   *
   * @param currentFileId current content system file id
   */
  public void setCurrentFileId(String currentFileId)
  {
    //Do not overwrite whatever came in from the request
    if (StringUtil.notEmpty(currentFileId))
    {
      _currentFileId = currentFileId;
    }
  }

  /**
   * Returns the external id of the context course, or an empty string if there is none
   * @return the course pk1
   * @throws UnsetContextException
   */
  @Override
  public String getCoursePkId() throws UnsetContextException
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Course myCourse = ctx.getCourse();
    if (null != myCourse)
    {
      return myCourse.getId().toExternalString();
    }
    return "";
  }

  /**
   * Returns the course id of the context course, or an empty string if there is none
   * @return the course Id
   * @throws UnsetContextException
   */
  @Override
  public String getCourseId() throws UnsetContextException
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Course myCourse = ctx.getCourse();
    if (null != myCourse)
    {
      return myCourse.getCourseId();
    }
    return "";
  }

  public boolean isOrg(){
	  Context ctx = ContextManagerFactory.getInstance().getContext();
      Course myCourse = ctx.getCourse();
	  // Assumes a course context is present. With no course, myCourse is null and this throws.
	  return myCourse.isOrganization();
  }

  /**
   * This function returns the content system file id of the current entry
   * which we are in the edit mode
   *
   * @return current content system file id
   */
  @Override
  public String getCurrentFileId()
  {
    return ((_currentFileId == null) ? "" : _currentFileId);
  }

  /**
   * This function sets whether to display or not Save As Artifact fields
   *
   * @param showArtifactVTBEFooter
   * @deprecated
   */
  @Deprecated
  public void setShowArtifactVTBEFooter(boolean showArtifactVTBEFooter)
  {
    this._showArtifactVTBEFooter = showArtifactVTBEFooter;
  }

  /**
   * This function returns the showArtifactVTBEFooter variable which determines whether to  display or not Save As Artifact fields
   *
   * @return _showArtifactVTBEFooter if user has the permission to save content as artifact
   */
  @Override
  public boolean getShowArtifactVTBEFooter()
  {
    if (_showArtifactVTBEFooter)
    {
      // This latches. Once any of the three checks fails, _showArtifactVTBEFooter stays false for
      // the rest of this use, and later calls return false without checking again. Only reset()
      // puts it back to true.
      _showArtifactVTBEFooter = hasSaveArtifactPermissions() && getIsContentLinking() && getIsContentArtifactEnabled();
    }
    return _showArtifactVTBEFooter;
  }

  /**
   * check if the user has the permission to save Content Artifact
   *
   * @return boolean - true if the user has the permission to save as artifact
   */
  private boolean hasSaveArtifactPermissions()
  {
    File sharedContentDir = ConfigurationServiceFactory.getInstance().getSharedContentDir();
    try
    {
      SecurityUtil.checkPermission(new AttributePermission("user.*", "get"));
      // The trailing "-" in a FilePermission path covers every file and directory under the users
      // folder, recursively.
      SecurityUtil.checkPermission(new FilePermission(sharedContentDir.getCanonicalPath() + File.separator + "users"
          + File.separator + "-", "read, write"));
      return true;
    }
    catch (IOException e)
    {
      LogServiceFactory.getInstance().logError("Unable to check file system permission for " + sharedContentDir, e);
    }
    catch (AccessControlException e)
    {
      // A denied permission means the user may not save artifacts. An IOException from resolving
      // the canonical path is logged and also ends in false.
      return false;
    }
    return false;
  }

  /**
   * We give access to upload content as artifact by checking for the following two criteria:
   *   1. If content system license is enabled
   *   2. If the user belongs to some course/org (at the time of loading of textbox) and file picker is enabled for that user
   *
   * @return boolean - true if the above mentioned criteria is met otherwise false
   */
  private boolean getIsContentArtifactEnabled()
  {
    // With the content system license, the artifact manager decides. Without it, saving needs a
    // course context, the file manager, and the tag's opt-in flag.
    if (LicenseComponent.ENTERPRISE_CONTENT_SYSTEM.isAvailable())
    {
      return ContentSystemServiceExFactory.getInstance().getArtifactDocumentManager().isContentArtifactEnabled();
    }
    else
    {
      boolean isInCourseContext = ContextManagerFactory.getInstance().getContext().hasCourseContext();
      boolean isFileManagerAvailableToUser = ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser();
      return isInCourseContext && isFileManagerAvailableToUser && _allowSaveAsArtifactForNoCSLicense;
    }
  }

  /**
   * determine whether the browser is DHTML capable
   *
   * @return 1 if browser is capable 0 otherwise
   */
  private int calcDhtml()
  {
    // The result is cached per use: -1 means not yet computed. init() and reset() put it back to
    // -1.
    if (_dhtml < 0)
    {
      _dhtml = 0;
      HttpUserAgent userAgent = HttpUserAgent.getInstance(getHttpServletRequest());
      HttpUserAgent.OS os = userAgent.getOS();
      HttpUserAgent.Browser browser = userAgent.getBrowser();

      int v1 = userAgent.getMajorVersion();
      // A browser qualifies when its major version is above the bar for its family. For example,
      // Safari 3 passes on any OS, but Safari 2 passes only on a Mac.
      if (
        (os == HttpUserAgent.OS.Windows && browser == HttpUserAgent.Browser.InternetExplorer && v1 > 5) ||
        (os == HttpUserAgent.OS.Macintosh && browser == HttpUserAgent.Browser.Safari && v1 > 1) ||
        (browser == HttpUserAgent.Browser.Firefox && v1 > 0) ||
        (browser == HttpUserAgent.Browser.Netscape && v1 > 7) ||
        (browser == HttpUserAgent.Browser.Safari && v1 > 2))
      {
        _dhtml = 1;
      }
    }
    return _dhtml;
  }

  public boolean isDhtml()
  {
    return calcDhtml() == 1;
  }

  /**
   * initialize the text box field
   *
   * @exception Exception
   */
  public void init() throws Exception
  {
    // Derived render state is cleared before it is recomputed, so nothing carries over from an
    // earlier use of a reused tag instance.
    _fTextInherit = null;
    _fType = null;
    _textInherit = null;
    _formatInherit = null;
    _tagIndex = null;
    _dhtml = -1;

    // Local-only and content-system-only uploads cannot both hold. setSupportUpload with both "L"
    // and "CS" ends here with an IllegalArgumentException.
    if (_isCSOnly && _isLocalOnly)
    {
      throw new IllegalArgumentException("A textbox can not only allow CS files while only allowing file uploads.");
    }

    initTagIndex();
    // Order matters: initText and initFormattedText swap stored artifact markup for the artifact
    // content and set the save-as-artifact fields first, so a later initCopyFileId can replace
    // _fText and override those fields for a copy.
    initText();                               //Need to filter out the html content before initCopyFileId
    initFormattedText();                      //Filter out before initCopyFileId
    initCopyFileId();
    initMashups();

    // A tag-supplied FormattedText wins over plain text. Its type maps back to the one-letter
    // format codes.
    if (_fText != null)
    {
      // A copy is rendered, so the object the caller supplied is never changed.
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
      // With no FormattedText set, empty or null text leaves _fTextInherit and _formatInherit
      // null. getFormat() then falls back to SMART_TEXT, and getText() returns "".
      if (StringUtil.notEmpty(_text))
      {
        // An explicit format that is not H, S or P is still passed on as _formatInherit, but it
        // leaves _fType null.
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
        else if (!getIsSpellcheckOnly())
        {
          _fType = FormattedText.Type.HTML;
        }
        else
        {
          _fType = FormattedText.Type.SMART_TEXT;
        }

        _fTextInherit = new FormattedText(_textInherit, _fType);
      }
    }

    //we initilize the value of the isSpellcheckAllowed from the spell check settings
    _isSpellcheckAllowed = SpellCheckUtil.isSpellCheckEnabled();

  }

  private void initTagIndex()
  {
    String strAttr = "TextBoxTagIndex";
    HttpServletRequest request = getHttpServletRequest();

    if (_tagIndex == null)
    {
      // The running index is kept as a request attribute, so each textbox rendered in the same
      // request gets the next number: 0 for the first, then 1, 2 and so on.
      _tagIndex = (Integer)request.getAttribute(strAttr);
      if (_tagIndex != null)
      {
        try
        {
          // Unboxing and adding one cannot throw NumberFormatException, so the catch never runs. A
          // non-Integer attribute would fail at the cast with ClassCastException instead.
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
    // The attribute is written back even when _tagIndex was already set, so the next textbox
    // counts on from this one.
    request.setAttribute(strAttr, _tagIndex);

  }

  /**
   * initialize mashup tags
   *
   * @throws Exception in case of db issues
   */
  protected void initMashups() throws Exception
  {
    // Mashups are loaded only when forced, when content linking is on, or when a file location is
    // set. Otherwise _mashupItems stays null.
    if (_alwaysShowMashups || _isContentLinking || _fileLocation != null)
    {
       _mashupItems = TextboxMashupUtil.getAvailableTextboxMashups();
    }
  }

  /**
   * ends the text box tag
   *
   * @return doEndTag
   * @throws JspException
   */
  @Override
  public int doEndTag() throws JspException
  {
    //Make sure the tag has a valid parent
    checkParentTag(this);

    try
    {
      init();

      //Check for the simplest textbox - simple stand alone textbox without a parent
      DataElementTag det = (DataElementTag)SimpleTagSupport.findAncestorWithClass(this, DataElementTag.class);

      if (det != null)
      {
        //isVetical should be set to true if it is not a spellcheckOnly
        if (!getIsSpellcheckOnly() && !_displayOnly)
        {
          det.setIsVertical(true);
        }
      }

      // The character counter needs both a maxLength and spell-check-only mode. Otherwise
      // rendering stops with a JspException, which the catch below wraps in a JspTagException.
      if (getDisplayCharacterCounter() &&
          (getMaxLength() == null || !getIsSpellcheckOnly()))
      {
        String msg = "You may only set displayCharacterCounter if (a) a maxLength has been set; and " +
                     "(b) the isSpellcheckOnly attribute has been set to true";
        throw new JspException(msg);
      }

      // Publishes this tag on the request under "textbox" for code that runs during rendering.
      getHttpServletRequest().setAttribute(TEXTBOX_ATTRIBUTE, this);

      JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
      resourceIncludeUtil.addJsFile("/javascript/dwr/engine.js");
      resourceIncludeUtil.addJsFile("dwr_open/interface/UserDataDWRFacade.js");
      BbResourceBundle wysiwygBundle = BundleManagerFactory.getInstance().getBundle("wysiwyg");
      resourceIncludeUtil.addJsBundleMessage(wysiwygBundle,"wysiwyg.visual.editor.confirm.unsaved.changes");

      BaseRenderer renderer = null;

      renderer = new BaseTextboxTinyMceRenderer(this, getHttpServletRequest(), (HttpServletResponse)pageContext.getResponse(),
                                                pageContext.getServletContext(), getRenderedHelpTextString(), _displayOnly,
                                                !getIsActiveX());

      renderer.render(pageContext.getOut());
    }
    catch (Exception e)
    {
      throw new JspTagException("Exception in TextBoxTag", e);
    }
    finally
    {
      // reset() runs in finally so that a failed render still leaves a reused tag instance at its
      // defaults.
      reset();
    }

    return super.doEndTag();
  }

  /*
   * The tag instance may be reused, so the per-use state is reset to its
   * defaults once the tag has been rendered.
   */
  private void reset()
  {
    // initialize to default values:
    _tagIndex = null;
    _isMathML = DEFAULT_MATHML;
    _isFormattedText = DEFAULT_IS_FORMATTED_TEXT;
    _isSpellcheck = DEFAULT_IS_SPELLCHECK;
    _isSpellcheckOnly = DEFAULT_IS_SPELLCHECK_ONLY;
    _isSpellcheckAllowed = true;
    _isUrlLink = DEFAULT_IS_URL_LINK;
    _isCloudFiles = DEFAULT_IS_CLOUD_FILES;
    _allowSaveAsArtifactForNoCSLicense = DEFAULT_ALLOW_SAVE_AS_ARTIFACT_FOR_NO_CSLICENSE;
    _autoPersistAttachments = DEFAULT_AUTO_PERSIST_ATTACHMENTS;
    _name = null;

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

    _isLocalOnly = false;
    _isShowHTMLFileTypeWarning = false;
    _isCSOnly = false;

    _dhtml = -1;

    _isContentLinking = false;
    _displayCharacterCounter = false;
    _allowToggle = true;
    _addNegativeTableMargin = true;
    _copyToPrivateDoc = false;
    _currentFileId = null;
    _showArtifactVTBEFooter = true;
    _saveAsArtifactCheckBoxValue = "false";
    _saveAsArtifactOverwriteValue = "false";
    _saveAsArtifactLocationValue = "";
    _saveAsArtifactType = ArtifactType.getDefaultTypeAsString();
    _saveAsArtifactName = "";

    _label = null;
    _title = null;
    _mashupItems = null;
    _addedButtons = null;
    _httpServletRequest = null;
    _varsItems = null;
    _defaultValue = null;
    _basePath = null;
    _isShowVideoIntegration = false;

    super.endTag();
  }

  /**
   * This returns the text and text type submitted for the text box in the HTML form
   * @param request The HttpServletRequest
   * @param name The name of the text box
   * @return The FormattedText instantiated
   */
  public static FormattedText getFormattedText(HttpServletRequest request, String name)
  {
    // Field names are the textbox name plus a suffix. For example, "desc" reads "desctext" and
    // "desctype".
    String strText = request.getParameter(name + SUFFIX_TEXT_FIELD);
    String strTextType = request.getParameter(name + SUFFIX_TYPE_FIELD);

    if (strText == null)
    {
      strText = "";
    }

    // With a missing or empty type parameter the text is read as SMART_TEXT. A missing text
    // parameter becomes an empty string.
    if (StringUtil.isEmpty(strTextType))
    {
      strTextType = SMART_TEXT;
    }

    FormattedText.Type ftType = TextFormat.getFormatType(strTextType);

    return new FormattedText(strText, ftType);
  }

  @Override
  public boolean getIsSpellcheckOnly()
  {
    return _isSpellcheckOnly;
  }//end of getIsSpellcheckOnly


  @Override
  public boolean getIsVideoIntegration()
  {
    return _isShowVideoIntegration;
  }



  public void setIsSpellcheckOnly(boolean isSpellcheckOnly)
  {
    this._isSpellcheckOnly = isSpellcheckOnly;
  }//end of setIsSpellcheckOnly

  /**
   * Returns true if the browser is DHTML capable and the textbox is not spell check only
   *
   * @return boolean
   * @throws UnsetContextException
   */
  public boolean getIsActiveX() throws UnsetContextException
  {
    return isDhtml() && !getIsSpellcheckOnly();
  }

  /**
   * Return the HttpSerlvetRequest object that was used in the tag
   *
   * @return the HttpSerlvetRequest object that was used in the tag
   */
  private HttpServletRequest getHttpServletRequest()
  {
    // An explicitly set request takes precedence over the page context's request.
    if (_httpServletRequest != null)
      return _httpServletRequest;
    else
      return (HttpServletRequest)pageContext.getRequest();
  }

  /**
   * get this textbox whether support cloud files
   * @return boolean
   */
  @Override
  public boolean getIsCloudFiles()
  {
    return _isCloudFiles;
  }

  /**
   * get this textbox whether support url links
   * @return boolean
   */
  @Override
  public boolean getIsUrlLink()
  {
    return _isUrlLink;
  }

  /**
   * Sets url links should be displayed
   * @param isUrlLink
   * @deprecated set supportUpload attribute
   */
  @Deprecated
  public void setIsUrlLink(boolean isUrlLink)
  {
    _isUrlLink = isUrlLink;
  }

  /**
   * get whether saving as artifact is allowed without a content system license
   * @return	true if allowed
   */
  public boolean getAllowSaveAsArtifactForNoCSLicense()
  {
    return _allowSaveAsArtifactForNoCSLicense;
  }

  /**
   * set whether saving as artifact is allowed without a content system license
   * @param allowSaveAsArtifactForNoCSLicense true if allowed
   * @deprecated
   */
  @Deprecated
  public void setAllowSaveAsArtifactForNoCSLicense(boolean allowSaveAsArtifactForNoCSLicense)
  {
    this._allowSaveAsArtifactForNoCSLicense = allowSaveAsArtifactForNoCSLicense;
  }

  /**
   * get this textbox whether support content Licence
   * @return boolean
   */
  public boolean getIsContentLicense()
  {
    return LicenseComponent.ENTERPRISE_CONTENT_SYSTEM.isAvailable();
  }

  /**
   * This function returns the checkbox value, "true" if user checked the check box else "false"
   * @return checked value
   */
  @Override
  public String getSaveAsArtifactCheckBoxValue()
  {
    return _saveAsArtifactCheckBoxValue;
  }

  /**
   * get the value of the location when user clicked on browse button and pick the folder
   *
   * @return string - location value if the values are set
   */
  @Override
  public String getSaveAsArtifactLocationValue()
  {
    // An empty location is filled once from the current context's navigation location and then
    // cached.
    if (StringUtil.isEmpty(_saveAsArtifactLocationValue))
    {
      if (getShowArtifactVTBEFooter() && ContextManagerFactory.getInstance().getContext().hasCourseContext() &&
          ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser())
      {
        _saveAsArtifactLocationValue = ContentSystemServiceExFactory.getInstance().getNavigationManager().getLocationByContext();
      }
    }
    return _saveAsArtifactLocationValue;
  }

  /**
   * get the value of the overwrite checkbox status either checked or not checked
   *
   * @return string - either true/false
   */
  @Override
  public String getSaveAsArtifactOverwriteValue()
  {
    return _saveAsArtifactOverwriteValue;
  }

    /**
   * get the value of the save as artifact type
   * @return string - artifact type
   */
  @Override
  public String getSaveAsArtifactType()
  {
    return _saveAsArtifactType;
  }

  /**
   * set the value of the save as artifact type
   * @param saveAsArtifactType - artifact type
   * @deprecated
   */
  @Deprecated
  public void setSaveAsArtifactType(String saveAsArtifactType)
  {
    if (StringUtil.notEmpty(saveAsArtifactType))
    {
      this._saveAsArtifactType = saveAsArtifactType;
    }
  }


  /**
   * get the value of the save as artifact name
   * @return string - artifact name

   */
  @Override
  public String getSaveAsArtifactName()
  {
    return _saveAsArtifactName;
  }

  /**
   * This function returns true if it is MAC OS
   * @return boolean
   */
  public boolean isMacOS()
  {
    HttpUserAgent userAgent = HttpUserAgent.getInstance(getHttpServletRequest());
    HttpUserAgent.OS os = userAgent.getOS();
    return os == HttpUserAgent.OS.Macintosh;
  }

  /**
   * This function returns true if it is Firefox
   * @return boolean
   */
  public boolean isFireFox()
  {
    HttpUserAgent userAgent = HttpUserAgent.getInstance(getHttpServletRequest());
    HttpUserAgent.Browser browser = userAgent.getBrowser();
    return browser == HttpUserAgent.Browser.Firefox;
  }

  /**
   * set name of the VTBE on/off tool
   * @param vtbeOnOffToolKey new key
   * @deprecated use toolbar buttons to accomplish this instead
   */
  @Deprecated
  public void setVtbeOnOffToolKey(String vtbeOnOffToolKey)
  {
    this._vtbeOnOffToolKey = vtbeOnOffToolKey;
  }

  /**
   * get name of the VTBE on/off tool
   * @return the key
   * @deprecated use toolbar buttons to accomplish this instead
   */
  @Override
  @Deprecated
  public String getVtbeOnOffToolKey()
  {
    return this._vtbeOnOffToolKey;
   }

  @Override
  public boolean getIsAutoInitialize()
  {
    return _isAutoInitialize;
  }

  /**
   * Set this value to false to prevent this instance of TextBoxTag from initializing
   * itself when it is rendered.  If you are going to use this method then you MUST
   * call the initialization in the associated inline JS block
   *
   * @param isAutoInitialize
   */
  public void setIsAutoInitialize(boolean isAutoInitialize)
  {
    _isAutoInitialize = isAutoInitialize;
  }

  /**
   * Private class to hold toolbar items.
   */
  private static class ToolbarButtonData
  {
    String _tooltip;
    String _imagePath;
    String _popupUrl;
    String _cssClass;
    boolean _alwaysDisabled;

    public ToolbarButtonData(String tooltip, String imagePath, String popupUrl, String cssClass, boolean alwaysDisabled)
    {
      _tooltip = tooltip;
      _imagePath = imagePath;
      _popupUrl = popupUrl;
      _cssClass = cssClass;
      _alwaysDisabled = alwaysDisabled;
    }
  }

  /**
   * Take a list of Multiplexer variables and sets them as the appropriate content menu items
   * @param eset
   */
  public void setVariables(Set<? extends MessageVariable> eset)
  {
    // A null set leaves the existing variable items unchanged. A non-null set replaces them.
    if (eset != null)
    {
      List<ContextMenuItem> items = new LinkedList<ContextMenuItem>();
      for (MessageVariable vn : eset)
      {
        // The variable name is upper-cased and wrapped in brackets and underscores. For example,
        // "name" becomes "[__NAME__]".
        String onClick = "[__" + vn.vName().toUpperCase() + "__]";
        items.add(new ContextMenuItem(EscapeUtility.escapeForHTMLAttribute(vn.getLabel()),
            "",
            "",
            EscapeUtility.escapeForHTMLAttribute(vn.getLabel()),
            onClick));
      }
      addVariableInsertion(items);
    }
  }

  /**
   * Sets the default value of the text area
   * @param defaultValue
   */
  public void setDefaultValue(String defaultValue)
  {
    _defaultValue = defaultValue;
  }


  @Override
  public boolean getFormatOnly() {
    return _formatOnly;
  }

  public void setFormatOnly(boolean formatOnly) {
    _formatOnly = formatOnly;
  }

  public String getSupportUpload() {
    return _supportUpload;
  }

  public void setSupportUpload(String supportUpload) {
    // Tokens in a comma-separated list such as "UL,CL" only ever turn flags on. Unknown tokens are
    // ignored. A null argument makes the StringTokenizer throw NullPointerException.
    StringTokenizer st = new StringTokenizer(supportUpload, ",");
    while (st.hasMoreTokens()) {
      String value = st.nextToken();
      if (StringUtil.isEqual(value, URL_LINKING)) {
        _isUrlLink = true;
      } else if (StringUtil.isEqual(value, CONTENT_LINKING)) {
        _isContentLinking = true;
      } else if (StringUtil.isEqual(value, CLOUD_FILES)) {
        _isCloudFiles = true;
      } else if (StringUtil.isEqual(value, LOCAL_ONLY)) {
        _isLocalOnly = true;
      } else if (StringUtil.isEqual(value, CS_ONLY)) {
        _isCSOnly = true;
      }
    }
    _supportUpload = supportUpload;
  }

  public boolean isSupportEmbed() {
    return _supportEmbed;
  }

  public void setSupportEmbed(boolean supportEmbed) {
    _supportEmbed = supportEmbed;
  }

  public boolean isUseLightbox() {
    return _useLightbox;
  }

  public void setUseLightbox(boolean useLightbox) {
    _useLightbox = useLightbox;
  }

  @Override
  public boolean isLoadDynamically() {
    return _loadDynamically;
  }

  public void setLoadDynamically(boolean loadDynamically) {
    _loadDynamically = loadDynamically;
  }

  @Override
  public boolean isAutoSpellCheck() {
    return _autoSpellCheck;
  }

  public void setAutoSpellCheck(boolean autoSpellCheck) {
    _autoSpellCheck = autoSpellCheck;
  }

  public void setIsVideoIntegration(boolean videoIntegration)
  {
    _isShowVideoIntegration = videoIntegration;
  }

  /**
   * Returns the request of the page context
   * @return the page request
   */
  public HttpServletRequest getHttpRequest()
  {
    return (HttpServletRequest)pageContext.getRequest();
  }

  /**
   *  Set _basePath which contains some directory PATH that will not be managed by TinyMCE at parseURL() method
   *
   * @param basePath directories path using / as separation token
   */
  public void setBasePath(String basePath)
  {
	    _basePath = basePath;
  }

  /**
   *  Get _basePath which contains some directory PATH that will not be managed by TinyMCE at parseURL() method
   *
   * @return basePath value
   */
  @Override
  public String getBasePath()
  {
	    return _basePath;
  }

  @Override
  public String getPickerMode() {
    return _pickerMode;
  }

  public void setPickerMode(String pickerMode) {
    _pickerMode = pickerMode;
  }

  @Override
  public String getCustomConfig() {
    return _customConfig;
  }

  public void setCustomConfig(String customConfig) {
    _customConfig = customConfig;
  }
}
