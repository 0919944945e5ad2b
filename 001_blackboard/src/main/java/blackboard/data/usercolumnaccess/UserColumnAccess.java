/*
 * Holds one column's configured and default title, visibility, editability and display sequence,
 * mapped to the user_column_access table through the column annotations. Title fields store
 * resource bundle keys rather than text. The getters resolve those keys against the
 * user_column_access bundle, which is fetched on first use and cached on the instance. The shown
 * title falls back to the default key whenever Ultra UI is enabled or no custom title is set.
 */
package blackboard.data.usercolumnaccess;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.rest.receipt.LocalizableMessage;
import blackboard.platform.ultra.UltraUiManager;
import blackboard.util.StringUtil;

/**
 * Data Object for User Column Access. This Object represents individual column profiles for User
 * Access page.
 */
@Table(value = "user_column_access")
public class UserColumnAccess extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(UserColumnAccess.class);

  /**
   * Bundle name used both to resolve title keys and as the bundle of the message built by
   * getLocalizableTitle.
   */
  public static final String RESOURCE_BUNDLE = "user_column_access";

  public static final String LAST_NAME = "lastname";
  public static final String FIRST_NAME = "firstname";
  public static final String USER_ID = "user_id";
  public static final String STUDENT_ID = "student_id";


  /**
   * Stays null until getResourceBundle first runs, then holds the bundle for later lookups on this
   * instance.
   */
  private BbResourceBundle _resourceBundle = null;

  @Column(value = "display_title", def = "displyTitle", multiByte = true)
  private String _displayTitle;

  @Column(value = "default_display_title", def = "defaultDisplayTitle")
  private String _defaultDisplayTitle;

  @Column(value = "display_ind", def = "displayIndex")
  private boolean _displayIndex = false;

  @Column(value = "default_display_ind", def = "defaultDisplayIndex")
  private boolean _defaultDisplayIndex = false;

  @Column(value = "edit_ind", def = "editIndex") 
  private boolean _editIndex = false;

  @Column(value = "default_edit_ind", def = "defaultEditIndex")
  private boolean _defaultEditIndex = false;

  @Column(value = "display_seq", def = "displaySequence")
  private Integer _displaySequence;

  @Column(value = "default_display_seq", def = "defaultDisplaySequence")
  private Integer _defaultDisplaySequence;
  
  @Column(value = "column_name", def = "columnName") 
  private String _columnName;
  
  public String getColumnName() 
  {
    return _columnName;
  }

  public void setColumnName(String _columnName) 
  {
    this._columnName = _columnName;
  }

  public boolean getDefaultDisplayIndex()
  {
    return _defaultDisplayIndex;
  }

  public void setDefaultDisplayIndex(boolean defaultDisplayIndex)
  {
    this._defaultDisplayIndex = defaultDisplayIndex;
  }

  public Integer getDefaultDisplaySequence()
  {
    return _defaultDisplaySequence;
  }

  public void setDefaultDisplaySequence(Integer defaultDisplaySequence)
  {
    this._defaultDisplaySequence = defaultDisplaySequence;
  }

  public String getDefaultDisplayTitle()
  {
    return getResourceBundle().getString(_defaultDisplayTitle);
  }

  /**
   * Returns the raw key, unlike getDefaultDisplayTitle, so callers can build their own localized
   * message.
   */
  public String getDefaultDisplayBundleKey()
  {
    return _defaultDisplayTitle;
  }

  public void setDefaultDisplayTitle(String defaultDisplayTitle)
  {
    this._defaultDisplayTitle = defaultDisplayTitle;
  }

  public boolean getDefaultEditIndex()
  {
    return _defaultEditIndex;
  }

  public void setDefaultEditIndex(boolean defaultEditIndex)
  {
    this._defaultEditIndex = defaultEditIndex;
  }

  public boolean getDisplayIndex()
  {
    return _displayIndex;
  }

  public void setDisplayIndex(boolean displayIndex)
  {
    this._displayIndex = displayIndex;
  }

  public Integer getDisplaySequence()
  {
    return _displaySequence;
  }

  public void setDisplaySequence(Integer displaySequence)
  {
    this._displaySequence = displaySequence;
  }

  public String getDisplayTitle()
  {
    // The custom key wins only when Ultra UI is off and the key is non-empty. For example, with
    // Ultra off and custom key "roster.col" it looks up "roster.col"; with Ultra on, or an empty
    // custom key, it looks up the default key.
    String title = !UltraUiManager.Factory.getInstance().isUltraUiEnabled() && !StringUtil.isEmpty(_displayTitle) ? _displayTitle : _defaultDisplayTitle;
    return getResourceBundle().getString(title);
  }

  public void setDisplayTitle(String displyTitle)
  {
    this._displayTitle = displyTitle;
  }

  public boolean getEditIndex()
  {
    return _editIndex;
  }

  public void setEditIndex(boolean editIndex)
  {
    this._editIndex = editIndex;
  }

  public LocalizableMessage getLocalizableTitle()
  {
    // Compares resolved text, so a custom key whose text matches the default still yields a
    // message. A differing custom title gives null.
    return getDefaultDisplayTitle().equals(getDisplayTitle()) ?
        new LocalizableMessage(RESOURCE_BUNDLE, getDefaultDisplayBundleKey(), null) : null;
  }

  private BbResourceBundle getResourceBundle()
  {
    if( null == this._resourceBundle )
    {
      this._resourceBundle = BundleManagerFactory.getInstance().getBundle(RESOURCE_BUNDLE);
    }
    return this._resourceBundle;
  }

  /**
   * Compares the stored keys directly, without bundle lookup or the Ultra check, so it can differ
   * from the text comparison in getLocalizableTitle.
   */
  public Boolean isConfiguredTitleSameAsDefault()
  {
    return StringUtil.isEqual(this._displayTitle, this._defaultDisplayTitle);
  }
}
