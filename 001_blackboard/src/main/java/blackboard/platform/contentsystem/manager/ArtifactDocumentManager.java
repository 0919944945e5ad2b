package blackboard.platform.contentsystem.manager;

/**
 * Document manager of the content system for the artifacts users keep (portfolio files). The content system is an outside system; members are declared here as the start part comes
 * to call them.
 */
public interface ArtifactDocumentManager extends IDocumentManager
{
  /**
   * @return true when content artifacts (text kept as artifacts from the editor) are switched on
   */
  boolean isContentArtifactEnabled();

  /**
   * @param html markup of a text field
   * @return true when the markup is a reference to a stored artifact (an element with the
   *         artifact's id in its "intId" attribute)
   */
  boolean getIsStoredAsArtifact(String html);

  /**
   * @param fileId entry id of the artifact
   * @param checkAccess true to load only when the current user may read the artifact
   * @return the artifact with its content, or null when there is none (or no access)
   */
  blackboard.platform.contentsystem.data.artifact.ArtifactFile getFormattedArtifactById(String fileId, boolean checkAccess);

  /**
   * @param html markup that references a stored artifact (see {@link #getIsStoredAsArtifact(String)})
   * @param checkAccess true to load only when the current user may read the artifact
   * @param learningObjectId the learning object the text belongs to; null when it is not saved yet
   * @return the referenced artifact with its content, or null
   */
  blackboard.platform.contentsystem.data.artifact.ArtifactFile getArtifactContentForLearningObject(String html, boolean checkAccess,
                                                                                              blackboard.persist.Id learningObjectId);

  /**
   * @param html markup of a learning object's text
   * @param checkAccess true to expand only artifacts the current user may read
   * @return the markup with each artifact reference replaced by the artifact's content
   */
  String getArtifactTextForLearningObject(String html, boolean checkAccess);
}
