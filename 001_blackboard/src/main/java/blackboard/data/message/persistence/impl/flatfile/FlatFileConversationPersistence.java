/*
 * Stores course-message conversations as files on disk. Each user's message box has a
 * "conversation" folder that holds one "<conversationId>.metadata" properties file per
 * conversation. The messages themselves are "<conversationId>_<messageId>.header" files spread
 * over the box's folders, and they are read through a FlatFileCourseMessagePersistence. Creating a
 * conversation or replying sends the message first, then writes or updates a metadata file in the
 * sender's box and in each recipient's box. Getters check the ConversationDataHolder cache, then
 * one metadata property, and rebuild the holder from the message files when that property is
 * blank. Counter and participant edits run under a named singleton lock derived from the file
 * path.
 */
package blackboard.data.message.persistence.impl.flatfile;

import blackboard.base.FormattedText;
import blackboard.base.InitializationException;
import blackboard.data.BbObject;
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
import blackboard.data.message.MessagingUtil;
import blackboard.data.message.domain.ConversationMetadata;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.message.persistence.ConversationPersistence;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.CollectionUtils;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;
import blackboard.util.singleton.Singleton;
import blackboard.util.singleton.SingletonManager;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;

public class FlatFileConversationPersistence implements ConversationPersistence {
  /**
   * Folder name for the metadata files. Lookups build a MessageFolder with this name whenever the
   * box does not already list one.
   */
  public static final String CONVERSATION_DIR_NAME = "conversation";
  /**
   * The keys below are property names in a metadata file. Dates are stored as epoch-millisecond
   * strings and counts as decimal integers. Flags are "true"/"false", and users are stored by user
   * name, with participants joined by "/".
   */
  public static final String DATE_CREATED = "DateCreated";
  public static final String DATE_UPDATED = "DateUpdated";
  public static final String PARTICIPANTS = "Participants";
  public static final String TOTAL_COUNT = "TotalCount";
  public static final String UNREAD_COUNT = "UnreadCount";
  public static final String IS_BROADCAST = "isBroadcast";
  public static final String CAN_BE_REPLIED_TO = "canBeRepliedTo";
  public static final String CREATOR = "creator";
  public static final DataType DATA_TYPE = new DataType(Conversation.class);

  /**
   * obtainLock retries up to 1000 times, 10 ms apart, so it waits about ten seconds (1000 × 10 ms)
   * after the first attempt before it gives up.
   */
  private static transient final int LOCK_ATTEMPTS = 1000;
  private static transient final int LOCK_SLEEP_MS = 10;
  
  /**
   * Turns a header file into a Message. Every message read in this class goes through this loader.
   */
  private FlatFileCourseMessagePersistence _courseMessagePersistence = new FlatFileCourseMessagePersistence();

  @Override
  public Map<String, Message> loadMessagesByConversation(ConversationDataHolder dataHolder) throws MessageLoadingException {
    // The cached map is used only when it holds at least one entry. A conversation with no
    // readable messages is therefore rescanned on every call.
    if(MapUtils.isEmpty(dataHolder.getMessages())){
      generateMessagesMap(dataHolder);
    }
    return dataHolder.getMessages();
  }

  /**
   * Replaces the holder's message map with a fresh one and refills it from every folder of the
   * box. With a blank id it does nothing and leaves earlier contents in place. Callers that fall
   * back to this then read holder fields such as dates and counts, so their result depends on what
   * ConversationUtil.populateConversationDataHolderFromMessage sets for each message.
   */
  private void generateMessagesMap(ConversationDataHolder dataHolder) throws MessageLoadingException {
    if (StringUtil.notEmpty(dataHolder.getId())) {
      dataHolder.setMessages(new HashMap<String, Message>());
      MessageBox mb = getMessageBox(dataHolder);
      for (MessageFolder folder : mb.getFoldersList()) {
        loadConversationByFolder(dataHolder, folder, dataHolder.getId());
      }
    }
  }

  private void loadConversationByFolder(ConversationDataHolder dataHolder, MessageFolder folder, String conversationId) {
    for (Map.Entry<String, File> entry : getConversationFilesInFolder(folder, conversationId).entrySet()) {
      // A header that fails to load or populate is logged and skipped, so one corrupt file does
      // not stop the rest of the folder from loading.
      try {
        File file = entry.getValue();
        String messageId = entry.getKey();
        Message message = _courseMessagePersistence.loadMessage(folder, messageId, conversationId, file);
        ConversationUtil.populateConversationDataHolderFromMessage(dataHolder, message);
      } catch (Exception e) {
        LogServiceFactory.getInstance().logError("Corrupt header", e);
      }
    }
  }

  /**
   * Find all the conversations within the course,
   * @return Map<ConversationId, Conversation>
   * @throws MessageLoadingException
   * @throws ValidationException 
   */
  @Override
  public Map<String, Conversation> loadAllConversationsForMessageBox(MessageBox messageBox) throws MessageLoadingException, ValidationException{
    Map<String, Conversation> conversationIdToConversationLookupMap = new HashMap<>();
    MessageFolder conversationDir = messageBox.getFolder(CONVERSATION_DIR_NAME);
    
    if(null == conversationDir){
      // When the box does not list a conversation folder, a MessageFolder with the same name is
      // built so that its directory can still be listed.
      conversationDir = new MessageFolder(messageBox, CONVERSATION_DIR_NAME,  CONVERSATION_DIR_NAME, new FlatFileCourseMessageFolderPersistence());
    }
    
    if(null != conversationDir){
      File messageDir = (File) conversationDir.getFolderImpl();
      // listFiles returns null when the directory is missing, which is treated as an empty
      // listing.
      File[] files = messageDir.listFiles();
      if (null == files) {
        files = new File[0];
      }
      for (File file : files) {
        // Only ".metadata" files count. The conversation id is the name up to the first
        // ".metadata", so "abc.metadata" gives "abc".
        if (".metadata".equals(FileUtil.getFileExtension(file))){
          try{
            String filename = file.getName();
            String conversationId = filename.substring(0, filename.indexOf(".metadata"));
            if(StringUtil.notEmpty(conversationId)){
              Conversation conversation = new Conversation(messageBox, conversationId);
              // Conversations whose isEmpty reports true are left out of the result.
              if(!conversation.isEmpty()){
                conversationIdToConversationLookupMap.put(conversationId, conversation);
              }
            }
          }catch(ValidationException e){
            throw e;
          }catch(Exception e){
            LogServiceFactory.getInstance().logError("Corrupt conversation metadata", e);
          }
        }
      }
    }
    
    return conversationIdToConversationLookupMap;
  }
 
