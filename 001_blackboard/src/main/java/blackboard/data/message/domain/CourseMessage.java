/*
 * Maps a row of the course_msg table and converts it to and from the generic Message model. The
 * Message constructor copies body, subject, sender, date, course and conversation id from a
 * Message. It also resolves the To/Cc/Bcc user-name strings into users and stores their external
 * ids as a JSON object string with "to", "cc" and "bcc" arrays. toMessage goes the other way: it
 * parses that JSON into an anonymous Message whose receiver lists, sender and attachment are
 * loaded only on first access, and the three lists share one id-to-user cache. toCourseMessage is
 * a lighter converter that puts the split name strings into the JSON as they are, without loading
 * any users.
 */
package blackboard.data.message.domain;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.BbObject;
import blackboard.data.course.Course;
import blackboard.data.message.ConversationUtil;
import blackboard.data.message.CourseMessageDataHolder;
import blackboard.data.message.Message;
import blackboard.data.message.MessageAttachment;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.persistence.impl.relational.InboxAndSentFolderLookup;
import blackboard.data.message.persistence.impl.relational.RelationalCourseMessageAttachmentPersistence;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.JoinColumn;
import blackboard.persist.impl.mapping.annotation.JoinCondition;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Only the fields carrying Column annotations are mapped to columns; _isRead, _participantFolderId
 * and _receiversList are filled by callers or by the Message constructor.
 */
@Table(value = "course_msg")
public class CourseMessage extends AbstractIdentifiable
{

	public static final DataType DATA_TYPE = new DataType(CourseMessage.class);

	@Column(value="body",multiByte=true,lob=true)
	@UpdateUse(Use.None)
	private String _body;
	
	@Column(value="subject",multiByte=true)
	@UpdateUse(Use.None)
	private String _subject;
	
	@Column("sender_users_pk1")
	@UpdateUse(Use.None)
	@RefersTo(User.class)
	private Id _senderUserId;
	
	/**
	 * Reads the same sender column as _senderUserId, but as a join onto user rows with row_status
	 * = 0; getSenderUser takes the first joined user, or null when the join found none.
	 */
	@Column("sender_users_pk1")
	@JoinColumn(mapClass = UserDbMap.class)
	@JoinCondition("row_status = 0")
	private List<User> _sender;
		
	/**
	 * Holds a JSON object string with "to", "cc" and "bcc" arrays; toMessage parses it back and
	 * expects all three keys to be present.
	 */
	@Column(value = "receivers",multiByte=true,lob=true)
	@UpdateUse(Use.None)
	private String _receivers;

	@Column("conversation_pk1")
	@UpdateUse(Use.None)
	@RefersTo(ConversationMetadata.class)
	private Id _conversationMetadataId;
	
	@Column("sent_date")
	@UpdateUse(Use.None)
	private Calendar _sentDate;
	
	@Column("type")
	@UpdateUse(Use.None)
	private MessageType _type = MessageType.NORMAL;
	
	@Column("crsmain_pk1")
	@UpdateUse(Use.None)
	@RefersTo(Course.class)
	private Id _courseId;
	
	private boolean _isRead;
	private Id _participantFolderId;		
	/**
	 * Set only by the Message constructor, so entities built any other way report no receiver
	 * users.
	 */
	private List<User> _receiversList;
	
	/**
	 * Regex that splits on a semicolon, a slash or a backslash, so "amy;bob/carl" splits into amy,
	 * bob and carl.
	 */
	public static final String RECIPIENT_REGEX_DELIM = ";|/|\\\\";
	
	/**
	 * The codes N and S follow the constant order and match each constant's dbValue.
	 */
	@EnumValueMapping(values={"N","S"})
    public enum MessageType
    {
		NORMAL("Normal", "N"),
		SYSTEM("System", "S");

		private final String _name;
		private final String _dbValue;
		
		private MessageType(String name, String dbValue)
		{
			_name = name;
			_dbValue = dbValue;
		}
		
		public String getName()
		{
			return _name;
		}
		
		public String getDbValue()
		{
			return _dbValue;
		}
    }
	
	// constructors
	
	public CourseMessage() {
	}
	
