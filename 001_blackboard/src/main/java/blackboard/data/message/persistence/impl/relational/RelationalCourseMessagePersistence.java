/*
 * Saves, moves, deletes and loads course messages in relational tables: one course message row,
 * plus one participant row per user and folder that carries the read flag. save runs in a single
 * database transaction. It loads the course memberships of all receivers and the sender with one
 * query and stops without writing anything if the sender has no available membership. It drops
 * receivers who have no membership, writes the message row, hands any temp-file attachment to
 * RelationalCourseMessageAttachmentPersistence, then inserts unread inbox rows, raises one
 * message-sent event and inserts a read sent-folder row for the sender. delete mirrors this in
 * reverse, and the load methods read rows for the current context user through CourseMessageDAO
 * and turn them into Message objects with CourseMessage.toMessage.
 */
package blackboard.data.message.persistence.impl.relational;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.message.CourseMessageEventHandler;
import blackboard.data.message.CourseMessageEventManager;
import blackboard.data.message.Message;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagePersistingException;
import blackboard.data.message.dao.CourseMessageDAO;
import blackboard.data.message.dao.CourseMessageParticipantDAO;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.message.domain.CourseMessageFolder;
import blackboard.data.message.domain.CourseMessageParticipant;
import blackboard.data.message.persistence.CourseMessagePersistence;
import blackboard.data.message.persistence.PersistenceFactoryBuilder;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbTypeDML;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import com.google.common.collect.Lists;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Persister to deal with saving messages in course.
 */
public class RelationalCourseMessagePersistence implements CourseMessagePersistence {

    /**
     * Sets the read state of the message in the database.
     *
     * @see blackboard.data.message.persistence.CourseMessagePersistence#setHasBeenRead(blackboard.data.message.Message, boolean, boolean)
     */
    @Override
    public void setHasBeenRead(final Message message, final boolean isRead, final boolean doXloads) 
        throws ValidationException, MessagePersistingException, MessageLoadingException {
        // The doXloads argument is not used; the read flag change goes straight to the DAO.
        CourseMessageParticipantDAO.get().updateHasBeenReadFlag(message, isRead);
    }