  @Override
  public Conversation createConversation(Message initialMessage, boolean canBeRepliedTo, boolean isBroadcastToAllCourseMembers, boolean ignoreSenderCourseMembership) throws MessagePersistingException, MessageLoadingException, ValidationException, PersistenceException {
    // The order matters: a new UUID id is assigned, the sender's sent-box copy is written, then
    // the creator's metadata, then the copies in recipients' inboxes. Recipients' metadata is
    // written only after inbox delivery succeeds.
    String conversationId = UuidFactory.createUuid();
    initialMessage.setConversationId(conversationId);
    initialMessage.sendToSenderSentBox();
    // participants holds the recipients parsed with the "/" delimiter. allParticipants adds the
    // sender, so the stored Participants list is the recipients plus the creator.
    List<User> participants = initialMessage.getToListWithDelimiter("/");
    List<User> allParticipants = Lists.newArrayList(participants);
    allParticipants.add(initialMessage.getFrom());

    Conversation conversation = createConversationMetadataForCreator(initialMessage, canBeRepliedTo, isBroadcastToAllCourseMembers, ignoreSenderCourseMembership, allParticipants);
    try {
      initialMessage.sendToOthersInbox();
    } catch (MessagePersistingException e) {
      deleteConversationMetadata(conversation.getConversationDataHolder());
      throw e;
    }

    createConversationMetadataForOtherParticipants(initialMessage, participants, canBeRepliedTo, isBroadcastToAllCourseMembers, allParticipants, initialMessage.getFrom());
    return conversation;
  }

  /**
   * Writes the creator's metadata in a box built for the sender in the message's course, passing
   * the ignoreCourseMembership flag through. It returns null and writes nothing when the message
   * has no conversation id or no sender.
   */
  private Conversation createConversationMetadataForCreator(Message message, boolean canBeRepliedTo, boolean isBroadcast, boolean ignoreCourseMembership, List<User> allParticipants) throws MessageLoadingException, ValidationException {
    String conversationId = message.getConversationId();
    User creator = message.getFrom();
    Conversation conversation = null;
    if (StringUtil.notEmpty(conversationId) && null != creator) {
      conversation = new Conversation(MessageBox.initMessageBox(creator, message.getBox().getCourse(), ignoreCourseMembership), conversationId, ignoreCourseMembership);
      createNewMetadataFile(conversation.getConversationDataHolder(), message, allParticipants, canBeRepliedTo, isBroadcast, true, message.getFrom());
    }
    return conversation;
  }

  /**
   * Writes a fresh metadata file in each listed participant's box for the message's course, marked
   * as non-sender so UnreadCount starts at 1. The creator argument becomes the "creator" property.
   * It does nothing for a blank id or an empty list.
   */
  private void createConversationMetadataForOtherParticipants(Message message, List<User> newParticipants, boolean canBeRepliedTo, boolean isBroadcast, List<User> allParticipants, User creator) throws MessageLoadingException, ValidationException {
    String conversationId = message.getConversationId();
    if (StringUtil.notEmpty(conversationId) && CollectionUtils.notEmpty(newParticipants)) {
      MessageBox mb = message.getBox();
      Course course = mb.getCourse();
      for (User participant : newParticipants) {
        Conversation conversation = new Conversation(MessageBox.initMessageBox(participant, course), conversationId);
        createNewMetadataFile(conversation.getConversationDataHolder(), message, allParticipants, canBeRepliedTo, isBroadcast, false, creator);
      }
    }
  }

  /**
   * Passing true to getConversationMetadataFile creates the file. The properties written here
   * replace whatever the file held, so calling this on an existing conversation resets its counts.
   * That call returns null for a blank holder id, and the existence check gates the write.
   */
  private void createNewMetadataFile(ConversationDataHolder dataHolder, Message message, List<User> participantsList, boolean canBeRepliedTo, boolean isBroadcast, boolean isSender, User creator) throws MessageLoadingException{
    try{
      File metadataFile = getConversationMetadataFile(dataHolder, true);
      if (FileUtil.exists(metadataFile)) {
        Properties p = new Properties();
        // DateCreated and DateUpdated both take the message's creation time, so a new conversation
        // starts with equal dates.
        p.setProperty(DATE_CREATED, String.valueOf(message.getDateCreated().getTime()));
        p.setProperty(DATE_UPDATED, String.valueOf(message.getDateCreated().getTime()));
        p.setProperty(PARTICIPANTS, MessagingUtil.getUserNamesString(participantsList, "/"));
        // TotalCount starts at 1 for the initial message. UnreadCount is 0 for the sender, who
        // wrote it, and 1 for every other participant.
        p.setProperty(TOTAL_COUNT, Integer.toString(1));
        if (!isSender) {
          p.setProperty(UNREAD_COUNT, Integer.toString(1));
        } else {
          p.setProperty(UNREAD_COUNT, Integer.toString(0));
        }
        p.setProperty(IS_BROADCAST, Boolean.toString(isBroadcast));
        p.setProperty(CAN_BE_REPLIED_TO, Boolean.toString(canBeRepliedTo));
        p.setProperty(CREATOR, creator.getUserName());
        FileUtil.writePropertyFile(metadataFile, p);
      }
    }catch(Exception e){
      throw new MessageLoadingException("Failed to create conversation metadata!", e);
    }
  }

  @Override
  public Conversation createEmptyConversation(User user, Course course, boolean canBeRepliedTo, boolean isBroadcastToAllCourseMembers, boolean ignoreSenderCourseMembership)
  throws PersistenceException, ValidationException {
    // No message is sent here. The metadata holds only the broadcast and reply flags, so dates,
    // counts and participants fall back to scanning message files when first read.
    String conversationId = UuidFactory.createUuid();
    
    Conversation conversation = new Conversation(user, course, conversationId, ignoreSenderCourseMembership);
    createEmptyConversationMetaFile(conversation.getConversationDataHolder(), canBeRepliedTo, isBroadcastToAllCourseMembers);
    return conversation;
  }
  
  private void createEmptyConversationMetaFile(ConversationDataHolder dataHolder, boolean canBeRepliedTo, boolean isBroadcast)throws PersistenceException{
    try{
      File metadataFile = getConversationMetadataFile(dataHolder, true);
      if (FileUtil.exists(metadataFile)) {
        Properties p = new Properties();
        p.setProperty(IS_BROADCAST, Boolean.toString(isBroadcast));
        p.setProperty(CAN_BE_REPLIED_TO, Boolean.toString(canBeRepliedTo));
        FileUtil.writePropertyFile(metadataFile, p);
      }
    }catch(Exception e){
      throw new PersistenceException("Failed to initialize empty conversation metadata!", e);
    }
  }
  