	/**
	 * The conversation id is kept only when it parses to a valid primary key id, otherwise the
	 * field stays null. The message's box is copied onto the data holder before the receivers are
	 * resolved from it.
	 */
	public CourseMessage(Message message) {
		CourseMessageDataHolder dataHolder = message.getPersistedMessage();
		
		this._body = dataHolder.getBody().getText();
		this._type = message.getType().equals(Message.MessageType.SYSTEM) ? MessageType.SYSTEM : MessageType.NORMAL;
		this._subject = dataHolder.getSubject();
		this._senderUserId = dataHolder.getFrom().getId();
		
		this.initCreatedDate(dataHolder);
		
		this._isRead = message.getHasBeenRead();
		this._courseId = message.getBox().getCourse().getId();
		if(StringUtil.notEmpty(message.getConversationId())) {
			Id idObj = Id.toId(ConversationMetadata.DATA_TYPE, message.getConversationId());
			if (Id.isValidPkId(idObj)) {
				this._conversationMetadataId = Id.toId(ConversationMetadata.DATA_TYPE, message.getConversationId());
			}
		}
		
		dataHolder.setBox(message.getBox());
			
		this.initReceiversJSON(dataHolder);
	}
	
	/**
	 * The three lists are merged into a set so that a user named on several lists is loaded only
	 * once. _receiversList then gets each resolved user once, in set order. The JSON arrays keep
	 * each list's own order. For example, To "amy;bob" and Cc "bob", with bob unavailable, give to
	 * [amy's id] and cc [], and _receiversList holds only amy.
	 */
	private void initReceiversJSON(CourseMessageDataHolder dataHolder) {
		String[] toList = dataHolder.getStrTo() != null ? dataHolder.getStrTo().split(RECIPIENT_REGEX_DELIM) : new String[0];
		String[] ccList = dataHolder.getStrCc() != null ? dataHolder.getStrCc().split(RECIPIENT_REGEX_DELIM) : new String[0];
		String[] bccList = dataHolder.getStrBcc() != null ? dataHolder.getStrBcc().split(RECIPIENT_REGEX_DELIM) : new String[0];
		
		Set<String> participants = new HashSet<>();
		participants.addAll(Arrays.asList(toList));
		participants.addAll(Arrays.asList(ccList));
		participants.addAll(Arrays.asList(bccList));
		
		_receiversList = new ArrayList<>();
		
		Map<String, User> userNameToUserLookup = generateUserNameToUserLookup(participants);
		for (String participant : participants) {
			User user = userNameToUserLookup.get(participant);
			if(user != null)
				_receiversList.add(user);
		}		
		
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("to", getListOfUserIdsAsJsonArray(userNameToUserLookup, toList));
		jsonObj.put("cc", getListOfUserIdsAsJsonArray(userNameToUserLookup, ccList));
		jsonObj.put("bcc", getListOfUserIdsAsJsonArray(userNameToUserLookup, bccList));
		_receivers = jsonObj.toJSONString();
	}
	
	/**
	 * Names with no entry in the lookup map are skipped, so an unknown or unavailable user leaves
	 * no trace in the stored JSON.
	 */
	private JSONArray getListOfUserIdsAsJsonArray(Map<String, User> map, String[] userNames) {
		JSONArray jsonArray = new JSONArray();
		for (String userName : userNames) {
			if(map.containsKey(userName)) {
				jsonArray.add(map.get(userName).getId().toExternalString());
			}
		}
		return jsonArray;
	}
	
	/**
	 * Only available users enter the map, so unavailable users count as unresolved, just like
	 * unknown names.
	 */
	private Map<String, User> generateUserNameToUserLookup(Set<String> participants) {
		Map<String, User> lookup = new HashMap<>();
		
		try {
			// A load failure is logged and rethrown unchecked, so the constructor fails instead of
			// storing empty receiver lists.
			List<User> users = UserDbLoaderEx.Default.getInstance().loadUsersList(new ArrayList<>(participants));
			for (User user : users) {
				if(user.getIsAvailable())
					lookup.put(user.getUserName(), user);
			}
		} catch (Exception e) {
			LogServiceFactory.getInstance().logError("Failed to load users", e);
			throw new PersistenceRuntimeException(e);
		}
		
		return lookup;
	}
	
