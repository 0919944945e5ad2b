package blackboard.data.message.persistence;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.data.message.Message;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagePersistingException;

import java.util.Map;

/**
 * Stores and reads the messages of message box folders (flat file or relational).
 */
public interface CourseMessagePersistence
{
  /**
   * Stores the read state of the message for the owner of its box.
   */
  void setHasBeenRead(Message message, boolean isRead, boolean doXloads)
      throws ValidationException, MessagePersistingException, MessageLoadingException;

  /**
   * Stores the message in its folder.
   */
  void save(Message message) throws MessagePersistingException;

  /**
   * Delivers the message to its recipients.
   */
  void processSendMessage(Message message) throws MessagePersistingException, MessageLoadingException;

  /**
   * Moves the message of the box owner from the current folder to a personal folder.
   */
  void move(Message message, MessageFolder currentFolder, MessageFolder targetFolder) throws MessagePersistingException;

  /**
   * Deletes the message from its folder of the box owner.
   */
  void delete(Message message) throws MessagePersistingException;

  /**
   * @return the body of the message, read from the store when the message does not carry it
   */
  FormattedText loadBodyIfNull(Message message) throws MessageLoadingException;

  /**
   * @param singleMessageId the id of the one message to load, or null for all messages of the
   *          folder
   * @return the messages by message id
   */
  Map<String, Message> loadMessages(MessageFolder folder, String singleMessageId);

  /**
   * @return up to numOfMsgsToReturn messages of the folder by date, each with at most the given
   *         numbers of to, cc and bcc users resolved (-1: all)
   */
  Map<String, Message> loadMessages(MessageFolder folder, int numOfMsgsToReturn, int numOfToList, int numOfCcList,
                                    int numOfBccList, boolean orderDescending);

  /**
   * Returns one message, found by its id and conversation id within the folder; loading failures
   * are reported as MessageLoadingException rather than as an empty result.
   */
  Message loadMessage(MessageFolder folder, String messageId, String conversationId) throws MessageLoadingException;
}
