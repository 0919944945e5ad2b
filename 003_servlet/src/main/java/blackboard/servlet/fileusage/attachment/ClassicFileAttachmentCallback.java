/*
 * Declares one handler for each kind of file-picker attachment. Each handler gets the course, the
 * picker helper and an index, so it can read that attachment's details from the helper.
 */
package blackboard.servlet.fileusage.attachment;

import blackboard.data.course.Course;
import blackboard.servlet.helper.FilePickerHelper;

public interface ClassicFileAttachmentCallback {

    /**
     * When FileAttachmentProcesssor calls these, idx runs from zero up to the helper's attachment
     * count minus one.
     */
    void handleAttachedContentSystem(Course course, FilePickerHelper filePickerHelper, int idx)
            throws Exception;

    void handleAttachedLocal(Course course, FilePickerHelper filePickerHelper, int idx)
            throws Exception;

    void handleNewContentSystem(Course course, FilePickerHelper filePickerHelper, int idx)
            throws Exception;

    void handleNewLocal(Course course, FilePickerHelper filePickerHelper, int idx)
            throws Exception;

    /**
     * Handles selections of New Cloud files
     */
    void handleNewCloudFile(Course course, FilePickerHelper filePickerHelper, int idx)
            throws Exception;

}