	/**
	 * A missing creation date falls back to the current time, so _sentDate is never null after
	 * construction.
	 */
	private void initCreatedDate(CourseMessageDataHolder dataHolder) {
		Calendar cal = Calendar.getInstance();
		Date dateCreated = dataHolder.getDateCreated();
		if (dateCreated == null)
			dateCreated = new Date();
		cal.setTime(dateCreated);
		this._sentDate = cal;
	}
	
	// getters & setters
	
	public String getBody() {
		return _body;
	}

	public void setBody(String body) {
		this._body = body;
	}

	public String getSubject() {
		return _subject;
	}

	public void setSubject(String subject) {
		this._subject = subject;
	}

	public Id getSenderUserId() {
		return _senderUserId;
	}
	
	public User getSenderUser()
	{
		return _sender.stream().findFirst().orElse(null);
	}
	
	public void setSenderUserId(Id senderUserId) {
		this._senderUserId = senderUserId;
	}

	public String getReceivers() {
		return _receivers;
	}

	public void setReceivers(String receivers) {
		this._receivers = receivers;
	}

	public Id getConversationMetadataId() {
		return _conversationMetadataId;
	}

	public void setConversationMetadataId(Id conversationMetadataId) {
		this._conversationMetadataId = conversationMetadataId;
	}

	public Calendar getSentDate() {
		return _sentDate;
	}
	
	public void setSentDate(Calendar sentDate) {
		this._sentDate = sentDate;
	}

	public MessageType getType() {
		return _type;
	}

	public void setType(MessageType type) {
		this._type = type;
	}
	
	public Id getCourseId() {
		return _courseId;
	}
	
	public void setCourseId(Id courseId) {
		this._courseId = courseId;
	}
	
	// utility methods
	
	public CourseMessageDataHolder toDataHolder() {
		try {
			CourseMessageDataHolder dataHolder = new CourseMessageDataHolder();
			dataHolder.setBody(FormattedText.toFormattedText(_body));
			// Passes the stored JSON receiver string as is, not a delimited name list.
			dataHolder.setStrRecipientNames(_receivers);
			dataHolder.setStrFrom(UserDbLoader.Default.getInstance().loadById(_senderUserId).getUserName());
			dataHolder.setDateCreated(new Date(_sentDate.getTimeInMillis()));
			dataHolder.setSubject(_subject);
			if (_conversationMetadataId != null) {
				dataHolder.setConversationId(_conversationMetadataId.toExternalString());
			}
			dataHolder.setType(Message.MessageType.fromString(this._type.getName()));
			
			return dataHolder;
		}
		catch (Exception e) {
			throw new PersistenceRuntimeException(e);
		}
	}
	
	public static Message toMessage(MessageFolder folder, CourseMessage message) throws KeyNotFoundException, PersistenceException {
		// Uses the folder's own message box.
		return toMessage(folder.getMessageBox(), folder, message); 
	}
	
	public static Message toMessage(MessageBox messageBox, MessageFolder folder, CourseMessage message) throws PersistenceException {
		// The value -1 for each count loads every receiver, and true allows the attachment to be
		// loaded.
		return toMessage(messageBox, folder, message, -1, -1, -1, true); 
	}
	