  /**
   * Resolves the file "<id>.metadata" in the box's conversation folder and returns null when the
   * holder id is blank. With createIfNotExist it calls FileUtil.createNewFile. An IOException from
   * any step becomes a MessageLoadingException without the cause attached.
   */
  private File getConversationMetadataFile(ConversationDataHolder dataHolder, boolean createIfNotExist) throws MessageLoadingException {
    File metadataFile = null;
    try {
      if (StringUtil.notEmpty(dataHolder.getId())) {
        MessageBox mb = getMessageBox(dataHolder);
        MessageFolder conversationFolder = mb.getFolder(CONVERSATION_DIR_NAME);
        if (null == conversationFolder) {
          conversationFolder = new MessageFolder(mb, CONVERSATION_DIR_NAME, CONVERSATION_DIR_NAME, new FlatFileCourseMessageFolderPersistence());
        }
        File dir = (File) conversationFolder.getFolderImpl();
        metadataFile = new File(dir, dataHolder.getId() + ".metadata");
        if (createIfNotExist) {
          FileUtil.createNewFile(metadataFile, true);
        }
      }
    } catch (IOException e) {
      throw new MessageLoadingException(" Failed to load the conversation metadata file.");
    }
    return metadataFile;
  }
  
  private void deleteConversationMetadata(ConversationDataHolder dataHolder)
  throws MessageLoadingException {
    // Looked up without creating the file, so a missing file means there is nothing to delete.
    File metadataFile = getConversationMetadataFile(dataHolder, false);
    if (FileUtil.exists(metadataFile)) {
      FileUtil.delete(metadataFile);
    }
  }

  /**
   * Builds a new message box on every call from the holder's user, course and ignore-membership
   * flag, backed by a flat-file persistence factory.
   */
  private MessageBox getMessageBox(ConversationDataHolder dataHolder) throws MessageLoadingException {
    return MessageBox.initMessageBox(dataHolder.getUser(), dataHolder.getCourse(), dataHolder.isIgnoreCourseMembership(), new FlatFilePersistenceFactory());
  }

  @Override
  public void deleteConversation(Conversation conversation) throws KeyNotFoundException, MessageLoadingException {
    // Deletes every message the conversation reports. Each deletion adjusts or rebuilds the
    // metadata counters through deleteMessage.
    Map<String, Message> messages = conversation.getMessages();
    ConversationDataHolder conversationDataHolder = conversation.getConversationDataHolder();
    for(Message message : messages.values()){
      deleteMessage(conversationDataHolder, message);
    }
  }

  /**
   * After the message is deleted, TotalCount drops by 1. UnreadCount also drops by 1, but only
   * when the message had not been read. Any failure along the way (delete, lock timeout,
   * unparseable count) rebuilds the metadata file from the remaining message files. Exceptions
   * from that rebuild propagate.
   */
  public void deleteMessage(ConversationDataHolder dataHolder, Message message) throws MessageLoadingException {
    try {
      message.delete();
      if(message.getHasBeenRead()){
        decreaseTotalCount(dataHolder);
      }else{
        decreaseTotalAndUnreadCount(dataHolder);
      }
    } catch (Exception e) {
      deleteConversationMetadata(dataHolder);
      createConversationMetadata(dataHolder);
    }
  }

  /**
   * Builds every property from the holder, which scans the message files first, and overwrites the
   * file. "creator" is not among the keys written, so a later getCreator on this file falls back
   * to a participant.
   */
  private void createConversationMetadata(ConversationDataHolder dataHolder) throws MessageLoadingException {
    try{
      File metadataFile = getConversationMetadataFile(dataHolder, true);
      if (FileUtil.exists(metadataFile)) {
        Properties headerProps = conversationProperties(dataHolder);
        FileUtil.writePropertyFile(metadataFile, headerProps);
      }
    }catch(Exception e){
      throw new MessageLoadingException("Failed to create conversation metadata!", e);
    }
  }
  
  /**
   * Applies -1 to TotalCount under the file lock and copies the new value into the holder. When
   * the file is missing, the result map is empty and the holder keeps its old count.
   */
  private void decreaseTotalCount(ConversationDataHolder dataHolder) throws MessageLoadingException {
    Map<String, Object> changes = new HashMap<String, Object>();
    changes.put(TOTAL_COUNT, -1);
    Map<String, Object> newValues = updateMetadata(dataHolder, changes);
    Integer newValue = (Integer) newValues.get(TOTAL_COUNT);
    if(null != newValue){
      dataHolder.setTotalCount(newValue);
    }
  }

  /**
   * Public counterpart that applies -1 to UnreadCount alone, for example when a message is marked
   * read. It copies the stored result into the holder.
   */
  public void decrementUnreadCount(ConversationDataHolder dataHolder) throws MessageLoadingException {
    Map<String, Object> changes = new HashMap<String, Object>();
    changes.put(UNREAD_COUNT, -1);
    Map<String, Object> newValues = updateMetadata(dataHolder, changes);
    Integer newValue = (Integer) newValues.get(UNREAD_COUNT);
    if(null != newValue){
      dataHolder.setUnreadCount(newValue);
    }
    
  }

  /**
   * Both counters change in one locked update, so the file is never left with only one of them
   * decremented by this call.
   */
  private void decreaseTotalAndUnreadCount(ConversationDataHolder dataHolder) throws MessageLoadingException {
    Map<String, Object> changes = new HashMap<String, Object>();
    changes.put(UNREAD_COUNT, -1);
    changes.put(TOTAL_COUNT, -1);
    Map<String, Object> newValues = updateMetadata(dataHolder, changes);
    Integer newValue = (Integer) newValues.get(UNREAD_COUNT);
    if(null != newValue){
      dataHolder.setUnreadCount(newValue);
    }
    newValue = (Integer) newValues.get(TOTAL_COUNT);
    if(null != newValue){
      dataHolder.setTotalCount(newValue);
    }
 
  }

  /**
   * Integer values are deltas added to the stored number: a stored TotalCount of "4" with a change
   * of -1 writes "3" and returns 3. A Date value sets DateUpdated whatever its key. Any other
   * value is cast to String and written as Participants. The file is rewritten after each change,
   * and new values are returned under the change keys. A missing file returns an empty map.
   */
  private Map<String, Object> updateMetadata(ConversationDataHolder dataHolder, Map<String, Object> changes)throws MessageLoadingException {
    File metadataFile = getConversationMetadataFile(dataHolder, false);
    Map<String, Object> results = new HashMap<String, Object>();
    if(FileUtil.exists(metadataFile)){
      Singleton lock = null;
      try {
        lock = obtainLock(metadataFile);
        Properties header = FileUtil.loadPropertiesFromFile(metadataFile);
        for (Map.Entry<String, Object> entry : changes.entrySet()) {
          String propertyName = entry.getKey();
          Object value = entry.getValue();
          Object newValue = null;
          if (value instanceof Integer) {
            // Integer.valueOf on a missing or non-numeric property throws NumberFormatException.
            // It passes the rethrow below unchanged, so callers such as saveConversationMetadata
            // and deleteMessage catch it and rebuild the file.
            int intValue = Integer.valueOf(header.getProperty(propertyName)).intValue() + ((Integer) value).intValue();
            newValue = Integer.valueOf(intValue);
            header.setProperty(propertyName, newValue.toString());
          } else {
            if (value instanceof Date) {
              newValue = value;
              header.setProperty(DATE_UPDATED, String.valueOf(((Date) newValue).getTime()));
            } else {
              newValue = value;
              header.setProperty(PARTICIPANTS, (String) newValue);
              FileUtil.writePropertyFile(metadataFile, header);
            }
          }
          FileUtil.writePropertyFile(metadataFile, header);
          results.put(propertyName, newValue);
        }
      }catch (IOException | InitializationException e) {
        throw new MessageLoadingException("File operation on conversation metadata failed.");
      }catch(Exception e){
        throw e;
      }finally{
         // The lock is released in finally, whether the update succeeded or failed part way.
         SingletonManager.closeSingleton(lock, true);
      }
    }
    return results;
  }

