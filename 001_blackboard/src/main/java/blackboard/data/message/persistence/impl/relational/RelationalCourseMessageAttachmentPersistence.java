package blackboard.data.message.persistence.impl.relational;

import blackboard.data.BbFile;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.message.Message;
import blackboard.data.message.MessageAttachment;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagePersistingException;
import blackboard.data.message.dao.CourseMessageFileDAO;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.message.domain.CourseMessageFile;
import blackboard.data.message.persistence.CourseMessageAttachmentPersistence;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.filesystem.manager.CourseMessageFileManager;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;

/**
 * Persists course message attachments as files in the content system, with a course_msg_file row
 * per attached file.
 */
public class RelationalCourseMessageAttachmentPersistence implements CourseMessageAttachmentPersistence {

    @Override
    public MessageAttachment loadAttachment(final Message message) throws MessageLoadingException {

        // Stays null when the message has no course_msg_file row, so callers get null rather than
        // an exception for a message without an attachment.
        MessageAttachment messageAttachment = null;

        // Load the attachment file record of the message
        final CourseMessageFile courseMessageFile = CourseMessageFileDAO.get().loadByCourseMessageId(message.getId());
        if (courseMessageFile != null) {
            messageAttachment = courseMessageFile.toMessageAttachment(message);
        }

        return messageAttachment;
    }

    /**
     * Creates a reference to a file on the Bb filesystem that will be attached to the given message
     *
     * @return The newly created message attachment
     */
    @Override
    public MessageAttachment createAttachment(final Message message, final BbFile tempFile, final String attachmentName) throws MessageLoadingException {

        // Nothing is written here; the temp file is kept on the attachment and is only stored when
        // the message is saved through persistAttachment.
        try {
            MessageAttachment messageAttachment = new MessageAttachment(message);
            messageAttachment.setAttachmentFileName(attachmentName);
            messageAttachment.setFileName(attachmentName);
            messageAttachment.setTempFile(tempFile);
            // Replaces any attachment the message already had, so a message carries at most one
            // attachment.
            message.setAttachment(messageAttachment);

            return messageAttachment;
        }
        catch (Exception e) {
            // Any failure while building the attachment is reported as a loading exception,
            // matching the interface signature.
            throw new MessageLoadingException(e);
        }
    }

    /**
     * Copies the given attachment onto the target message.
     * @param sourceAttachment the source attachment to copy from
     * @param targetMessage the message that receives the copy
     */
    @Override
    public void copyTo(final MessageAttachment sourceAttachment, final Message targetMessage) throws Exception {
        // The file itself is not copied; the source's attached file becomes the target's temp file
        final BbFile tempFile = sourceAttachment.getAttachedFile();

        // Both names are copied as they are, so the copy resolves to the same file name under the
        // target message's directory once persisted.
        final MessageAttachment copy = new MessageAttachment(targetMessage);
        copy.setAttachmentFileName(sourceAttachment.getAttachmentFileName());
        copy.setFileName(sourceAttachment.getFileName());
        copy.setTempFile(tempFile);

        // The copy is only stored on the message object; it reaches the database and content
        // system when the target message is saved.
        targetMessage.setAttachment(copy);
    }

    /**
     * Called from the persister for adding attachments
     */
    public MessageAttachment persistAttachment(final Course course, final CourseMessage courseMessage, final MessageAttachment matt) {
        // Every failure, whether in the file store or the database, surfaces as an unchecked
        // PersistenceRuntimeException so that it aborts the enclosing save transaction.
        try {

            // Add file to the document manager
            final BbFile tempFile = matt.getTempFile();
            // The stream is opened before the manager lookup, so the finally block must close it
            // even if getting the manager or creating the file fails.
            InputStream is = tempFile.getContents();
            try {
                final PrivateDocumentManager mgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
                // Replace handling means a file with the same name in this message's directory is
                // overwritten instead of failing the save.
                mgr.createFile(course,
                               getCourseMessageRoot(course.getId(), courseMessage.getId().toExternalString()),
                               matt.getFileName(),
                               is,
                               IDocumentManager.DuplicateFileHandling.Replace,
                               null);
            }
            finally {
                // Closing errors are swallowed so they cannot hide a failure from createFile.
                IOUtil.silentClose(is);
            }

            // Create CourseMessageFile in the database
            final CourseMessageFile courseMessageFile = new CourseMessageFile();

            // The file is written before this row is stored; if the row insert fails, the file
            // stays in the content system while the transaction rolls back.
            courseMessageFile.setCourseMessageId(courseMessage.getId());
            courseMessageFile.setLinkName(matt.getFileName());
            courseMessageFile.setName(matt.getFileName());
            // The size comes from the temp file, not from the stored copy.
            courseMessageFile.setSize(matt.getTempFile().getSize());
            CourseMessageFileDAO.get().persist(courseMessageFile);

            // The attachment id becomes the external form of the new course_msg_file key.
            matt.setId(courseMessageFile.getId().toExternalString());
        } catch (Exception e) {
            throw new PersistenceRuntimeException(e);
        }
        return matt;
    }

