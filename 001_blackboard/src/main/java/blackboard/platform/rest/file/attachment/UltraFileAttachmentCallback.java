package blackboard.platform.rest.file.attachment;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.filesystem.FileSystemException;

/**
 * What a tool (content item, assignment attempt, ...) does when the file usage manager stores or
 * removes its file attachments: where its files go in the content system, and how the tool records
 * and forgets its links to them.
 */
public interface UltraFileAttachmentCallback
{
  /**
   * @return content system folder where the tool's attached files are stored for the course
   */
  String getToolPath(Course course) throws FileSystemException, PersistenceException;

  /**
   * @return content system folder where the files embedded in the tool's text are stored
   */
  String getEmbeddedToolPath(Course course) throws FileSystemException, PersistenceException;

  /**
   * Records that the tool uses a file just stored in the content system.
   *
   * @param csFile the stored file
   * @param linkName name under which the tool shows the file
   */
  void createToolToFileAssociations(Course course, Resource csFile, String linkName) throws Exception;

  /**
   * Removes the tool's link to a file that the user took off.
   *
   * @param existingFileReference the tool's reference to the file, as sent to the client
   * @param deleteFile true to also remove the stored file (courses that are not Ultra keep the
   *          file with the link)
   */
  void deleteFileAssociation(Course course, String existingFileReference, boolean deleteFile) throws Exception;

  /**
   * Removes the tool's link to a content system resource, when the tool object itself goes away.
   *
   * @param bbToolId the tool object
   * @param parentIdOfResourceLink the object the resource link hangs from
   * @param resourceId the content system resource
   * @param deleteFile true to also remove the stored file
   */
  void deleteFileAssociation(Id courseId, Id bbToolId, Id parentIdOfResourceLink, String resourceId, boolean deleteFile)
      throws PersistenceException, FileSystemException;
}