  private Properties conversationProperties(ConversationDataHolder dataHolder)throws MessageLoadingException {
    Properties p = new Properties();
    // The message scan runs before the getters. Getters that find no cached value and a blank
    // property read fields the scan has just set.
    generateMessagesMap(dataHolder);
    p.setProperty(DATE_CREATED, String.valueOf(getDateCreated(dataHolder).getTime()));
    p.setProperty(DATE_UPDATED, String.valueOf(getDateUpdated(dataHolder).getTime()));
    List<User> participantsList = Lists.newArrayList(getParticipants(dataHolder));
    p.setProperty(PARTICIPANTS, MessagingUtil.getUserNamesString(participantsList, "/"));
    p.setProperty(TOTAL_COUNT, getTotalCount(dataHolder).toString());
    p.setProperty(UNREAD_COUNT, getUnreadCount(dataHolder).toString());
    p.setProperty(IS_BROADCAST, Boolean.toString(isBroadcast(dataHolder)));
    p.setProperty(CAN_BE_REPLIED_TO, Boolean.toString(allowsReplies(dataHolder)));
    return p;
  }

  /**
   * Loads the whole properties file on each call. It returns null when the file is missing or the
   * key is absent.
   */
  private String getProperty(ConversationDataHolder dataHolder, String propertyName) throws MessageLoadingException {
    File metadataFile = getConversationMetadataFile(dataHolder, false);
    String value = null;
    if(FileUtil.exists(metadataFile)){
      try {
        Properties header = FileUtil.loadPropertiesFromFile(metadataFile);
        value = header.getProperty(propertyName);
      } catch (InitializationException e) {
        throw new MessageLoadingException("Failed to load properties from file.");
      }
    }
    return value;
  }

  /**
   * Every caller on the same file asks for the same singleton name, because the name is a hash of
   * the absolute path, interned so equal strings share one instance. It polls every 10 ms. An
   * interruption, or a lock still not granted after the last retry, raises IOException.
   */
  private Singleton obtainLock(File file) throws IOException{
    String uniqueId = SecurityUtil.getHashValue(file.getAbsolutePath());
    uniqueId = uniqueId.intern();
    int attempts = 0;
    Singleton lock = SingletonManager.getSingletonInstance(uniqueId);
    while (!lock.isLockGranted() && attempts < LOCK_ATTEMPTS) {
      attempts++;
      try {
        Thread.sleep(LOCK_SLEEP_MS);
        lock = SingletonManager.getSingletonInstance(uniqueId);
      } catch (InterruptedException ie) {
        throw new IOException("Failed to get lock", ie);
      }
    }
    if(!lock.isLockGranted()){
      throw new IOException("Failed to get the lock of the metadata file.");
    }
    return lock;
  }

  /**
   * Maps message id to header file for names of the form "<conversationId>_<messageId>.header".
   * With conversationId "c1", "c1_m7.header" maps "m7", while "c1_m7_x.header" splits into three
   * parts and is ignored. A null folder, a blank id, or a missing or empty directory gives an
   * empty map.
   */
  private Map<String, File> getConversationFilesInFolder(MessageFolder folder, String conversationId) {
    Map<String, File> fileMap = new HashMap<String, File>();
    if (null != folder && StringUtil.notEmpty(conversationId)) {
      File messageDir = (File) folder.getFolderImpl();
      File[] files = messageDir.listFiles();
      if(!ArrayUtils.isEmpty(files)){
        for (File file : files) {
          if (".header".equals(FileUtil.getFileExtension(file))) {
            try{
              String filename = file.getName();
              String filenameWithoutSuffix = filename.substring(0, filename.indexOf(".header"));
              String[] ids = filenameWithoutSuffix.split("_");// 0:conversationId 1:messageId  
              if (2 == ids.length && conversationId.equals(ids[0])) {
                fileMap.put(ids[1], file);
              }
            }catch(Exception e){
              LogServiceFactory.getInstance().logError("Corrupt header", e);
            }
          }
        }
      }
    }
    return fileMap;
  }
  
  @Override
  public Set<User> findParticipantsThatAddedToTheConversation(ConversationDataHolder dataHolder) throws MessageLoadingException {
    Set<User> users = Sets.newHashSet();
    if (StringUtil.notEmpty(dataHolder.getId())) {
      dataHolder.setMessages(new HashMap<String, Message>());
      MessageBox mb = getMessageBox(dataHolder);
      for (MessageFolder folder : mb.getFoldersList()) {
        loadParticipantsByFolderSendMessageOnly(folder, dataHolder.getId(), users);
      }
    }
    return users;
  }

  private void loadParticipantsByFolderSendMessageOnly(MessageFolder folder, String conversationId, Set<User> users) throws MessageLoadingException {
    for (Map.Entry<String, File> entry : getConversationFilesInFolder(folder, conversationId).entrySet()) {
      File file = entry.getValue();
      String messageId = entry.getKey();
      Message message = _courseMessagePersistence.loadMessage(folder, messageId, conversationId, file);
      users.add(message.getFrom());
    }
  }
  
  @Override
  public Message loadMessageByMessageId(ConversationDataHolder dataHolder, String messageId) throws KeyNotFoundException, MessageLoadingException{
    // The cached map is used whenever it holds messages, so a null or empty map triggers a disk
    // search.
    Message msg = MapUtils.isEmpty(dataHolder.getMessages()) ? findMessage(dataHolder, messageId) : dataHolder.getMessages().get(messageId);
    if(null != msg){
      return msg;
    }else{
      throw new KeyNotFoundException("Message with the specified id can't be found!");
    }
  }

