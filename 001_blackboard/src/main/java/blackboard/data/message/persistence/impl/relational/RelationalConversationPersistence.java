/*
 * Stores and reads course-message conversations in the relational database, turning conversation
 * metadata rows and course message rows into Conversation and Message objects for a message box.
 * Loading methods query ConversationMetadataDAO and CourseMessageDAO, then cache what they find in
 * a ConversationDataHolder (messages, counts, participants), and many accessors read from or
 * lazily fill that holder, so they rely on its message map being filled first. Creation and
 * deletion run inside DatabaseTransaction objects handed to the default ConnectionManager, and the
 * transaction's result carries a new Conversation back out. Replies and added participants are
 * sent through RelationalCourseMessagePersistence and then folded into the holder's cached counts
 * and participant set.
 */
package blackboard.data.message.persistence.impl.relational;

import blackboard.base.FormattedText;
import blackboard.base.GenericFieldComparator;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.course.Course;
import blackboard.data.message.Conversation;
import blackboard.data.message.ConversationDataHolder;
import blackboard.data.message.ConversationUtil;
import blackboard.data.message.Message;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagePersistingException;
import blackboard.data.message.dao.ConversationMetadataDAO;
import blackboard.data.message.dao.CourseMessageDAO;
import blackboard.data.message.domain.ConversationMetadata;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.message.domain.CourseMessageFolder;
import blackboard.data.message.persistence.ConversationPersistence;
import blackboard.data.message.persistence.KeyNotFoundRuntimeException;
import blackboard.data.user.User;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;

/**
 * Relational implementation of blackboard.data.message.persistence.ConversationPersistence.
 */
public class RelationalConversationPersistence implements ConversationPersistence
{

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, Conversation> loadAllConversationsForMessageBox(MessageBox messageBox)
      throws MessageLoadingException, ValidationException
  {
    try
    {
      // Keys are the external string form of each conversation id, the same string form used as
      // Conversation ids elsewhere in this class.
      Map<String, Conversation> conversationIdToConversationLookupMap = new HashMap<String, Conversation>();
      Id courseId = messageBox.getCourse().getId();
      Id ownerUserId = messageBox.getOwner().getId();
      // One metadata row per conversation the owner has in this course; its order drives the loop
      // below.
      List<ConversationMetadata> conversationMetadatasList = ConversationMetadataDAO.get().loadConversationsByCourseAndUser(
          courseId, ownerUserId);

      // Memoized so the message query runs at most once, on the first loadMessagesForUser call
      // from any conversation built here, and fetches messages for all listed conversations in one
      // call; later calls reuse the grouped map, and if no conversation ever asks, the query never
      // runs.
      Supplier<Map<Id, List<CourseMessage>>> messageSupplier = Suppliers.memoize(() -> {
        Id[] convId = conversationMetadatasList.stream().map(AbstractIdentifiable::getId).collect(Collectors.toList())
            .toArray(new Id[0]);
        // Grouping by conversation metadata id means a conversation with no messages has no entry,
        // so the lookup below yields null for it rather than an empty list.
        return CourseMessageDAO.get().loadCourseMessagesByUserAndConversation(ownerUserId, true, convId).stream()
            .collect(Collectors.groupingBy(CourseMessage::getConversationMetadataId));
      });

      for (ConversationMetadata meta : conversationMetadatasList)
      {
        // computeIfAbsent keeps the first Conversation built for a given id, so a repeated
        // metadata id does not create a second object.
        conversationIdToConversationLookupMap.computeIfAbsent(meta.getId().toExternalString(),
            ExceptionUtil.uncheckedMapper((k) -> {
              // The anonymous subclass pins the metadata already loaded and serves messages from
              // the shared memoized map instead of querying once per conversation.
              Conversation conversation = new Conversation(messageBox, k)
              {
                private static final long serialVersionUID = 1L;

                @Override
                public ConversationMetadata getMetadata()
                {
                  return meta;
                }

                @Override
                public List<CourseMessage> loadMessagesForUser(Id userId)
                {
                  // The userId argument is not used: the messages are those loaded for the box
                  // owner, looked up by this conversation's metadata id, and null when it has
                  // none.
                  return messageSupplier.get().get(meta.getId());
                }
              };
              // Broadcast and reply flags are copied from the metadata so the Conversation can
              // answer them without another lookup.
              conversation.setIsBroadcast(meta.isBroadcast());
              conversation.setCanBeRepliedTo(meta.isReply());
              conversation.setId(meta.getId());
              return conversation;
            }));
      }

      return conversationIdToConversationLookupMap;
    }
    catch (Exception e)
    {
      // ValidationException passes through unchanged; every other failure, including unchecked
      // ones, is wrapped in MessageLoadingException.
      if (e instanceof ValidationException)
      {
        throw e;
      }
      throw new MessageLoadingException(e);

    }
  }

