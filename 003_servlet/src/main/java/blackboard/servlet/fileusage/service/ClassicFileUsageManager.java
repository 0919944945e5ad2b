package blackboard.servlet.fileusage.service;

import blackboard.data.course.Course;
import blackboard.platform.filesystem.manager.BaseFileUsageManager;
import blackboard.servlet.fileusage.attachment.ClassicFileAttachmentCallback;
import blackboard.servlet.helper.FilePickerHelper;

/**
 * Interface for retrieving, updating, and deleting course file usage artifacts and related file data.
 *
 */
public interface ClassicFileUsageManager extends BaseFileUsageManager {

    /**
     * Delegates each attachment to the callback by type; exceptions from the callback propagate.
     */
    void processFileAttachments(final Course course, final FilePickerHelper filePickerHelper, final ClassicFileAttachmentCallback callback) throws Exception;


    /**
     *  Because file location is encrypted, if the need raises to use the 'unencrypted' file location, here is a
     *  pathway.
     * @param encryptedFileLocation
     * @return the unencrypted file location
     */
    String getFileLocationFromEncryptedValue(String encryptedFileLocation);

}
