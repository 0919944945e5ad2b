package blackboard.data.message.persistence;

import blackboard.data.BbFile;
import blackboard.data.message.Message;
import blackboard.data.message.MessageAttachment;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagePersistingException;

/**
 * Stores and reads the attachment of a course message (flat file or relational).
 */
public interface CourseMessageAttachmentPersistence
{
  /**
   * @return the message's attachment, or null when it has none
   */
  MessageAttachment loadAttachment(Message message) throws MessageLoadingException;

  /**
   * Attaches the temporary file to the message under the name; it is stored with the message.
   */
  MessageAttachment createAttachment(Message message, BbFile tempFile, String attachmentName)
      throws MessageLoadingException;

  /**
   * Gives the target message a copy of the attachment.
   */
  void copyTo(MessageAttachment sourceAttachment, Message targetMessage) throws Exception;

  /**
   * Removes the attachment from this store; a failure is reported as MessagePersistingException.
   */
  void delete(MessageAttachment attachment) throws MessagePersistingException;

  /**
   * @return the stored file of the attachment
   */
  BbFile getAttachedFile(MessageAttachment attachment);

  /**
   * @return the web path of the stored file
   */
  String getAttachmentUrl(MessageAttachment attachment) throws Exception;
}