  /**
   * Searches folders in box order and keeps the first hit. Later folders are still iterated but
   * not searched. A null result becomes KeyNotFoundException in loadMessageByMessageId.
   */
  private Message findMessage(ConversationDataHolder dataHolder, String messageId) throws MessageLoadingException {
    Message msg = null;
    MessageBox mb = getMessageBox(dataHolder);
    for(MessageFolder folder : mb.getFoldersList()){
      if(null == msg){
        msg = findMessageByFolder(dataHolder.getId(), folder, messageId);
      }
    }
    return msg;
  }
  
  /**
   * A header that exists but fails to load is logged and returns null, so to callers it looks the
   * same as a missing message.
   */
  private Message findMessageByFolder(String conversationId, MessageFolder folder, String messageId) {
    Message message = null;
    Map<String, File> fileMap = getConversationFilesInFolder(folder, conversationId);
    File file = fileMap.get(messageId);
    if(null != file){
      try {
        message = _courseMessagePersistence.loadMessage(folder, messageId, conversationId, file);
      } catch (Exception e) {
        LogServiceFactory.getInstance().logError("Corrupt header", e);
      }
    }
    return message;
  }

  @Override
  public Date getDateCreated(ConversationDataHolder dataHolder) throws MessageLoadingException{
    // The holder value is used when present. Otherwise the metadata value is used, and if that is
    // blank, the message files are scanned. The result stays null if none of these sets it.
    if (null == dataHolder.getDateCreated()){
      String fromMetadata = getProperty(dataHolder, DATE_CREATED);
      setDateCreatedByMetaData(dataHolder, fromMetadata);
    }
    return dataHolder.getDateCreated();
  }

  @Override
  public Date getDateUpdated(ConversationDataHolder dataHolder) throws MessageLoadingException{
    if (null == dataHolder.getDateUpdated()){
      String fromMetadata = getProperty(dataHolder, DATE_UPDATED);
      setDateUpdateByMetaData(dataHolder, fromMetadata);
    }
    return dataHolder.getDateUpdated();
  }

  @Override
  public boolean isBroadcast(ConversationDataHolder dataHolder)throws MessageLoadingException {
    // A value read once stays cached in the holder. A blank property is derived from the
    // participants.
    if(null == dataHolder.getIsBroadcast()){
      String fromMetadata = getProperty(dataHolder, IS_BROADCAST);
      setIsBroadcastByMetadata(dataHolder, fromMetadata);
    }
    return dataHolder.getIsBroadcast();
  }

  @Override
  public Integer getUnreadCount(ConversationDataHolder dataHolder)throws MessageLoadingException {
    // A blank property triggers a full message scan. A non-numeric value throws
    // NumberFormatException.
    if(null == dataHolder.getUnreadCount()){
      String fromMetadata = getProperty(dataHolder, UNREAD_COUNT);
      setUnReadCountByMetadata(dataHolder, fromMetadata);
    }
    return dataHolder.getUnreadCount();
  }

  @Override
  public Integer getTotalCount(ConversationDataHolder dataHolder)throws MessageLoadingException {
    // Same lookup order as the other getters, except that a numeric property is parsed inline
    // here. Non-numeric text throws NumberFormatException.
    if(null == dataHolder.getTotalCount()){
      String fromMetadata = getProperty(dataHolder, TOTAL_COUNT);
      if(StringUtil.isEmpty(fromMetadata)){
        generateMessagesMap(dataHolder);
      }else{
        dataHolder.setTotalCount(Integer.valueOf(fromMetadata));
      }
    }
    return dataHolder.getTotalCount();
  }
  
  @Override
  public User getCreator(ConversationDataHolder dataHolder) throws MessageLoadingException {
    // Reads the "creator" user name. When it is blank, a participant is used instead.
    if(null == dataHolder.getCreator()){
      String fromMetadata = getProperty(dataHolder, CREATOR);
      setCreatorByMetaData(dataHolder, fromMetadata);
    }
    return dataHolder.getCreator();
  }

  @Override
  public boolean allowsReplies(ConversationDataHolder dataHolder) throws MessageLoadingException {
    // A blank or absent flag counts as true, so conversations without the property accept replies.
    if(null == dataHolder.getCanBeRepliedTo()){
      String fromMetadata = getProperty(dataHolder, CAN_BE_REPLIED_TO);
      setCanBeRepliedToByMetaData(dataHolder, fromMetadata);
    }
    return dataHolder.getCanBeRepliedTo();
  }

  @Override
  public void addParticipants(Conversation conversation, List<User> addedUsers, boolean isBroadcast) throws MessageLoadingException, MessagePersistingException, ValidationException {
    ConversationDataHolder dataHolder = conversation.getConversationDataHolder();
    
    if(!CollectionUtils.isEmpty(addedUsers)){
      sendAddUserMessageToConversation(conversation, addedUsers, dataHolder.getUser(), isBroadcast);
      List<User> allParticipants = Lists.newArrayList(getParticipants(dataHolder));
      addParticipantsToConversationMetadata(conversation, allParticipants, isBroadcast);
      
      for(User participant : getParticipants(dataHolder)){
        try {
          // The acting user's file was already rewritten just above, so that user is skipped here.
          if (!participant.getId().equals(dataHolder.getUser().getId())) {
            // Only need to do this for course members.
            if (CourseMembershipDbLoader.Default.getInstance().isCourseUserEnrollmentAvailable(dataHolder.getCourse().getId(), participant.getId())) {
              addParticipantsToConversationMetadataForOtherParticipants(dataHolder, participant, allParticipants, isBroadcast);
            }
          }
        } catch (Exception e) {
          throw new ValidationException("Could not save conversation metadata for users in the list", e);
        }
      }
    }
  }
  
  /**
   * Opens the user's own box in the holder's course and rewrites Participants in that user's copy
   * of the metadata file.
   */
  private void addParticipantsToConversationMetadataForOtherParticipants(ConversationDataHolder dataHolder, User user, List<User> allParticipants, boolean isBroadcast) throws MessageLoadingException, ValidationException {
    MessageBox mb = MessageBox.initMessageBox(user, dataHolder.getCourse());
    Conversation conversation = new Conversation(mb, dataHolder.getId());
    addParticipantsToConversationMetadata(conversation, allParticipants, isBroadcast);
  }
  
  /**
   * Builds a SYSTEM message in the acting user's box, addressed to every current participant
   * except its sender. It goes through the four-argument addReply, so systemReply is false and the
   * conversation's reply flag is still checked. Nothing is sent when ConversationUtil returns no
   * body.
   */
  private void sendAddUserMessageToConversation(Conversation conversation, List<User> users, User sender, boolean isBroadcast)
  throws MessageLoadingException, MessagePersistingException, ValidationException{
    ConversationDataHolder dataHolder = conversation.getConversationDataHolder();
    if (CollectionUtils.notEmpty(users) || isBroadcast) {
      MessageBox mb = conversation.getMessageBox();
      Message message = Message.createMessage(mb, Message.MessageType.SYSTEM);
      FormattedText body = ConversationUtil.getAddParticipantsSystemMessageText(users, sender, isBroadcast);
      if (null != body) {
        message.setBody(body);
        List<User> toList = Lists.newArrayList(getParticipants(dataHolder));
        toList.remove(message.getFrom());
        
        message.setToListWithDelimiter(toList, "/");
        message.setConversationId(dataHolder.getId());
        addReply(conversation, message, users, isBroadcast);
      }
    }
  }