    /**
     * Saves the message for the sender and for the receivers that are members of the course.
     */
    @Override
    public void save(final Message message) throws MessagePersistingException {
        try {
            final ConnectionManager connMgr = ConnectionManager.getDefaultInstance();
            // Running inside performTransaction keeps the message row, the attachment record and
            // the participant rows in one transaction; any exception inside becomes a
            // PersistenceException and then a MessagePersistingException.
            connMgr.performTransaction(new DatabaseTransaction("RelationalCourseMessagePersistence.save") {
                @Override
                public void run(final Connection con) throws PersistenceException, ValidationException {
                    try {
                        final CourseMessage courseMessage = new CourseMessage(message);
                        final Course course = message.getBox().getCourse();

                        // One map keyed by user id answers three questions: whether the sender is
                        // valid, which receivers are kept, and, in persistParticipants, which
                        // users get a row.
                        final Map<Id, CourseMembership> userIdToCourseMembershipLookup =
                                getUserIdToCourseMembershipLookup(courseMessage.getReceiverUsers(),
                                                                  courseMessage.getSenderUserId(),
                                                                  course.getId());

                        // Returning here ends the transaction normally, so the caller gets no
                        // exception, nothing is persisted and the message id stays unset.
                        if (!doesSenderHaveValidCourseMembership(userIdToCourseMembershipLookup)) {
                            return;
                        }

                        // Receivers are filtered only on having a membership at all. An
                        // unavailable receiver is kept in users and passed to the notification
                        // step, but persistParticipants skips it.
                        final List<User> users =
                                filterUsersInMemberships(courseMessage.getReceiverUsers(),
                                                         userIdToCourseMembershipLookup);

                        // The row must be persisted first because its generated id is needed for
                        // the attachment directory, every participant row and
                        // message.setMessageId.
                        CourseMessageDAO.get().persist(courseMessage);
                        message.setMessageId(courseMessage.getId().toExternalString());

                        // Persist the attachment
                        if ((message.getAttachment() != null)
                         && (message.getAttachment().getTempFile() != null)) {
                            // Only an attachment that carries a temp file is stored.
                            // persistAttachment copies the contents into the content system and
                            // inserts the course_msg_file row; its PersistenceRuntimeException is
                            // wrapped by the catch below.
                            final RelationalCourseMessageAttachmentPersistence rp = new RelationalCourseMessageAttachmentPersistence();
                            rp.persistAttachment(course, courseMessage, message.getAttachment());
                        }

                        // Persist to the inbox, and set read status to false
                        CourseMessageFolder inboxFolder = (CourseMessageFolder)message.getFolder().getMessageBox().getInboxFolder().getFolderImpl();
                        // The inbox folder is resolved through the sender's message box, and that
                        // one folder id is written for every receiver with read_ind false.
                        persistParticipants(userIdToCourseMembershipLookup, users, courseMessage.getId(), inboxFolder, false);
                        // Notifications are raised after the inbox rows are batched, but still
                        // inside the transaction.
                        sendMessageCreatedNotificationsToRecipients(users, course, message);
                        
                        // Persist to the sent folder, and set read status to true
                        CourseMessageFolder sentFolder = (CourseMessageFolder)message.getFolder().getMessageBox().getSentFolder().getFolderImpl();
                        // The sender gets a single sent-folder row marked read. It passes the same
                        // membership check in persistParticipants, which the sender already met
                        // above.
                        persistParticipants(userIdToCourseMembershipLookup, Arrays.asList(message.getFrom()), courseMessage.getId(), sentFolder, true);
                    }
                    catch (Exception e) {
                        throw new PersistenceException(e);
                    }
                }

                // The stream keeps the order of receiverUsers. For example, with receivers A and B
                // and memberships only for A, it returns [A] and logs the bundle message followed
                // by B's external id.
                private List<User> filterUsersInMemberships(List<User> receiverUsers,
                                                            Map<Id, CourseMembership> userIdToCourseMembershipLookup) {
                    // The bundle text is fetched on every call, even when no receiver is dropped.
                    final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("messaging");
                    final String msg = bundle.getString("message.error.user.enrollment");
                    return receiverUsers.stream().filter(u -> {
                        if (!userIdToCourseMembershipLookup.containsKey(u.getId())) {
                            LogServiceFactory.getInstance().logWarning(String.format("%s: %s", msg, u.getId().toExternalString()));
                            return false;
                        }
                        return true;
                    }).collect(Collectors.toList());
                }

                // The map was built with courseMessage.getSenderUserId() but is read here with
                // message.getFrom().getId(), so both must identify the same user for the sender to
                // be found.
                private boolean doesSenderHaveValidCourseMembership(Map<Id, CourseMembership> userIdToCourseMembershipLookup) {
                    CourseMembership senderMembership = userIdToCourseMembershipLookup.get(message.getFrom().getId());
                    return senderMembership != null && senderMembership.getIsAvailable();
                }
            });
        }
        catch (Exception e) {
            // Every failure, whether thrown inside the transaction or by performTransaction
            // itself, reaches the caller as MessagePersistingException.
            throw new MessagePersistingException("Could not save message.", e);
        }
    }

    /**
     * Builds the membership map for one course with a single loader call. Users with no membership
     * are simply absent. If a user has two memberships returned, the later one in the list
     * overwrites the earlier.
     */
    private Map<Id, CourseMembership> getUserIdToCourseMembershipLookup(List<User> participantUsers,
                                                                        final Id senderUserId,
                                                                        final Id courseId) throws PersistenceException {
        final Map<Id, CourseMembership> lookup = new HashMap<>();
        final List<Id> userIds = new ArrayList<>();
        for (User user : participantUsers) {
            userIds.add(user.getId());
        }
        // The sender is added to the same id list, so one query also tells whether the sender is
        // enrolled.
        userIds.add(senderUserId);

        List<CourseMembership> memberships =
                CourseMembershipDbLoader.Default.getInstance().loadByIdsAndCourseIdsAndUserIdsAndRoleIds(null, Arrays.asList(courseId),
                                                                                                         userIds, null);
        for (CourseMembership membership : memberships) {
            lookup.put(membership.getUserId(), membership);
        }
        return lookup;
    }

