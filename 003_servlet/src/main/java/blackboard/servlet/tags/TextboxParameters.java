package blackboard.servlet.tags;

import blackboard.base.FormattedText;
import blackboard.platform.context.UnsetContextException;
import blackboard.servlet.data.FileLocation;
import blackboard.servlet.data.ngui.ContextMenuItem;

import java.util.List;

import net.sf.json.JSON;

/**
 * What a text box tag (classic or data collection) tells the editor renderer
 * ({@link blackboard.servlet.renderer.ngui.datacollection.fields.BaseTextboxTinyMceRenderer}): the
 * field's name, label and text, its size and limits, the editor's options and tools, where embedded
 * files go, and the "save as artifact" settings.
 */
public interface TextboxParameters
{
  /**
   * The whole object reaches the editor template, so renaming any getter here changes what that
   * template can read.
   */
  FileLocation getFileLocation();

  FormattedText getFormattedText();

  Integer getTagIndex();

  JSON getAddedToolbarButtonsJson();

  List<ContextMenuItem> getMashupItems();

  String getBasePath();

  /**
   * Sizes and limits are strings, not numbers. A caller that needs a number must parse them and
   * handle blank or non-numeric values.
   */
  String getCols();

  String getCopyFileId();

  /**
   * This getter, getCoursePkId and getDisplayText may throw UnsetContextException, the only
   * checked exceptions here; callers must catch or declare it.
   */
  String getCourseId() throws UnsetContextException;

  String getCoursePkId() throws UnsetContextException;

  String getCurrentFileId();

  String getCustomConfig();

  String getDisplayText() throws UnsetContextException;

  String getFormat();

  String getLabel();

  String getLabelForErrors();

  String getMaxLength();

  String getMinLength();

  String getName();

  String getParentId();

  String getParentIdTypeKey();

  String getPickerMode();

  String getRows();

  String getSaveAsArtifactCheckBoxValue();

  String getSaveAsArtifactLocationValue();

  String getSaveAsArtifactName();

  String getSaveAsArtifactOverwriteValue();

  String getSaveAsArtifactType();

  String getText();

  String getTitle();

  /**
   * @deprecated the editor is always on; kept for pages that still read the key
   */
  @Deprecated
  String getVtbeOnOffToolKey();

  /**
   * Boolean getters use three name forms (getX, getIsX, isX); a caller must use each exact name as
   * declared.
   */
  boolean getAddNegativeTableMargin();

  boolean getAllowToggle();

  boolean getAncestorDataElementIsRequired();

  boolean getAutoPersistAttachments();

  boolean getFormatOnly();

  boolean getIsAutoInitialize();

  boolean getIsCSOnly();

  boolean getIsCloudFiles();

  boolean getIsContentLinking();

  boolean getIsCopyToPrivateDoc();

  boolean getIsFormattedText();

  boolean getIsLocalOnly();

  boolean getIsMathML();

  boolean getIsRow2Collapsed();

  boolean getIsRow3Collapsed();

  boolean getIsShowHTMLFileTypeWarning();

  boolean getIsSpellcheck();

  boolean getIsSpellcheckOnly();

  boolean getIsStandalonePage();

  boolean getIsUrlLink();

  boolean getIsVideoIntegration();

  boolean getShowArtifactVTBEFooter();

  boolean isAutoSpellCheck();

  boolean isLoadDynamically();
}