  @Override
  public void addReply(Conversation conversation, Message message, List<User> newParticipants, boolean isBroadcast)throws MessagePersistingException, MessageLoadingException, ValidationException{
    // Treats the reply as a user reply, so the canBeRepliedTo check applies.
    addReply(conversation, message, newParticipants, isBroadcast, false);
  }
  
  @Override
  public void addReply(Conversation conversation, Message message, List<User> newParticipants, boolean isBroadcast, boolean systemReply)throws MessagePersistingException, MessageLoadingException, ValidationException {
    ConversationDataHolder dataHolder = conversation.getConversationDataHolder();
    boolean canBeRepliedTo = conversation.getCanBeRepliedTo();
    // System replies skip the reply flag. A user reply to a conversation with canBeRepliedTo false
    // fails before anything is written, with a ValidationException that carries a warning.
    if(!systemReply && !canBeRepliedTo){
      ValidationException ve = new ValidationException();
      ve.addWarning(new ValidationWarning("This conversation can not be replied to."));
      throw ve;
    }
    
    if (null != message) {
      message.sendToSenderSentBox();
      // The sender's metadata gets TotalCount +1 and a new DateUpdated, but no unread increment.
      saveConversationMetadataForSender(message, canBeRepliedTo);
      try {
        message.sendToOthersInbox();
      } catch (MessagePersistingException e) {
        // If inbox delivery fails, the metadata for the conversation passed in is deleted and the
        // exception is rethrown, so no other participant's metadata is updated.
        deleteConversationMetadata(conversation.getConversationDataHolder());
        throw e;
      }      
      // New participants get fresh files (TotalCount 1, UnreadCount 1) instead of increments, so
      // they join the sender in the exclusion list. For recipients A, B and C where C is new: C
      // gets a new file, and A and B each get +1 total and +1 unread.
      List<User> excludedUsers = Lists.newArrayList(message.getFrom());
      if(CollectionUtils.notEmpty(newParticipants)){
        List<User> allParticipants = Lists.newArrayList(message.getToListWithDelimiter("/"));
        allParticipants.add(message.getFrom());
        // The creator recorded for new participants is read from the existing conversation's
        // metadata.
        createConversationMetadataForOtherParticipants(message, newParticipants, canBeRepliedTo, isBroadcast, allParticipants, getCreator(dataHolder));
        excludedUsers.addAll(newParticipants);
      }
      saveConversationMetadataForOtherParticipants(message, message.getConversationId(), canBeRepliedTo, excludedUsers);
    }
  }
  
 
  /**
   * Static, so it creates a new instance to save metadata. For each recipient who is not the box
   * owner or excluded and has an available enrollment, it adds 1 to TotalCount and UnreadCount and
   * sets DateUpdated. Any failure is wrapped in a ValidationException.
   */
  private static void saveConversationMetadataForOtherParticipants(Message message, String conversationId, boolean canBeRepliedTo, List<User> excludeUsers)
      throws MessageLoadingException, ValidationException {
    Conversation conversation = null;
    if (StringUtil.notEmpty(conversationId)) {
      MessageBox mb = message.getBox();
      Course course = mb.getCourse();
      List<User> participants = Lists.newArrayList(message.getToListWithDelimiter("/"));
      // Removing the box owner keeps the sender from being counted as an unread recipient when
      // they appear in the recipient list.
      participants.remove(mb.getOwner());
      if(CollectionUtils.notEmpty(excludeUsers)){
        participants.removeAll(excludeUsers);
      }
      if(CollectionUtils.notEmpty(participants)){
        try {
          for (User participant : participants) {
            if (CourseMembershipDbLoader.Default.getInstance().isCourseUserEnrollmentAvailable(course.getId(), participant.getId())) {

              conversation = new Conversation(MessageBox.initMessageBox(participant, course), conversationId); 
              conversation.setCanBeRepliedTo(canBeRepliedTo);
              new FlatFileConversationPersistence().saveConversationMetadata(conversation.getConversationDataHolder(), true, message);
            }
          }
        } catch (Exception e) {
          throw new ValidationException("Could not save conversation metadata for users in the list", e);
        }
      }
    }
  }

  /**
   * Updates the metadata in the message's own box with no unread increment. It returns null
   * without writing when the message has no conversation id.
   */
  private static Conversation saveConversationMetadataForSender(Message message, boolean canBeRepliedTo) throws MessageLoadingException, ValidationException {
    Conversation conversation = null;
    String conversationId = message.getConversationId();
    if(StringUtil.notEmpty(conversationId)){
      conversation = new Conversation(message.getBox(), conversationId);
      conversation.setCanBeRepliedTo(canBeRepliedTo);
      new FlatFileConversationPersistence().saveConversationMetadata(conversation.getConversationDataHolder(), false, message);
    }
    return conversation;
  }
  
  /**
   * A missing file is first rebuilt from the message files. If it still does not exist, nothing
   * changes. Under the lock, Participants is replaced wholesale by the given list. isBroadcast
   * only ever sets the flag to true and never clears it.
   */
  private void addParticipantsToConversationMetadata(Conversation conversation, List<User> users, boolean isBroadcast)
  throws MessageLoadingException {
    ConversationDataHolder dataHolder = conversation.getConversationDataHolder();
    File metadataFile = getConversationMetadataFile(dataHolder, false);
    if (!FileUtil.exists(metadataFile)) {
      createConversationMetadata(dataHolder);
      metadataFile = getConversationMetadataFile(dataHolder, false);
    }
    if (!FileUtil.exists(metadataFile)) {
      return;
    }
    
    Singleton lock = null;
    try {
      lock = obtainLock(metadataFile);
      Properties header = FileUtil.loadPropertiesFromFile(metadataFile);
      header.setProperty(PARTICIPANTS, MessagingUtil.getUserNamesString(users, "/"));
      if (isBroadcast) {
        header.setProperty(IS_BROADCAST, "true");
      }
      FileUtil.writePropertyFile(metadataFile, header);
    } catch (InitializationException | IOException e) {
      throw new MessageLoadingException("Failed to update the conversation metadata file.");
    }finally{
      SingletonManager.closeSingleton(lock, true);
    }
  }
  