	/**
	* Receiver users are loaded lazily, and only up to the given count for each type of receivers.
	* 
	* For example, for a message, this message has 3 users in To list, 5 users in CC list, and 2 users in BCC list.
	* And we want first 2 users in To list, and 0 user in CC list, 3 users in BCC list.
	*
	* Then we will have 
	*	numOfToList = 2,
	*	numOfCcList = 0,
	* 	numOfBccList = 3
	*
	* Use -1 to load all of them. 
	* 
	*/
	public static Message toMessage(
		MessageBox messageBox, 
		MessageFolder folder, 
		CourseMessage message, 
		final int numOfToList,
		final int numOfCcList,
		final int numOfBccList,
		final boolean isContainFileAttachments) throws PersistenceException 
	{
		// Any failure during the build, such as unparsable JSON, a missing array key or a failed
		// folder lookup, is rethrown as PersistenceException.
		try {
			// The sent folder is only needed when no folder is given, to tell sent copies from
			// inbox copies by participant folder id.
			CourseMessageFolder sentFolder = InboxAndSentFolderLookup.getSentFolder();
			JSONParser parser = new JSONParser();
			JSONObject receiversJSON = (JSONObject)parser.parse(message.getReceivers());
			// One lookup is shared by the To, Cc and Bcc getters, so a user on several lists is
			// loaded from the database once per built Message.
			UserIdToUserLookup userLookup = new UserIdToUserLookup();
			
			Message returnMessage = new Message(messageBox) {
					
				// These flags become true once a list is set, either lazily or by a caller through
				// the overridden setters, so a list set explicitly is never replaced by the
				// JSON-based load.
				private boolean _toListInited;
				private boolean _ccListInited;
				private boolean _bccListInited;

				public List<User> getToList() throws MessageLoadingException {
					if(!_toListInited)
						this.setToList(fromJSONObjectToUserList(userLookup, receiversJSON, "to", numOfToList));
					return super.getToList();
				}
				
				// Until the To list is loaded, the ids come straight from the JSON without loading
				// users, limited by numOfToList in the same way as the user list.
				public Collection<Id> getToUserIdList() throws MessageLoadingException {
					if(_toListInited)
						return super.getToUserIdList();
					return fromJSONObjectToUserIdList(receiversJSON, "to", numOfToList);
				}
			
				public List<User> getCcList() throws MessageLoadingException {
					if(!_ccListInited)
						this.setCcList(fromJSONObjectToUserList(userLookup, receiversJSON, "cc", numOfCcList));
					return super.getCcList();
				}
			
				public List<User> getBccList() throws MessageLoadingException {
					if(!_bccListInited)
						this.setBccList(fromJSONObjectToUserList(userLookup, receiversJSON, "bcc", numOfBccList));
					return super.getBccList();
				}
				
				// Forces the lazy To load first, so the parent works on a populated list.
				public List<User> getToListWithDelimiter(String delimiter) throws MessageLoadingException {
					this.getToList();
					return super.getToListWithDelimiter(delimiter);
				}

				public void setToList(List<User> toList) {
					_toListInited = true;
					super.setToList(toList);
				}
	
				public void setCcList(List<User> ccList) {
					_ccListInited = true;
					super.setCcList(ccList);
				}

				public void setBccList(List<User> bccList) {
					_bccListInited = true;
					super.setBccList(bccList);
				}
				 
				
				// The sender is memoized: the first call reads the joined sender and falls back to
				// the unknown user when there is none. setFrom replaces the supplier with the
				// given user.
				public User getFrom() {
					return sender.get();
				}

				public void setFrom(User from) {
					sender = () -> from;
					super.setFrom(from);
				}

				private Supplier<User> sender = Suppliers.memoize(() -> Optional.ofNullable(message.getSenderUser()).orElseGet(() -> ConversationUtil.getUnknownUser()));

				// The attachment id and name both derive from the memoized attachment, so reading
				// either one triggers at most one load.
				public String getAttachmentId() {
					return attachmentId.get();
				}
				public String getAttachmentName() {
					return attachmentName.get();
				}
				
				public MessageAttachment getAttachment() throws MessageLoadingException {
					return attachment.get().orElse(null);
				}

				// Each attachment setter replaces its supplier, so later gets return the set value
				// instead of loading.
				public void setAttachmentId(String id) {
					attachmentId = () -> id;
					super.setAttachmentId(id);
				}
				public void setAttachmentName(String name) {
					attachmentName = () -> name;
					super.setAttachmentName(name);
				}
				public void setAttachment(MessageAttachment a) {
					attachment = () -> Optional.ofNullable(a);
					super.setAttachment(a);
				}
				
				// The attachment loads on first use only when isContainFileAttachments is true,
				// otherwise it resolves to empty. A loading failure escapes unchecked from
				// whichever getter asked first.
				Supplier<Optional<MessageAttachment>> attachment = Suppliers.memoize(()-> {
					try {
						return Optional.ofNullable(isContainFileAttachments ? new RelationalCourseMessageAttachmentPersistence().loadAttachment(this): null);
					} catch (MessageLoadingException e1) {
						throw new PersistenceRuntimeException(e1);
					}
				});
				Supplier<String> attachmentId = () -> attachment.get().map(MessageAttachment::getId).orElse(null); 
				Supplier<String> attachmentName = () -> attachment.get().map(MessageAttachment::getAttachmentFileName).orElse(null);
			};
			// An explicit folder wins. Otherwise a valid participant folder id equal to the sent
			// folder's id picks the box's sent folder, and any other valid id picks the inbox. An
			// invalid id sets no folder.
			returnMessage.setId(message.getId());
			if (folder != null) {
				returnMessage.setFolder(folder);
			}
			else if (PkId.isValidPkId(message.getParticipantFolderId())) {
				MessageFolder messageFolder = sentFolder.getId().equals(message.getParticipantFolderId()) 
							? messageBox.getSentFolder() : messageBox.getInboxFolder();	
				returnMessage.setFolder(messageFolder);
			}
			
			// set body
			FormattedText body = FormattedText.toFormattedText(message.getBody());
			returnMessage.getPersistedMessage().setBody(body);
			
			// initialize total numbers of to/cc/bcc receivers
			returnMessage.setTotalNumOfTo(((JSONArray)receiversJSON.get("to")).size());
			returnMessage.setTotalNumOfCc(((JSONArray)receiversJSON.get("cc")).size());
			returnMessage.setTotalNumOfBcc(((JSONArray)receiversJSON.get("bcc")).size());
			
			// set subject
			returnMessage.setSubject(message.getSubject());
			returnMessage.setMessageId(message.getId().toExternalString());
			// Copies the time into a Date; this assumes _sentDate is set, as it is by both
			// constructors' conversion paths.
			returnMessage.setDateCreated(new Date(message.getSentDate().getTimeInMillis()));
			returnMessage.setHasBeenRead(message.getHasBeenRead());
			returnMessage.setType(message.getType().equals(CourseMessage.MessageType.NORMAL) ? Message.MessageType.NORMAL : Message.MessageType.SYSTEM);
			return returnMessage;
		}
		catch (Exception e) {
			throw new PersistenceException(e);
		}
	}
	
