package blackboard.servlet.fileattachment.csartifact;

/**
 * Save As Artifact implementation for Blogs, Journals tools:<BR>
 * BaseCSArtifactInputSource is a helper class to obtain the various save as artifact parameters.
 * This class holds the basic set of parameters needs to be retrieved from request parameter.
 * <P>
 * Save as artifact parameters come from UI check box , hidden fields and hidden controls.
 *
 * @see blackboard.servlet.fileattachment.csartifact.CSArtifactInputSource
 */
public class BaseCSArtifactInputSource implements CSArtifactInputSource
{
  /**
   * All fields hold raw request strings; "true" and "false" flags are parsed by callers, not here.
   */
  protected String _saveAsArtifactFlag;  // This would be true if check box is ticked else false.
  protected String _showArtifactVTBEFooter;   // Flag to determine the artifact is selected is file explorer.
  protected String _artifactType;            // Artifact type Asset, Journal, Url etc.,
  protected String _artifactEntryId;         // File Id of the selected file.
  protected String _saveAsArtifactPath;      // Target folder in SRM system.
  protected String _overWriteArtifactFlag;   // Flag to determine to overwrite artifact if exists.
  protected String _saveAsArtifactTitle;     // Title of the artifact


  /**
   * CSArtifact Checkbox value.
   */
  public String getSaveAsArtifactCheckBoxValue()
  {
    // May be null or empty when the parameter was absent.
    return _saveAsArtifactFlag;
  }

  /**
   * CSArtifact Checkbox value to store.
   */
  public void setSaveAsArtifactCheckBoxValue(String saveAsArtifactFlag)
  {
    // The value is stored as given, with no parsing or validation.
    _saveAsArtifactFlag =  saveAsArtifactFlag;
  }

  /**
   * Flag showing whether the artifact VTBE footer is shown.
   */
  public String getShowArtifactVTBEFooter()
  {
    return _showArtifactVTBEFooter;
  }

  /**
   * Flag showing whether the artifact VTBE footer is shown, to store.
   */
   public void setShowArtifactVTBEFooter(String showArtifactVTBEFooter)
   {
     _showArtifactVTBEFooter = showArtifactVTBEFooter;
   }

  /**
   * Artifact type
   */
  public String getSaveAsArtifactType()
  {
    return _artifactType;
  }

  /**
   * Artifact type to store
   */
  public void setSaveAsArtifactType(String artifactType)
  {
    _artifactType = artifactType;
  }

  /**
   * Artifact file id
   */
  public String getCurrentFileId()
  {
    // Stays null unless both the checkbox and footer flags were true when the fields were read
    // from the request.
    return _artifactEntryId;
  }

  /**
   * Artifact file id to store
   */
  public void setCurrentFileId(String artifactEntryId)
  {
     _artifactEntryId = artifactEntryId;
  }


  /**
   * Artifact path
   */
  public String getSaveAsArtifactLocationValue()
  {
    // Stays null under the same condition as the file id.
    return _saveAsArtifactPath;

  }

  /**
   * Artifact path to store
   */
  public void setSaveAsArtifactLocationValue(String saveAsArtifactPath)
  {
    _saveAsArtifactPath = saveAsArtifactPath;
  }


  /**
   * Artifact over write flag
   */
  public String getSaveAsArtifactOverwriteValue()
  {
    // A string flag; interpretation is left to the caller.
    return _overWriteArtifactFlag;
  }

  /**
   * Artifact over write flag to store
   */
  public void setSaveAsArtifactOverwriteValue(String overWriteArtifactFlag)
  {
    _overWriteArtifactFlag = overWriteArtifactFlag;
  }

  /**
   * Artifact title
   */
  public String getSaveAsArtifactName()
  {
    // Stays null under the same condition as the file id.
    return _saveAsArtifactTitle;
  }

  /**
   * Artifact title to store
   */
  public void setSaveAsArtifactName(String saveAsArtifactTitle)
  {
     _saveAsArtifactTitle = saveAsArtifactTitle;
  }
}