    /**
     * Sends the message by saving it.
     */
    @Override
    public void processSendMessage(final Message message) throws MessagePersistingException, MessageLoadingException {
        // Sending has no separate step here; it is exactly a save.
        save(message);
    }

    /**
     * Persists participants to a folder with a particular read status
     */
    private void persistParticipants(Map<Id, CourseMembership> userIdToCourseMembershipLookup, List<User> users, final Id courseMessageId, final CourseMessageFolder folder, final boolean hasBeenRead) {
        // The INSERT text comes from the database-specific DML helper, and bind positions 1 to 4
        // follow the column order of the list below.
        final DbTypeDML dml = BbDatabase.getDefaultInstance().getType().getDML();

        final String sql = dml.insert("course_msg_participant", Lists.newArrayList("course_msg_pk1", "users_pk1", "course_msg_folder_pk1", "read_ind"));
        final JdbcQueryHelper insertJdbcQueryHelper = new JdbcQueryHelper(sql, false);
        
        try {
        	// Rows are sent in batches of 200. For example, 450 eligible users flush at 200 and
        	// 400, and the last 50 go through executeBatch because 450 % 200 = 50. Exactly 400
        	// users need no final call, and 0 users execute nothing.
        	final int batchSize = 200;
        	int count = 0;
            for (User user : users) {
            	CourseMembership membership = userIdToCourseMembershipLookup.get(user.getId());
        	    // Skipped users do not increase count, so batch boundaries count only rows
        	    // actually added.
        	    if (membership == null || !membership.getIsAvailable())
        	        continue;
                insertJdbcQueryHelper.setId(1, courseMessageId);
                insertJdbcQueryHelper.setId(2, user.getId());
                insertJdbcQueryHelper.setId(3, folder.getId());
                insertJdbcQueryHelper.setYesNo(4, hasBeenRead);
                insertJdbcQueryHelper.addBatch();
                count++;
                if (count % batchSize == 0) {
            	    insertJdbcQueryHelper.executeAndClearBatch();
                }
            }
            if (count % batchSize != 0) {
                insertJdbcQueryHelper.executeBatch();
            }
        } finally {
            // Closing in finally releases the statement even when a batch execution fails.
            insertJdbcQueryHelper.close();
        }
    }

    /**
     * Sends one message-sent event covering all recipients, each with the inbox of their own message box.
     *
     * @param users the users we're sending to, as in the user's message box.
     * @param course the course whose message boxes are used
     * @param message the system message to pass through into the event.
     * @throws MessageLoadingException
     */
    private void sendMessageCreatedNotificationsToRecipients(final List<User> users,
                                                             final Course course,
                                                             Message message)
            throws MessageLoadingException {
        // Get the original folder so that once we set the folder to the receiver's
        // inbox below, we can set it back to the original folder before returning
        final MessageFolder originalFolder = message.getFolder();
        // This mode string is returned for every course, so each receiver's box is built with
        // relational persistence whatever the course's own setting is.
        String persistenceMode = "relational";
        CourseMessageEventHandler.PendingOperation operation = null;
        for(User user : users) {
            final MessageBox userMessageBox = MessageBox.initMessageBox(
                    user, course, true, new PersistenceFactoryBuilder() {
                        @Override
                        protected String getPersistenceModeString(final Id courseId) {
                            return persistenceMode;
                        }
                    }
            );
            MessageFolder inbox = userMessageBox.getInboxFolder();
            message.setFolder(inbox);
            // The operation is prepared once, from the first receiver with the message set to that
            // receiver's inbox; later receivers are only appended.
            operation = operation == null ? CourseMessageEventManager.Factory.getInstance().prepareToHandleMessageSent(message) : operation;
            operation.appendRecipient(user, inbox);
        }
        // With an empty users list the operation stays null, so no event is executed.
        Optional.ofNullable(operation).ifPresent(CourseMessageEventHandler.PendingOperation::execute);
        message.setFolder(originalFolder);
    }