	/**
	 * Clamps the count: a negative value or one above the array size means the whole array. With 5
	 * entries, 3 gives 3, -1 gives 5 and 7 gives 5. A missing field gives an empty list, and an
	 * entry that is not a valid id is rethrown unchecked.
	 */
	private static List<Id> fromJSONObjectToUserIdList(JSONObject receiversJSON, String field, int maxUserCount) {
		List<Id> results = new LinkedList<>();
		if(receiversJSON.containsKey(field)) {
			JSONArray receivers = (JSONArray)receiversJSON.get(field);
			maxUserCount = (maxUserCount >= 0 && maxUserCount <= receivers.size()) ? maxUserCount : receivers.size();
			for(int i = 0; i < maxUserCount; i++) {
				String userIdStr = receivers.get(i).toString();
				try {
					results.add(Id.generateId(User.DATA_TYPE, userIdStr));
				}
				catch(PersistenceException pe) {
					throw new PersistenceRuntimeException(pe);
				}
			}
		}
		return results;
	}

	/**
	 * Ids the loader did not return come back as null and are filtered out, so the result can be
	 * shorter than the requested count.
	 */
	private static List<User> fromJSONObjectToUserList(UserIdToUserLookup userLookup, JSONObject receiversJSON, String field, int maxUserCount) {
		List<Id> ids = fromJSONObjectToUserIdList(receiversJSON, field, maxUserCount);
		return userLookup.lookup(ids).stream().filter(Objects::nonNull).collect(Collectors.toList());
	}
	
	public List<User> getReceiverUsers() {
		// When the constructor did not build the list, a new empty list is returned on each call.
		return (_receiversList == null) ? new ArrayList<>() : _receiversList;
	}
	
	public void setHasBeenRead(boolean isRead) {
		_isRead = isRead;
	}
	
	public boolean getHasBeenRead() {
		return _isRead;
	}

	public void setParticipantFolderId(Id participantFolderId) {
		this._participantFolderId = participantFolderId;
	}
	