  /**
   * This method makes a map of
   * 
   * <Key, Value> <br/>
   * conversationId,List<CourseMessage>
   */
  private Map<String, List<CourseMessage>> makeConversationIdToCourseMessagesLookup(Id courseId, Id ownerUserId)
  {
    // Loads every conversation message the owner has in the course and groups them by external
    // conversation id; the caller picks one group, so the whole set is read even when one
    // conversation is wanted.
    List<CourseMessage> conversationMessages = loadConversationMessages(courseId, ownerUserId);
    return conversationMessages.stream().collect(
        Collectors.groupingBy(w -> w.getConversationMetadataId().toExternalString()));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<CourseMessage> loadMessagesByConversationAndUser(ConversationDataHolder dataHolder, Id userId)
  {
    // Goes straight to the DAO on each call with no caching in the data holder; the holder's
    // string id is first turned into a ConversationMetadata Id.
    return loadConversationMessages(dataHolder.getCourse().getId(), userId, Id.toId(ConversationMetadata.DATA_TYPE,
        dataHolder.getId()));

  }

  @Override
  public Map<String, Message> loadMessagesByConversation(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    // MapUtils.isEmpty is true for a null or empty map, so messages load only when the holder has
    // none cached; a conversation with no messages stays empty and is reloaded on every call.
    if (MapUtils.isEmpty(dataHolder.getMessages()))
    {
      MessageBox box = MessageBox.initMessageBox(dataHolder.getUser(), dataHolder.getCourse());
      try
      {
        // The sent folder record is what tells a stored message apart as sent or received in the
        // loop below.
        CourseMessageFolder sentFolder = InboxAndSentFolderLookup.getSentFolder();
        Map<String, List<CourseMessage>> conversationIdToCourseMessagesLookup = makeConversationIdToCourseMessagesLookup(box
            .getCourse().getId(), box.getOwner().getId());
        Map<String, Message> messageIdToMessageLookup = new HashMap<String, Message>();
        // When this user has no messages in the conversation the holder is left as it was, so the
        // value returned may be null or empty.
        List<CourseMessage> messages = conversationIdToCourseMessagesLookup.get(dataHolder.getId());
        if (messages != null && messages.size() > 0)
        {
          for (CourseMessage m : messages)
          {
            // A message whose participant folder is the sent folder goes into the box's sent
            // folder; any other folder id maps to the inbox.
            MessageFolder messageFolder = sentFolder.getId().equals(m.getParticipantFolderId()) ? box.getSentFolder() : box
                .getInboxFolder();
            Message courseMessage = CourseMessage.toMessage(box, messageFolder, m);
            // Keyed by external message id so loadMessageByMessageId can find it by the same
            // string.
            messageIdToMessageLookup.put(m.getId().toExternalString(), courseMessage);
          }

          dataHolder.setMessages(messageIdToMessageLookup);
        }
      }
      catch (KeyNotFoundException e)
      {
        // A missing key is treated as an empty conversation rather than an error, and an empty map
        // is cached in the holder.
        dataHolder.setMessages(new HashMap<String, Message>());
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Failed to load messages by conversation", e);
        throw new MessageLoadingException(e);
      }

    }
    return dataHolder.getMessages();
  }

  private List<CourseMessage> loadConversationMessages(Id courseId, Id ownerUserId)
  {
    return CourseMessageDAO.get().loadConversationMessages(courseId, ownerUserId);
  }

  /**
   * Narrowed to one conversation; loadMessagesByConversationAndUser delegates here.
   */
  public List<CourseMessage> loadConversationMessages(Id courseId, Id ownerUserId, Id conversationId)
  {
    return CourseMessageDAO.get().loadConversationMessages(courseId, ownerUserId,
        conversationId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Conversation createConversation(Message initialMessage, boolean canBeRepliedTo, boolean isBroadcastToAllCourseMembers,
      boolean ignoreSenderCourseMembership) throws MessagePersistingException, MessageLoadingException, PersistenceException,
      ValidationException
  {
    try
    {
      ConnectionManager connMgr = ConnectionManager.getDefaultInstance();
      // The anonymous transaction's run body does all the writes; performTransaction executes it
      // on a connection and the value stored in _result comes back through getResult.
      DatabaseTransaction transaction = new DatabaseTransaction("RelationalConversationPersistence.createConversation")
      {
        @Override
        public void run(Connection con) throws PersistenceException, ValidationException
        {
          try
          {
            // Create conversation metadata
            // Create and save message
            // Create new Conversation, with MessageBox type constructor
            ConversationMetadata metaData = new ConversationMetadata();
            metaData.setBroadcast(isBroadcastToAllCourseMembers);
            metaData.setReply(canBeRepliedTo);
            metaData.setCourseId(initialMessage.getBox().getCourse().getId());
            // The metadata must be persisted first, because its id becomes the conversation id
            // stamped on the initial message before that message is saved.
            ConversationMetadataDAO.get().persist(metaData);
            String conversationId = metaData.getId().getExternalString();
            initialMessage.setConversationId(conversationId);
            new RelationalCourseMessagePersistence().save(initialMessage);

            // The returned conversation's box belongs to the sender and the initial message's
            // course, with ignoreSenderCourseMembership passed to both the box and the
            // conversation.
            Conversation conversation = new Conversation(MessageBox.initMessageBox(initialMessage.getFrom(), initialMessage
                .getBox().getCourse(), ignoreSenderCourseMembership), conversationId, ignoreSenderCourseMembership);
            conversation.setCanBeRepliedTo(metaData.isReply());
            conversation.setIsBroadcast(metaData.isBroadcast());

            _result = conversation;
          }
          catch (Exception e)
          {
            // Any failure inside the transaction body, checked or unchecked, surfaces from run as
            // PersistenceException.
            throw new PersistenceException(e);
          }

        }
      };

      connMgr.performTransaction(transaction);

      return (Conversation) transaction.getResult();
    }
    catch (Exception e)
    {
      // Failures are logged and rethrown unchanged to the caller.
      LogServiceFactory.getInstance().logError("Failed to create conversation", e);
      throw e;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Conversation createEmptyConversation(User user, Course course, boolean canBeRepliedTo,
      boolean isBroadcastToAllCourseMembers, boolean ignoreSenderCourseMembership) throws PersistenceException,
      ValidationException
  {
    try
    {
      ConnectionManager connMgr = ConnectionManager.getDefaultInstance();
      // Same steps as createConversation without an initial message, so the conversation starts
      // with metadata only; the transaction reuses the createConversation name.
      DatabaseTransaction transaction = new DatabaseTransaction("RelationalConversationPersistence.createConversation")
      {
        @Override
        public void run(Connection con) throws PersistenceException, ValidationException
        {
          try
          {
            // Create conversation metadata
            // Create new Conversation, with user and course type constructor
            ConversationMetadata metaData = new ConversationMetadata();
            metaData.setBroadcast(isBroadcastToAllCourseMembers);
            metaData.setReply(canBeRepliedTo);
            metaData.setCourseId(course.getId());
            ConversationMetadataDAO.get().persist(metaData);
            String conversationId = metaData.getId().getExternalString();
            // Built from the user and course directly instead of from a MessageBox.
            Conversation conversation = new Conversation(user, course, conversationId, ignoreSenderCourseMembership);
            conversation.setCanBeRepliedTo(metaData.isReply());
            conversation.setIsBroadcast(metaData.isBroadcast());
            _result = conversation;
          }
          catch (Exception e)
          {
            throw new PersistenceException(e);
          }

        }
      };

      connMgr.performTransaction(transaction);

      return (Conversation) transaction.getResult();
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Failed to create conversation", e);
      throw e;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deleteConversation(Conversation conversation) throws KeyNotFoundException, MessageLoadingException
  {
    try
    {
      ConnectionManager connMgr = ConnectionManager.getDefaultInstance();
      DatabaseTransaction transaction = new DatabaseTransaction("RelationalConversationPersistence.deleteConversation")
      {
        @Override
        public void run(Connection con) throws PersistenceException, ValidationException
        {
          try
          {
            Map<String, Message> messages = conversation.getMessages();
            RelationalCourseMessagePersistence persistence = new RelationalCourseMessagePersistence();

            for (Message message : messages.values())
            {
              // For the owner's own messages the folder is set on the message before each delete,
              // which selects the copy removed; any other message gets one delete using the folder
              // it already has.
              if (message.getBox().getOwner().equals(message.getFrom()))
              {
                // Own messages are removed from both the inbox and the sent folder
                message.setFolder(message.getBox().getInboxFolder());
                persistence.delete(message);
                message.setFolder(message.getBox().getSentFolder());
                persistence.delete(message);
              }
              else
              {
                persistence.delete(message);
              }
            }
          }
          catch (Exception e)
          {
            // The first failure stops the loop and, being thrown out of run, also skips the
            // metadata cleanup below.
            throw new PersistenceRuntimeException("Failed to delete course conversation message", e);
          }

          // Reached only when every message delete in the loop succeeded; a failure here
          // propagates out of run to the outer catch.
          ConversationMetadataDAO.get().deleteConversationIfHasNoMessages(
              Id.generateId(ConversationMetadata.DATA_TYPE, conversation.getConversationId()));
        }
      };

      connMgr.performTransaction(transaction);
    }
    catch (Exception e)
    {
      // Any failure is logged and not rethrown, so callers see a normal return even if nothing was
      // deleted; the declared checked exceptions are not thrown from this body.
      LogServiceFactory.getInstance().logError("Failed to delete conversation", e);
    }
  }

  @Override
  public Set<User> findParticipantsThatAddedToTheConversation(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    // Collects the sender of each cached message; repeated senders collapse by User equality, and
    // a holder with no messages gives an empty set.
    Set<User> userSet = new HashSet<User>();
    for (Message message : dataHolder.getMessages().values())
    {
      userSet.add(message.getFrom());
    }
    return userSet;
  }

  @Override
  public Message loadMessageByMessageId(ConversationDataHolder dataHolder, String messageId) throws KeyNotFoundException,
      MessageLoadingException
  {
    try
    {
      // The holder's cached messages are checked first; the database is read only on a miss or
      // when no map is cached.
      Message message = null;
      Map<String, Message> messageMap = dataHolder.getMessages();
      if (messageMap != null)
      {
        message = messageMap.get(messageId);
      }
      if (message == null)
      {
        // Not cached in the data holder, so load it for the current context user
        User user = ContextManagerFactory.getInstance().getContext().getUser();
        // User and course for the lookup come from the current context, not the data holder, while
        // the folder mapping below uses the holder's user and course.
        Course course = ContextManagerFactory.getInstance().getContext().getCourse();
        MessageBox messageBox = MessageBox.initMessageBox(user, course);

        // Loaded against the context user's inbox folder; the result is then checked to belong to
        // this conversation.
        CourseMessage mess = CourseMessageDAO.get().loadByUserIdAndByMessageId(user.getId(),
            Id.generateId(CourseMessage.DATA_TYPE, messageId), messageBox.getInboxFolder());
        // A message with no conversation, or one belonging to another conversation, is reported as
        // missing instead of returned.
        if (mess.getConversationMetadataId() == null
            || !mess.getConversationMetadataId().toExternalString().equals(dataHolder.getId()))
        {
          throw new KeyNotFoundException("Message conversationId did not match:  ConversationId was " + dataHolder.getId()
              + " messageId was " + messageId);

        }
        MessageBox box = MessageBox.initMessageBox(dataHolder.getUser(), dataHolder.getCourse());
        CourseMessageFolder sentFolder = InboxAndSentFolderLookup.getSentFolder();
        MessageFolder messageFolder = sentFolder.getId().equals(mess.getParticipantFolderId()) ? box.getSentFolder() : box
            .getInboxFolder();

        // The loaded message is returned but not added to the holder's map, so a later call for
        // the same id reads the database again.
        message = CourseMessage.toMessage(box, messageFolder, mess);
      }

      return message;
    }
    catch (KeyNotFoundException knfe)
    {

      // Any KeyNotFoundException, from the DAO or the mismatch check, becomes an unchecked
      // KeyNotFoundRuntimeException carrying the message id.
      throw new KeyNotFoundRuntimeException(messageId, "Message Id not found: " + messageId, knfe);
    }
    catch (PersistenceException e)
    {
      // Other persistence failures are wrapped as MessageLoadingException.
      throw new MessageLoadingException(e);
    }

  }

  @Override
  public Date getDateCreated(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    // These plain accessors return values already set on the holder and do no loading of their
    // own.
    return dataHolder.getDateCreated();
  }

  @Override
  public Date getDateUpdated(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    return dataHolder.getDateUpdated();
  }

  @Override
  public boolean isBroadcast(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    return dataHolder.getIsBroadcast();
  }

  @Override
  public User getCreator(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    return dataHolder.getCreator();
  }

  @Override
  public boolean allowsReplies(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    return dataHolder.getCanBeRepliedTo();
  }

  @Override
  public Set<Id> getParticipantsId(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    // Computed once and cached in the holder; recomputed only while the holder's set is null or
    // empty.
    if (CollectionUtils.isEmpty(dataHolder.getParticipantsId()))
    {

      // LinkedHashSet keeps the creator's id first, then recipients in message iteration order,
      // dropping repeats; the set is stored in the holder before filling, so the holder sees the
      // additions.
      Set<Id> results = new LinkedHashSet<Id>();
      dataHolder.setParticipantsId(results);
      // A missing creator, or one without a valid primary key, contributes Id.UNSET_ID as a
      // placeholder, so a freshly computed set has at least one entry.
      results.add(dataHolder.getCreator() != null && PkId.isValidPkId(dataHolder.getCreator().getId()) ? dataHolder
          .getCreator().getId() : Id.UNSET_ID);
      for (Message message : dataHolder.getMessages().values())
      {
        // Only recipients are gathered here; senders other than the creator appear only if they
        // were also listed as recipients.
        results.addAll(message.getToUserIdList());
      }

    }

    return dataHolder.getParticipantsId();
  }

  @Override
  public Set<User> getParticipants(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    // Same lazy pattern as getParticipantsId but with users: the creator or ConversationUtil's
    // unknown-user placeholder, plus every recipient of every cached message, deduplicated by the
    // HashSet.
    if (CollectionUtils.isEmpty(dataHolder.getParticipants()))
    {
      dataHolder.setParticipants(new HashSet<User>());
      if (dataHolder.getCreator() != null && PkId.isValidPkId(dataHolder.getCreator().getId()))
      {
        dataHolder.getParticipants().add(dataHolder.getCreator());
      }
      else
      {
        dataHolder.getParticipants().add(ConversationUtil.getUnknownUser());
      }

      for (Message message : dataHolder.getMessages().values())
      {
        dataHolder.getParticipants().addAll(message.getToList());
      }

    }

    return dataHolder.getParticipants();
  }

  private void populateConversation(ConversationDataHolder dataHolder, Conversation conversation)
      throws MessageLoadingException
  {
    // load all the messages for this user and conversation
    if (dataHolder.getMessages() == null)
    {
      try
      {
        // Only a null message map triggers this load, so an empty map counts as already loaded;
        // for conversations built by loadAllConversationsForMessageBox the call is served from the
        // memoized batch.
        List<CourseMessage> courseMessages = conversation.loadMessagesForUser(dataHolder.getUser().getId());
        MessageBox box = MessageBox.initMessageBox(dataHolder.getUser(), dataHolder.getCourse());
        ConversationUtil.populateConversationDataHolder(box, dataHolder, courseMessages);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Failed to populate conversations", e);
        // Any failure is logged and rethrown as MessageLoadingException.
        throw new MessageLoadingException(e);
      }
    }
  }

  @Override
  public void addParticipants(Conversation conversation, List<User> addedUsers, boolean isBroadcast)
      throws MessageLoadingException, MessagePersistingException, ValidationException
  {
    // An empty list returns at once, so the broadcast flag alone never produces a system message.
    if (CollectionUtils.isEmpty(addedUsers))
    {
      return; // nothing to do
    }
    if (CollectionUtils.notEmpty(addedUsers) || isBroadcast)
    {
      ConversationDataHolder dataHolder = conversation.getConversationDataHolder();
      Message message = Message.createMessage(conversation.getMessageBox(), Message.MessageType.SYSTEM);

      // A null body from ConversationUtil means no system message is sent and nothing changes.
      FormattedText body = ConversationUtil.getAddParticipantsSystemMessageText(addedUsers, dataHolder.getUser(), isBroadcast);

      if (null != body)
      {
        message.setBody(body);
        // Recipients are all current participants minus the sender, joined with "/" as the
        // delimiter.
        List<User> toList = Lists.newArrayList(this.getParticipants(dataHolder));
        toList.remove(message.getFrom());
        message.setToListWithDelimiter(toList, "/");
        message.setConversationId(dataHolder.getId());
        // Goes through the four-argument addReply, so systemReply is false and a conversation that
        // disallows replies rejects this system message with a ValidationException; the added
        // users are merged into the recipients there.
        addReply(conversation, message, addedUsers, isBroadcast);
      }
    }

  }

  @Override
  public Integer getUnreadCount(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    // Counted once and cached; loadMessagesByConversation fills the holder first if it has no
    // messages. For example, three messages with one read gives 2.
    if (null == dataHolder.getUnreadCount())
    {
      Map<String, Message> messages = loadMessagesByConversation(dataHolder);
      int count = 0;
      if (messages != null)
      {
        for (Message message : messages.values())
        {
          if (!message.getHasBeenRead())
          {
            count++;
          }
        }
      }
      // Zero is stored when no messages come back, so the count is not left null after this.
      dataHolder.setUnreadCount(count);
    }

    return dataHolder.getUnreadCount();
  }

  @Override
  public Integer getTotalCount(ConversationDataHolder dataHolder) throws MessageLoadingException
  {

    // Same caching as the unread count, but counting every message.
    if (null == dataHolder.getTotalCount())
    {
      Map<String, Message> messages = loadMessagesByConversation(dataHolder);
      int count = 0;
      if (messages != null)
      {
        count = messages.size();
      }
      dataHolder.setTotalCount(count);
    }
    return dataHolder.getTotalCount();
  }

  @Override
  public void addReply(Conversation conversation, Message message, List<User> newParticipants, boolean isBroadcast)
      throws MessagePersistingException, MessageLoadingException, ValidationException
  {
    addReply(conversation, message, newParticipants, isBroadcast, false);
  }

  @Override
  public void addReply(Conversation conversation, Message message, List<User> newParticipants, boolean isBroadcast,
      boolean systemReply) throws MessagePersistingException, MessageLoadingException, ValidationException
  {

    ConversationDataHolder dataHolder = conversation.getConversationDataHolder();
    // System replies skip the allowsReplies check; an ordinary reply to a conversation that
    // disallows them fails before anything is saved.
    if (!systemReply && !allowsReplies(dataHolder))
    {
      ValidationException ve = new ValidationException();
      ve.addWarning(new ValidationWarning("This conversation can not be replied to."));
      throw ve;
    }
    if (null != message)
    {
      // A missing creation date is set to now, and that date later becomes the holder's
      // last-updated date.
      if (message.getDateCreated() == null)
      {
        message.setDateCreated(new Date());
      }

      if (CollectionUtils.notEmpty(newParticipants))
      {
        List<User> toList = message.getToList();
        if (toList == null)
        {
          toList = new ArrayList<User>();
        }
        // New participants are merged into the recipients through a HashSet, so duplicates drop
        // out and the original recipient order is not kept.
        Set<User> existingUsers = new HashSet<User>(toList);
        existingUsers.addAll(newParticipants);
        message.setToList(new ArrayList<User>(existingUsers));
      }

      // Sending happens before the holder is touched; a failure here leaves the holder's messages
      // and counts unchanged.
      new RelationalCourseMessagePersistence().processSendMessage(message);

      // The sent message joins the holder's cached map under its message id, then counts, date and
      // participants are adjusted to match without a reload.
      dataHolder.getMessages().put(message.getMessageId(), message);
      updateDataHolderToReflectMessageAdded(message, newParticipants, dataHolder);
    }

    // Broadcast is only switched on: the database is updated when the caller asks for broadcast
    // and the holder is not yet broadcast, and nothing here switches it off.
    if (isBroadcast && !dataHolder.getIsBroadcast())
    {

      ConversationMetadataDAO.get().setConversationToBroadcast(
          Id.toId(ConversationMetadata.DATA_TYPE, conversation.getConversationDataHolder().getId()));
      dataHolder.setIsBroadcast(true);

    }
  }

  private void updateDataHolderToReflectMessageAdded(Message newlyAddedMessage, List<User> newParticipants,
      ConversationDataHolder dataHolder)
  {
    // The unread counter rises only for messages not marked read; a null counter is treated as
    // zero, so null becomes 1 and 4 becomes 5.
    if (!newlyAddedMessage.getHasBeenRead())
    {
      if (dataHolder.getUnreadCount() == null)
      {
        dataHolder.setUnreadCount(1);
      }
      else
      {
        dataHolder.setUnreadCount(dataHolder.getUnreadCount() + 1);
      }

    }
    // The total counter rises for every added message, read or not, with the same null-as-zero
    // rule.
    if (dataHolder.getTotalCount() == null)
    {
      dataHolder.setTotalCount(1);
    }
    else
    {
      dataHolder.setTotalCount(dataHolder.getTotalCount() + 1);
    }
    dataHolder.setDateUpdated(newlyAddedMessage.getDateCreated());
    if (CollectionUtils.notEmpty(newParticipants))
    {
      if (dataHolder.getParticipants() == null)
      {
        dataHolder.setParticipants(new HashSet<User>());
      }
      dataHolder.getParticipants().addAll(newParticipants);
    }
  }

  @Override
  public Message loadLastMessage(ConversationDataHolder dataHolder, boolean excludeSystemMessage) throws MessageLoadingException
  {
    ArrayList<Message> messages = new ArrayList<Message>(dataHolder.getMessages().values());
    // Sorts a copy of the cached messages by getDateCreated with the comparator's false flag; the
    // first message in that order that passes the filter is returned, or null when none does.
    GenericFieldComparator<Message> comparator = new GenericFieldComparator<Message>(false, "getDateCreated", Message.class);
    Collections.sort(messages, comparator);
    Message lastMessage = null;
    for (Message message : messages)
    {
      // The condition reduces to: any message when system messages are not excluded, otherwise the
      // first whose type is not SYSTEM.
      if (!excludeSystemMessage || (excludeSystemMessage && !message.getType().equals(Message.MessageType.SYSTEM)))
      {
        lastMessage = message;
        break;
      }
    }
    return lastMessage;
  }

  @Override
  public List<Message> loadUnreadMessagesAfterDate(ConversationDataHolder dataHolder, Date afterDate)
      throws MessageLoadingException
  {
    List<Message> messagesAfterDate = new ArrayList<Message>();
    List<Message> mesagesList = new ArrayList<Message>(dataHolder.getMessages().values());
    for (Message message : mesagesList)
    {
      // Keeps messages that are unread, created strictly after afterDate (an equal time is
      // excluded) and not system messages; the result follows the map's iteration order, not date
      // order.
      if (!message.getHasBeenRead() && message.getDateCreated().after(afterDate)
          && !message.getType().equals(Message.MessageType.SYSTEM))
      {
        messagesAfterDate.add(message);
      }
    }
    return messagesAfterDate;
  }

  @Override
  public ConversationMetadata loadConversationMetadata(ConversationDataHolder conversationDataHolder) throws PersistenceException
  {

    // Returns null rather than throwing when the holder's id is empty or does not form a valid
    // primary key.
    if (StringUtil.notEmpty(conversationDataHolder.getId()))
    {
      Id conversationId = Id.generateId(ConversationMetadata.DATA_TYPE, conversationDataHolder.getId());
      if (PkId.isValid(conversationId))
      {
        return ConversationMetadataDAO.get().loadById(conversationId);
      }
    }
    return null;
  }

  @Override
  public void initializeConversationDataHolder(ConversationDataHolder conversationDataHolder, Conversation conversation)
      throws MessageLoadingException
  {
    try
    {
      // Same id guard as loadConversationMetadata; an empty or invalid id leaves the holder
      // untouched.
      if (StringUtil.notEmpty(conversationDataHolder.getId()))
      {
        Id conversationId = Id.generateId(ConversationMetadata.DATA_TYPE, conversationDataHolder.getId());
        if (PkId.isValid(conversationId))
        {

          // Flags come from the conversation's own metadata, not a fresh database read, and are
          // set before the messages are populated.
          ConversationMetadata meta = conversation.getMetadata();
          conversationDataHolder.setCanBeRepliedTo(meta.isReply());
          conversationDataHolder.setIsBroadcast(meta.isBroadcast());
          populateConversation(conversationDataHolder, conversation);
        }
      }
    }
    catch (PersistenceException e)
    {
      // Persistence failures are reported as a bad key for the holder's id.
      throw new KeyNotFoundRuntimeException(conversationDataHolder.getId(), "Bad key" + conversationDataHolder.getId(), e);
    }
    catch (KeyNotFoundRuntimeException invalidKeyException)
    {
      // Rethrown as is so the general catch below does not wrap it again.
      throw invalidKeyException;
    }
    catch (Exception e)
    {
      // Any other failure becomes a PersistenceRuntimeException.
      throw new PersistenceRuntimeException(e);
    }
  }

}