    /**
     * Moves a message to a custom folder
     */
    @Override
    public void move(final Message message, final MessageFolder currentFolder, final MessageFolder targetFolder) throws MessagePersistingException {
        // Only personal folders are accepted. The IllegalArgumentException is thrown before the
        // try, so it is not wrapped in MessagePersistingException.
        if (targetFolder.getIsPersonalFolder() == false) {
            throw new IllegalArgumentException("Can only move message to a personal folder.  Folder was " + targetFolder.getName());
        }

        try {
            final Id messageOwner = message.getBox().getOwner().getId();
            // The target folder's name is parsed as the external id of its folder row, so getName
            // must hold that id string.
            Id folderId = Id.generateId(CourseMessageFolder.DATA_TYPE, targetFolder.getName());
            // Check to see if the entry already exists in course_msg_participant
            final CourseMessageParticipant participant = CourseMessageParticipantDAO.get().loadByMessageIdAndUserIdAndFolderId(message.getId(), messageOwner, folderId);

            // With no row yet for the owner in the target folder, the DAO moves the existing row
            // from the current folder to the target. Otherwise the row loaded for the target
            // folder is deleted by its id.
            if (participant == null) {
                // Update the participant folder since there's not an existing entry
                CourseMessageDAO.get().updateFolderId(message.getPersistedMessage().getCourseMessageId(), currentFolder.getName(), targetFolder.getName(), messageOwner);
            }
            else {
                // Delete the old participant entry since the target folder already existed
                CourseMessageParticipantDAO.get().deleteById(participant.getId());
            }

            // Update the box
            message.setBox(targetFolder.getMessageBox());
        }
        catch (Exception e) {
            throw new MessagePersistingException("Could not move message.", e);
        }
    }

    /**
     * Main delete call
     */
    @Override
    public void delete(final Message message) throws MessagePersistingException {
        try {
            final ConnectionManager connMgr = ConnectionManager.getDefaultInstance();
            // The three steps share one transaction. The participant row is removed first, so the
            // checks for an unused attachment and for remaining participants no longer count it.
            connMgr.performTransaction(new DatabaseTransaction("RelationalCourseMessagePersistence.delete") {
                @Override
                public void run(final Connection con) throws PersistenceException, ValidationException {
                    try {
                        // Delete participant
                        CourseMessageParticipantDAO.get().deleteByMessageIdAndUserIdAndFolderId(
                                                     message.getId(),
                                                     message.getBox().getOwner().getId(),
                                                     message.getFolder().getName(),
                                                     message.getFolder().getIsSystemFolder());

                        // Delete attachment reference and physical file if they are no longer used
                        if (message.getHasAttachment()) {
                            // Removal is tried only when the message reports an attachment. The
                            // file itself is removed only if the DAO actually deleted the
                            // course_msg_file row.
                            final RelationalCourseMessageAttachmentPersistence rp = new RelationalCourseMessageAttachmentPersistence();
                            rp.deleteAttachmentIfUnused(message.getBox().getCourse(), message.getId());
                        }

                        // If there are no more participants at all, also delete the message row
                        CourseMessageDAO.get().deleteMessageIfHasNoParticipants(message);
                    }
                    catch (Exception e) {
                        throw new PersistenceException(e);
                    }
                }
            });
        }
        catch (Exception e) {
            throw new MessagePersistingException("Could not delete message.", e);
        }
    }

    /**
     * Load the message body
     */
    @Override
    public FormattedText loadBodyIfNull(Message message) throws MessageLoadingException {
        try {
            // A body already present is returned as it is, without a database read.
            if (message.getPersistedMessage().getBody() == null) {
                // A missing message id becomes Id.UNSET_ID and then goes through the same
                // isValidPkId check.
                final Id messageId = message.getMessageId() != null ? Id.generateId(CourseMessage.DATA_TYPE, message.getMessageId()) : Id.UNSET_ID;
                if (PkId.isValidPkId(messageId)) {
                    final CourseMessageFolder sentFolder = InboxAndSentFolderLookup.getSentFolder();
                    final User user = ContextManagerFactory.getInstance().getContext().getUser();
                    final CourseMessage courseMessage = CourseMessageDAO.get().loadByUserIdAndByMessageId(user.getId(), messageId, null);

                    // The row is read as seen by the current context user. If its participant
                    // folder is the shared sent folder, the message is rebuilt in the box's sent
                    // folder, otherwise in its inbox.
                    MessageFolder messageFolder = sentFolder.getId().equals(courseMessage.getParticipantFolderId()) ? message.getBox().getSentFolder() : message.getBox().getInboxFolder();
                    // Reassigning only changes the local variable, so the returned body comes from
                    // the newly built Message.
                    message = CourseMessage.toMessage(messageFolder, courseMessage);
                }
                else {
                    // Doesn't have a valid Id, so we won't be able to load it; just return an empty body
                    message.setBody(FormattedText.toFormattedText(""));
                }
            }
            
            // In the invalid-id case this returns the empty body just set, and the set body means
            // the next call skips the reload.
            return message.getBody();
        }
        catch (Exception e) {
            throw new MessageLoadingException(e);
        }
    }