	public Id getParticipantFolderId() {
		return _participantFolderId;
	}
	
	/**
	 * Body, type, sender, box and course are each checked for null before use. The receivers are
	 * stored as the split name strings rather than user ids, and no users are loaded, so
	 * _receiversList stays null.
	 */
	public static CourseMessage toCourseMessage(Message message) {
		CourseMessage courseMessage = new CourseMessage();
		
		// set body
		CourseMessageDataHolder dataHolder = message.getPersistedMessage();
		if(dataHolder.getBody() != null)
			courseMessage.setBody(dataHolder.getBody().getText());
		if(message.getType() != null)
			courseMessage.setType(message.getType().equals(Message.MessageType.SYSTEM) ? MessageType.SYSTEM : MessageType.NORMAL);
		courseMessage.setSubject(dataHolder.getSubject());

		if(dataHolder.getFrom() != null)
			courseMessage.setSenderUserId(dataHolder.getFrom().getId());
			
		Calendar cal = Calendar.getInstance();
		cal.setTime(dataHolder.getDateCreated());
		courseMessage.setSentDate(cal);
		
		courseMessage.setHasBeenRead(message.getHasBeenRead());
		if(message.getBox() != null && message.getBox().getCourse() != null)
			courseMessage.setCourseId(message.getBox().getCourse().getId());
		
		if(StringUtil.notEmpty(message.getConversationId())) {
			Id idObj = Id.toId(ConversationMetadata.DATA_TYPE, message.getConversationId());
			if (Id.isValidPkId(idObj)) {
				courseMessage.setConversationMetadataId(Id.toId(ConversationMetadata.DATA_TYPE, message.getConversationId()));
			}
		}

		String[] toList = dataHolder.getStrTo() != null ? dataHolder.getStrTo().split(RECIPIENT_REGEX_DELIM) : new String[0];
		String[] ccList = dataHolder.getStrCc() != null ? dataHolder.getStrCc().split(RECIPIENT_REGEX_DELIM) : new String[0];
		String[] bccList = dataHolder.getStrBcc() != null ? dataHolder.getStrBcc().split(RECIPIENT_REGEX_DELIM) : new String[0];
		
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("to", toJSONArray(toList));
		jsonObj.put("cc", toJSONArray(ccList));
		jsonObj.put("bcc", toJSONArray(bccList));
		
		String jsonReceivers = jsonObj.toJSONString();
		courseMessage.setReceivers(jsonReceivers);
		
		return courseMessage;
	}
	
	/**
	 * Copies the strings in order and keeps duplicates; a null or empty array gives an empty JSON
	 * array.
	 */
	private static JSONArray toJSONArray(String[] toList) {
		JSONArray jsonArray = new JSONArray();
		if(toList != null && toList.length > 0) {
			for (int i = 0; i < toList.length; i++) {
				jsonArray.add(toList[i]);
			}
		}
		return jsonArray;
	}
	
	/**
	 * Caches users by id for the life of one built Message. Each call loads only the ids not yet
	 * cached, in a single batch. The results follow the order of the requested ids, with null for
	 * any id the loader did not return.
	 */
	private static class UserIdToUserLookup
	{
		private Map<Id, User> _userLookup = new HashMap<>();
		
		public List<User> lookup(List<Id> userIds)
		{
			try
			{
				// A null or empty request returns an empty list without touching the database.
				if (CollectionUtils.isEmpty(userIds))
				{
					return Collections.emptyList();
				}
				
				List<Id> ids = userIds.stream().filter(userId -> !_userLookup.containsKey(userId)).collect(Collectors.toList());
				if (!ids.isEmpty())
				{
					// The loaded users are keyed by their own id, so an id the loader skips stays
					// uncached and is asked for again on the next call.
					_userLookup.putAll(UserDbLoaderEx.Default.getInstance().loadUsersByIdList(ids).stream().collect(Collectors.toMap(BbObject::getId, Function.identity())));
				}
				
				return userIds.stream().map(_userLookup::get).collect(Collectors.toList());
			}
			catch (PersistenceException e)
			{
				throw new PersistenceRuntimeException(e);
			}
		}
	}
}
