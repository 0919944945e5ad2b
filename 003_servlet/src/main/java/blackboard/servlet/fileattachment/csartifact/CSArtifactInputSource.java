package blackboard.servlet.fileattachment.csartifact;

/**
 * Save As Artifact implementation for Blogs, Journals tools<BR>
 *<P>
 * CSArtifactInputSource is a base interface to obtain the Save As Artifact parameters.
 */
public interface CSArtifactInputSource
{

  /**
   * Artifact Checkbox value.
   *
   * @return which is hidden controls value of SAA checkbox state. True implies that checkbox is ticked.
   */
  public String getSaveAsArtifactCheckBoxValue();
  
  /**
   * Artifact VTBE footer flag.
   *
   * @return which is hidden controls value only when file selected in file explore window.
   */
  public String getShowArtifactVTBEFooter();
  
  /**
   * Artifact type to store as part of attachment meta data.
   *
   * @return Artifact type would one of Asset, Journal etc.,
   */
  public String getSaveAsArtifactType();


  /**
   * Artifact File Id
   *
   * @return returns the file id of the SAA selected file
   */
  public String getCurrentFileId();



  /**
   * Artifact path to store as part of attachment meta data.
   *
   * @return Artifact path
   */
  public String getSaveAsArtifactLocationValue();


  /**
   * Artifact overwrite flag to store as part of attachment meta data.
   *
   * @return Artifact overwrite flag
   */
  public String getSaveAsArtifactOverwriteValue();

  /**
   * Artifact Name
   *
   * @return SaveAsArtifactName, which is String type value, This name would be used for
   * creating content system link file.
   */
  public String getSaveAsArtifactName();

}
