package blackboard.platform.coursecontent;

import blackboard.persist.Id;
import blackboard.platform.contentsystem.data.ResourceFile;

/**
 * Extension (point "blackboard.plugin.annotationviewer.annotationextensionservice") of an
 * annotation viewer, told of attempt files so that it can prepare them for annotation.
 */
public interface AnnotationExtensionService
{
  /**
   * @param resourceFile the stored attempt file
   * @param attemptFileId id of the attempt file
   */
  void uploadAnnotationFile(ResourceFile resourceFile, Id attemptFileId);
}
