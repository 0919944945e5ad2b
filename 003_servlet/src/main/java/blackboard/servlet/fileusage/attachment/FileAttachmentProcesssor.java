/*
 * Walks the file-picker helper's attachments in index order and hands each one to the callback
 * method for its attachment type. An exception from any callback stops the walk, so later
 * attachments are not processed.
 */
package blackboard.servlet.fileusage.attachment;

import blackboard.data.course.Course;
import blackboard.servlet.helper.FilePickerHelper;
import blackboard.servlet.helper.FilePickerRequestHelper;

/**
 * Simple class to enable processing of file attachments using a callback class.
 */
public class FileAttachmentProcesssor {

    public void attachFiles(Course course, FilePickerHelper filePickerHelper, ClassicFileAttachmentCallback callback)
            throws Exception {
        // The count is read once before the loop, so indexes 0 to count-1 are visited; with zero
        // attachments no callback runs.
        int numFiles = filePickerHelper.getAttachmentCount();

        for (int i = 0; i < numFiles; i++) {
            // A null type here would make the switch throw NullPointerException.
            FilePickerRequestHelper.AttachmentType attachmentType = filePickerHelper.getAttachmentType(i);

            switch (attachmentType) {
            case ATTACHED_CONTENT_SYSTEM:
                callback.handleAttachedContentSystem(course, filePickerHelper, i);
                break;
            case ATTACHED_LOCAL:
                callback.handleAttachedLocal(course, filePickerHelper, i);
                break;
            case NEW_CONTENT_SYSTEM:
                callback.handleNewContentSystem(course, filePickerHelper, i);
                break;
            case NEW_LOCAL:
                callback.handleNewLocal(course, filePickerHelper, i);
                break;
            // A type not listed in these cases falls through the switch and reaches no callback.
            case NEW_CLOUD_FILE:
                callback.handleNewCloudFile(course, filePickerHelper, i);
            }
        }
    }
}