    /**
     * Returns the location of the message's directory relative to the course root directory
     * @param courseId - the course primary key
     * @param messageIdStr - the message primary key
     * @return the path relative to the course, with forward slashes, under which the attachment is stored in the content system
     * @throws Exception if an exception occurs
     */
    public String getCourseMessageRoot(final Id courseId, final String messageIdStr) throws Exception {
        // The cast requires the file manager registered for CourseMessage.DATA_TYPE to be a
        // CourseMessageFileManager.
        final CourseMessageFileManager courseMessageFileMgr = (CourseMessageFileManager) FileSystemServiceFactory.getInstance().getFileManager(CourseMessage.DATA_TYPE);
        final File courseMessageDir = courseMessageFileMgr.getCourseMessageDirectory(courseId, messageIdStr);

        final File crsRoot = FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE).getRootDirectory(courseId);
        final String crsRootStr = crsRoot.getAbsolutePath();
        final String courseMessageRootStr = courseMessageDir.getAbsolutePath();
        // The course root prefix is removed to make the path relative, and backslashes become
        // forward slashes so the result is the same on Windows. Example: "C:\\root\\crs\\msg\\5"
        // with root "C:\\root\\crs" gives "/msg/5". If the message directory is not under the
        // course root, the absolute path is returned unchanged apart from the slashes.
        return StringUtil.replace(StringUtil.replace(courseMessageRootStr, crsRootStr, ""), "\\", "/");
    }

    /**
     * Does nothing
     */
    @Override
    public void delete(final MessageAttachment matt) throws MessagePersistingException {
        // The file is removed together with its message, see deleteAttachmentIfUnused
    }

    /**
     * Returns the File that is associated with the MessageAttachment
     */
    @Override
    public BbFile getAttachedFile(final MessageAttachment messageAttachment) {
        // The course comes from the current request context, not from the message, so this only
        // works where a course context is set.
        final Context ctx = ContextManagerFactory.getInstance().getContext();
        try {
            final ResourceFile resFile = loadResourceFile(ctx.getCourse()
                                                          , messageAttachment.getMessage().getId().toExternalString()
                                                          , messageAttachment.getAttachmentFileName());
            // The returned BbFile points at the content system location of the stored file, not at
            // the temp file.
            return new BbFile(resFile.getLocation());
        }
        catch (Exception e) {
            // Checked failures, including a missing file, are wrapped in an unchecked exception
            // because the interface method declares none.
            throw new PersistenceRuntimeException("Cound not get attached file.", e);
        }
    }

    /**
     * Returns a ResourceFile associated with the course, message and file name given
     *
     * @param course The course to which the message is associated
     * @param messageIdStr ID of the message
     * @param fileName Filename of the attachment
     * @return The ResourceFile object
     */
    public ResourceFile loadResourceFile(final Course course, final String messageIdStr, final String fileName) throws FileSystemException, KeyNotFoundException, PersistenceException {
        // The path is built from the message directory plus the file name, then made relative to
        // the course. This has to match the directory that persistAttachment wrote to.
        final CourseMessageFileManager courseFileMgr = (CourseMessageFileManager) FileSystemServiceFactory.getInstance().getFileManager(CourseMessage.DATA_TYPE);
        final PrivateDocumentManager mgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();

        final String relPath = LocationUtil.getRelativeLink(course.getCourseId(), new File(courseFileMgr.getCourseMessageDirectory(course.getId(), messageIdStr), fileName));
        final ResourceFile resFile = mgr.loadFile(course, relPath);

        return resFile;
    }

    /**
     * Returns the URL that is associated with the MessageAttachment
     * @param matt - The MessageAttachment
     * @return A String representation of the URL
     */
    @Override
    public String getAttachmentUrl(final MessageAttachment matt) throws Exception {
        final CourseMessageFileManager courseMessageMgr = (CourseMessageFileManager) FileSystemServiceFactory.getInstance().getFileManager(CourseMessage.DATA_TYPE);
        // The web root path is expected to end with a separator, since the file name is appended
        // directly.
        String path = courseMessageMgr.getWebRootDirectory(ContextManagerFactory.getInstance().getContext().getCourseId(), matt.getMessage().getId());
        path += matt.getFileName();
        // Encoding happens after the file name is appended, so characters in the name are escaped
        // too.
        return UrlUtil.encodePathSafeUrl(path);
    }

    /**
     * Remove the course_msg_file row and the physical file tied to it, if it is unused
     *
     * @param course the course
     * @param messageId the message id
     */
    public void deleteAttachmentIfUnused(final Course course,
                                         final Id messageId) throws PersistenceException {
        // The row delete and the file removal run in one transaction, so a failure while removing
        // the file rolls back the row delete.
        try {
            final ConnectionManager connMgr = ConnectionManager.getDefaultInstance();
            connMgr.performTransaction(new DatabaseTransaction("RelationalCourseMessageAttachmentPersistence.deleteAttachmentIfUnused") {
                @Override
                public void run(final Connection con) throws PersistenceException, ValidationException {
                    // Deletes any unused course_msg_file
                    final CourseMessageFile cmf = CourseMessageFileDAO.get().deleteAttachmentIfUnused(messageId);

                    // Deletes the file from the filesystem
                    if (cmf != null) {
                        try {
                            final String childLocation = getCourseMessageRoot(course.getId(), messageId.toExternalString());
                            // The whole message directory is removed, not just the single file.
                            ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().removeResource(course, childLocation);
                        }
                        catch (Exception e) {
                            throw new PersistenceException(e);
                        }
                    }
                }
            });
        }
        catch (Exception e) {
            // The message text is fixed, so the underlying cause is only available from the
            // wrapped exception.
            throw new PersistenceException("Could not delete attachment.", e);
        }
    }
}