  @Override 
  public Set<User> getParticipants(ConversationDataHolder dataHolder)
  throws MessageLoadingException {
    // The cached set is used when non-empty. Otherwise the "/"-joined user names are resolved to
    // users, and a blank property triggers a message scan. A name lookup failure becomes
    // MessageLoadingException.
    if(CollectionUtils.isEmpty(dataHolder.getParticipants())){
      String fromMetadata = getProperty(dataHolder, PARTICIPANTS);
      if (StringUtil.isEmpty(fromMetadata)) {
        generateMessagesMap(dataHolder);
      } else {
        try {
          List<User> participantsList = MessagingUtil.getUserListFromString(fromMetadata, "/");
          dataHolder.setParticipants(Sets.newHashSet(participantsList));
        } catch (PersistenceException e) {
          throw new MessageLoadingException("Failed to load participants of course conversation!", e);
        }
      }
    }
    return dataHolder.getParticipants();
  }
  
  @Override 
  public Set<Id> getParticipantsId(ConversationDataHolder dataHolder)
  throws MessageLoadingException {
    // Derived from getParticipants and cached. An empty participant set leads to recomputation on
    // the next call.
    if(CollectionUtils.isEmpty(dataHolder.getParticipantsId())){
      dataHolder.setParticipantsId(getParticipants(dataHolder).stream().map(BbObject::getId).collect(Collectors.toSet()));
    }
    return dataHolder.getParticipantsId();
  }
  
  /**
   * With an existing file, it applies a locked update of DateUpdated (set to the message's
   * creation time) and TotalCount +1, plus UnreadCount +1 when requested. A missing file is built
   * from the message files instead. Any failure deletes and rebuilds the file, and an exception
   * from that rebuild propagates.
   */
  private void saveConversationMetadata(ConversationDataHolder dataHolder, boolean increaseUnreadCount, Message message) throws MessageLoadingException {
    try{
      if(ifConversationMetadataExists(dataHolder)){
        Map<String, Object> changes = new HashMap<String, Object>();
        changes.put(DATE_UPDATED, message.getDateCreated());
        changes.put(TOTAL_COUNT, 1);
        if (increaseUnreadCount) {
          changes.put(UNREAD_COUNT, 1);
        }
        updateMetadata(dataHolder, changes);
      }else{
        createConversationMetadata(dataHolder);
      }
    }catch(Exception e){
      deleteConversationMetadata(dataHolder);
      createConversationMetadata(dataHolder);
    }
  }
  
  /**
   * Checks the file without creating it. A blank holder id yields no file.
   */
  public boolean ifConversationMetadataExists(ConversationDataHolder dataHolder) throws MessageLoadingException {
    File metadataFile = getConversationMetadataFile(dataHolder, false);
    return FileUtil.exists(metadataFile);
  }

  @Override
  public Message loadLastMessage(ConversationDataHolder dataHolder, boolean excludeSysMsg)throws MessageLoadingException {
    MessageBox mb = getMessageBox(dataHolder);
    Message latest = null;
    for (MessageFolder folder : mb.getFoldersList()) {
      Message latestMessageInFolder = loadLatestMessageByFolder(folder, dataHolder.getId(), excludeSysMsg);
      if(null != latestMessageInFolder){
        if(null == latest){
          latest = latestMessageInFolder;
        }
        if(latestMessageInFolder.getDateCreated().after(latest.getDateCreated())){
         latest = latestMessageInFolder;
        }
      }
    }
    return latest;
  }

  /**
   * Finds the newest message in one folder by the "Date" property in each header file rather than
   * the file's modification time. Headers without a Date are logged and skipped. It returns null
   * when the folder holds no files for this conversation, or when every candidate is a system
   * message and those are excluded.
   */
  private Message loadLatestMessageByFolder(MessageFolder folder, String conversationId, boolean excludeSysMsg) throws MessageLoadingException {
    Message latestMessage = null;
    long lastModified = Long.MIN_VALUE;
    File latestMessageFile = null;
    String latestMessageId = null;
    long sysMsgLastModified = Long.MAX_VALUE;
    boolean found = false;
    Set<Map.Entry<String, File>> fileMap = getConversationFilesInFolder(folder, conversationId).entrySet();
    // Creation dates keyed by message id, so each header is read once rather than on every pass
    // below.
    HashMap<String,Long> createdDate = new HashMap<String,Long>();
    if(CollectionUtils.isEmpty(fileMap)){
      return null;
    }
    
    int maxCount = fileMap.size();
    int count = 0;
    for (Map.Entry<String, File> entry : fileMap) {
      File file = entry.getValue();
      String messageId = entry.getKey();
      Properties prop = new Properties();
      try {
        // A non-numeric Date throws NumberFormatException, which this catch does not handle, so it
        // reaches the caller.
        FileInputStream in = new FileInputStream(file.getPath());
        prop.load(in);
        if (StringUtil.notEmpty(prop.getProperty("Date"))) {
          long fileModified = Long.parseLong(prop.getProperty("Date"));
          createdDate.put(messageId, fileModified);          
        } else {
          LogServiceFactory.getInstance().logWarning("Invalid file without Date property: " + file.getName());
        }
        in.close();
      } catch (IOException e) {
          throw new MessageLoadingException("Fail to load date property in message file.", e);
      }
    }
    // Each pass picks the newest date no later than sysMsgLastModified. When system messages are
    // excluded and the pick is one, its date becomes the new ceiling and its entry is removed.
    // With dates 100 (user), 200 (system) and 300 (system), pass one drops 300, pass two drops
    // 200, and pass three returns 100. The number of passes is bounded by the file count.
    while(!found && count++ < maxCount){
      for (Map.Entry<String, File> entry : fileMap) {
        File file = entry.getValue();
        String messageId = entry.getKey();
        if (createdDate.get(messageId) == null) {
          continue;
        }
        long fileModified = createdDate.get(messageId);
        // The ceiling uses <=, so another message carrying the same date as a removed system
        // message stays eligible.
        if (fileModified > lastModified && fileModified <= sysMsgLastModified) {
          latestMessageFile = file;
          latestMessageId = messageId;
          lastModified = fileModified;
        }
      }
      if (null != latestMessageFile) {
        latestMessage = _courseMessagePersistence.loadMessage(folder, latestMessageId, conversationId, latestMessageFile);
        if(latestMessage.getType().equals(Message.MessageType.SYSTEM) && excludeSysMsg){
          sysMsgLastModified = lastModified;
          lastModified = Long.MIN_VALUE;
          latestMessageFile = null;
          latestMessage = null;
          // fileMap is the entry set of the returned map, so removing through its iterator takes
          // the system message out of later passes.
          for (Iterator<Map.Entry<String, File>> it = fileMap.iterator(); it.hasNext();) {
              Map.Entry<String, File> element = it.next();
              if (element.getKey().equals(latestMessageId)) {
                it.remove();
              }
          }
        }else{
          found = true;
        }
      }
    }
  
    return latestMessage;
  }
  