    /**
     * Loads a single message, or all messages of the folder when no message id is given
     */
    @Override
    public Map<String, Message> loadMessages(final MessageFolder folder, final String singleMessageId) {
        // A HashMap keeps no order here, unlike the LinkedHashMap of the paged overload.
        final Map<String, Message> returnMap = new HashMap<>();
        try {
            // Called when loading a specific message
            if (StringUtil.notEmpty(singleMessageId)) {
                // Any failure while loading the single message is swallowed, so the caller gets an
                // empty map instead of an exception.
                try {
                    final User user = ContextManagerFactory.getInstance().getContext().getUser();
                    final CourseMessage message = CourseMessageDAO.get().loadByUserIdAndByMessageId(user.getId(), Id.generateId(CourseMessage.DATA_TYPE, singleMessageId), folder);
                    final Message returnMessage = CourseMessage.toMessage(folder, message);
                    returnMap.put(message.getId().toExternalString(), returnMessage);
                }
                catch (Exception e) {
                    // Ignore, unable to load message CourseMessage
                }
            }
            // Called when loading all messages within a folder
            else {
                // Without a message id, every message the DAO returns for the folder is converted
                // and keyed by its external id.
                final List<CourseMessage> messages = CourseMessageDAO.get().loadMessages(folder);
                for (final CourseMessage message : messages) {
                    returnMap.put(message.getId().toExternalString(), CourseMessage.toMessage(folder, message));
                }
            }
            return returnMap;
        }
        catch(Exception e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Returns up to numOfMsgsToReturn messages of the folder, in the requested order
     * @param folder the message folder
     * @param numOfMsgsToReturn number of Messages in page
     * @param numOfToList number of entries of the to list
     * @param numOfCcList number of entries of the cc list
     * @param numOfBccList number of entries of the bcc list
     * @param orderDescending the sort order
     */
    @Override
    public Map<String, Message> loadMessages(final MessageFolder folder, final int numOfMsgsToReturn, final int numOfToList, final int numOfCcList, final int numOfBccList, final boolean orderDescending) {
        // A LinkedHashMap keeps the order of the DAO result, so the ascending or descending order
        // reaches the caller; a repeated id would overwrite its earlier entry.
        final Map<String, Message> returnMap = new LinkedHashMap<>();
        try {
            final List<CourseMessage> messages = CourseMessageDAO.get().loadMessages(folder, numOfMsgsToReturn, orderDescending);
            for (final CourseMessage message : messages) {
                // The to, cc and bcc counts are passed through to toMessage together with the
                // folder's message box.
                returnMap.put(message.getId().toExternalString(), CourseMessage.toMessage(folder.getMessageBox(), folder, message, numOfToList, numOfCcList, numOfBccList, false));
            }

            return returnMap;
        }
        catch(final Exception e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Loads a single message of the folder
     */
    @Override
    public Message loadMessage(final MessageFolder folder, final String messageIdStr, final String conversationId) throws MessageLoadingException {
        // The conversationId argument is not used. Only PersistenceException is wrapped; other
        // exceptions propagate unchanged.
        try {
            final Id messageId = Id.generateId(CourseMessage.DATA_TYPE, messageIdStr);
            final User user = ContextManagerFactory.getInstance().getContext().getUser();
            final CourseMessage courseMessage = CourseMessageDAO.get().loadByUserIdAndByMessageId(user.getId(), messageId, folder);
            return CourseMessage.toMessage(folder, courseMessage);
        }
        catch(PersistenceException e) {
            throw new MessageLoadingException(e);
        }
    }
}
