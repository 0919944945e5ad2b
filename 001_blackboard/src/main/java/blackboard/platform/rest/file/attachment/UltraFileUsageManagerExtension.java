package blackboard.platform.rest.file.attachment;

import blackboard.data.BbFile;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.rest.file.FileAttachmentsTORest;
import blackboard.platform.rest.util.SingleFileTORest;
import blackboard.platform.security.authentication.BbSecurityException;

import java.io.IOException;
import java.util.List;

/**
 * The part of the Ultra file usage manager that the core code calls: temporary uploads and the
 * file attachments of tools. Its implementation lives with the web code and is bound to the
 * extension point {@link UltraFileUsageManagerExtensionFactory#EXTENSION_POINT}.
 */
public interface UltraFileUsageManagerExtension
{
  /**
   * @param uploadId id of a file uploaded through the public API into the guest session storage
   * @return the uploaded temporary file
   */
  BbFile getTempFileFromGuestSessionStorage(String uploadId) throws BbSecurityException, PersistenceException;

  /**
   * Removes every attachment and embedded file link of a tool object, then deletes the stored
   * files that nothing refers to any more.
   *
   * @param bbToolId the tool object
   * @param parentOfResourceLinks the objects the tool's resource links hang from
   * @param bbToolCallback removes the tool's own links to the files
   */
  void deleteAllAttachments(Id courseId, Id bbToolId, List<ParentOfResourcelink> parentOfResourceLinks,
                            UltraFileAttachmentCallback bbToolCallback)
      throws PersistenceException, FileSystemException, IOException;

  /**
   * Stores the attachments that were added (from their temporary uploads) in the course files and
   * removes those listed for removal, telling the callback of each.
   */
  void saveCourseFilesFileAttachment(Course course, FileAttachmentsTORest fileAttachmentsTORest,
                                     UltraFileAttachmentCallback callback) throws Exception;

  /** Moves the attached files to the callback's current folder (after their item moved). */
  void moveFileAttachments(Course course, List<SingleFileTORest> attachments, UltraFileAttachmentCallback callback)
      throws FileSystemException, PersistenceException;
}