  @Override
  public List<Message> loadUnreadMessagesAfterDate(ConversationDataHolder dataHolder, Date afterDate) throws MessageLoadingException {
    List<Message> messages = Lists.newArrayList();
    MessageBox mb = getMessageBox(dataHolder);
    MessageFolder inbox = mb.getInboxFolder();
    for (Map.Entry<String, File> entry : getConversationFilesInFolder(inbox, dataHolder.getId()).entrySet()) {
      File file = entry.getValue();
      String messageId = entry.getKey();
      Message message = _courseMessagePersistence.loadMessage(inbox, messageId, dataHolder.getId(), file);
      if(!message.getHasBeenRead() && message.getDateCreated().after(afterDate) && message.getType() != Message.MessageType.SYSTEM){
        messages.add(message);
      }
    }
    return messages;
  }
  
  @Override
  public ConversationMetadata loadConversationMetadata(ConversationDataHolder dataHolder) throws PersistenceException{
    try {
      // Fills the holder from the metadata file first. If the file is missing, nothing is loaded,
      // and the flags come from whatever the holder already held.
      initializeConversationDataHolder(dataHolder, null);
    } catch (MessageLoadingException e) {
      throw new PersistenceException(e);
    }
    
    ConversationMetadata metadata = new ConversationMetadata();
    // Metadata built here carries Id.UNSET_ID as its id.
    metadata.setId(Id.UNSET_ID);
    metadata.setBroadcast(dataHolder.getIsBroadcast());
    metadata.setCourseId(dataHolder.getCourse().getId());
    metadata.setReply(dataHolder.getCanBeRepliedTo());
    return metadata;
  }
  
  @Override
  public void initializeConversationDataHolder(ConversationDataHolder dataHolder, Conversation conversation) throws MessageLoadingException{
    File metadataFile = getConversationMetadataFile(dataHolder, false);
    if(FileUtil.exists(metadataFile)){
      try {
        Properties header = FileUtil.loadPropertiesFromFile(metadataFile);
        String creatorMetadata = header.getProperty(CREATOR);
        setCreatorByMetaData(dataHolder, creatorMetadata);

        String dateCreatedMetadata = header.getProperty(DATE_CREATED);
        setDateCreatedByMetaData(dataHolder, dateCreatedMetadata);

        String dateUpdateMetadata = header.getProperty(DATE_UPDATED);
        setDateUpdateByMetaData(dataHolder, dateUpdateMetadata);

        String canBeRepliedTo = header.getProperty(CAN_BE_REPLIED_TO);
        setCanBeRepliedToByMetaData(dataHolder, canBeRepliedTo);

        String unreadCountMetadata = header.getProperty(UNREAD_COUNT);
        setUnReadCountByMetadata(dataHolder, unreadCountMetadata);
        
        String isBroadcastMetadata = header.getProperty(IS_BROADCAST);
        setIsBroadcastByMetadata(dataHolder, isBroadcastMetadata);
      } catch (InitializationException e) {
        throw new MessageLoadingException("Failed to load properties from file.");
      }
    }
  }

  /**
   * A blank value falls back to the first element of a list copied from the participant set, whose
   * order the hash set does not fix. An unknown user name yields ConversationUtil's unknown-user
   * placeholder. Other lookup errors become MessageLoadingException.
   */
  private void setCreatorByMetaData(ConversationDataHolder dataHolder, String fromMetadata) throws MessageLoadingException {
    if (StringUtil.isEmpty(fromMetadata)) {
      Set<User> participants = getParticipants(dataHolder);
      if(!CollectionUtils.isEmpty(participants)){
        List<User> participantsList = Lists.newArrayList(participants);
        dataHolder.setCreator(participantsList.get(0));
      }
    } else {
      try {
        dataHolder.setCreator(UserDbLoaderEx.Default.getInstance().loadByUserNameIgnoreRowStatus(fromMetadata, null));
      } catch (KeyNotFoundException e) {
        dataHolder.setCreator(ConversationUtil.getUnknownUser());
      } catch (Exception e) {
        throw new MessageLoadingException("Failed to load user from db", e);
      }
    }
  }

  /**
   * Non-blank text is converted by MessagingUtil.getDateFromStringOrLongString. Files written by
   * this class store epoch milliseconds. A blank value triggers a message scan.
   */
  private void setDateCreatedByMetaData(ConversationDataHolder dataHolder, String fromMetadata) throws MessageLoadingException {
    if(StringUtil.isEmpty(fromMetadata)){
      generateMessagesMap(dataHolder);
    }else{
      dataHolder.setDateCreated(MessagingUtil.getDateFromStringOrLongString(fromMetadata));
    }
  }
  
  private void setDateUpdateByMetaData(ConversationDataHolder dataHolder, String fromMetadata) throws MessageLoadingException {
    if(StringUtil.isEmpty(fromMetadata)){
      generateMessagesMap(dataHolder);
    }else{
      dataHolder.setDateUpdated(MessagingUtil.getDateFromStringOrLongString(fromMetadata));
    }
  }
  
  private void setCanBeRepliedToByMetaData(ConversationDataHolder dataHolder, String fromMetadata) {
    if(StringUtil.isEmpty(fromMetadata)){
      dataHolder.setCanBeRepliedTo(true);
    }else{
      dataHolder.setCanBeRepliedTo(Boolean.valueOf(fromMetadata));
    }
  }

  /**
   * A blank value triggers a message scan. Non-numeric text throws NumberFormatException.
   */
  private void setUnReadCountByMetadata(ConversationDataHolder dataHolder, String fromMetadata) throws MessageLoadingException {
    if(StringUtil.isEmpty(fromMetadata)){
      generateMessagesMap(dataHolder);
    }else{
      dataHolder.setUnreadCount(Integer.valueOf(fromMetadata));
    }
  }
  
  /**
   * Boolean.valueOf turns any non-blank text other than "true" (ignoring case) into false.
   */
  private void setIsBroadcastByMetadata(ConversationDataHolder dataHolder, String fromMetadata) throws MessageLoadingException {
    if (StringUtil.isEmpty(fromMetadata)) {
      // Derive the broadcast flag from the conversation's participants.
      dataHolder.setIsBroadcast(ConversationUtil.validateIfIsBroadcast(dataHolder, getParticipants(dataHolder)));
    } else {
      dataHolder.setIsBroadcast(Boolean.valueOf(fromMetadata));
    }
  }

  @Override
  public List<CourseMessage> loadMessagesByConversationAndUser(ConversationDataHolder dataHolder, Id userId) {
    // This backend always throws for this call, so per-user message lookups must use a different
    // ConversationPersistence.
    throw new UnsupportedOperationException("FlatFileConversationPersistence does not support loadMessagesByConversationAndUser");
  }
}
