package blackboard.data.message.persistence.impl.flatfile;

import blackboard.data.BbFile;
import blackboard.data.course.Course;
import blackboard.data.message.Message;
import blackboard.data.message.MessageAttachment;
import blackboard.data.message.persistence.CourseMessageAttachmentPersistence;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.io.File;

/**
 * Keeps the attachment of a flat-file message once for all boxes holding the message, as
 * "[course root]/messaging/attachments/[message id]/[file name]"; the message headers name the
 * file.
 */
public class FlatFileCourseMessageAttachmentPersistence implements CourseMessageAttachmentPersistence
{
  public static final String ATTACHMENTS_DIR = "attachments";

  /**
   * The directory is named by the message id, so every box holding the message reads the same
   * file. Any failure to resolve it becomes a runtime exception.
   */
  private static File getAttachmentDirectory(Course course, String messageId)
  {
    try
    {
      CourseFileManager mgr = (CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
      return new File(new File(mgr.getMessagingDirectory(course.getCourseId()), ATTACHMENTS_DIR), messageId);
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException("Failed to resolve the attachment directory", e);
    }
  }

  /**
   * @return the attachment named by the message's header, or null when it names none
   */
  @Override
  public MessageAttachment loadAttachment(Message message)
  {
    // The header names the attachment only once it is stored, so this is null for a message saved
    // without one.
    if (StringUtil.isEmpty(message.getAttachmentName()))
    {
      return null;
    }
    MessageAttachment attachment = new MessageAttachment(message);
    // The stored attachment's id is the message id, which names its directory.
    attachment.setId(message.getMessageId());
    attachment.setAttachmentFileName(message.getAttachmentName());
    attachment.setFileName(message.getAttachmentName());
    return attachment;
  }

  /**
   * Attaches the temporary file; it is copied into the attachment directory when the message is
   * saved.
   */
  @Override
  public MessageAttachment createAttachment(Message message, BbFile tempFile, String attachmentName)
  {
    MessageAttachment attachment = new MessageAttachment(message);
    attachment.setAttachmentFileName(attachmentName);
    attachment.setFileName(attachmentName);
    attachment.setTempFile(tempFile);
    message.setAttachment(attachment);
    return attachment;
  }

  /**
   * Copies the temporary file of the attachment into the message's attachment directory.
   */
  void storeAttachment(Message message, MessageAttachment attachment) throws Exception
  {
    File dir = getAttachmentDirectory(message.getBox().getCourse(), message.getMessageId());
    FileUtilEx.mkdirs(dir);
    // Copies rather than moves, so the temporary file stays with its owner.
    FileUtil.copyFile(attachment.getTempFile().getFile(), new File(dir, attachment.getFileName()));
    attachment.setId(message.getMessageId());
    message.setAttachmentId(message.getMessageId());
    message.setAttachmentName(attachment.getFileName());
  }

  /**
   * The copy takes the stored file of the source as its temporary file.
   */
  @Override
  public void copyTo(MessageAttachment sourceAttachment, Message targetMessage)
  {
    MessageAttachment copy = new MessageAttachment(targetMessage);
    copy.setAttachmentFileName(sourceAttachment.getAttachmentFileName());
    copy.setFileName(sourceAttachment.getFileName());
    // The source's stored file is the temporary file, so saving the target copies it into the
    // target message's directory. This happens when the target has no attachment id yet.
    copy.setTempFile(sourceAttachment.getAttachedFile());
    targetMessage.setAttachment(copy);
  }

  /**
   * The stored file is shared by every box holding the message, so it stays.
   */
  @Override
  public void delete(MessageAttachment attachment)
  {
    // the file goes when the message's course messages are removed or migrated
  }

  /**
   * The path is built from the attachment id, which is the owning message's id.
   */
  @Override
  public BbFile getAttachedFile(MessageAttachment attachment)
  {
    Message message = attachment.getMessage();
    return new BbFile(new File(getAttachmentDirectory(message.getBox().getCourse(), attachment.getId()), attachment.getFileName()));
  }

  /**
   * The path is URL-encoded, so file names with spaces or special characters stay valid.
   */
  @Override
  public String getAttachmentUrl(MessageAttachment attachment) throws Exception
  {
    CourseFileManager mgr = (CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
    Message message = attachment.getMessage();
    return UrlUtil.encodePathSafeUrl(mgr.getWebMessagingDirectory(message.getBox().getCourse().getId()) + ATTACHMENTS_DIR + "/"
                                     + attachment.getId() + "/" + attachment.getFileName());
  }
}
